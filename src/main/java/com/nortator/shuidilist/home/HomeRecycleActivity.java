/*
 * Drives the home task list: it fills a RecyclerView from the task repository, pages more tasks in
 * as the user scrolls, and turns adapter callbacks into repository changes such as finishing,
 * restoring, deleting and saving tasks. New and edited tasks come back from the create screen
 * through activity results. Request code 600 marks a new task, and any other code is the list
 * position of the edited task. The RecyclerView's tag carries a scroll position or a pixel offset
 * from the animation that opens the create screen to the result handler that reverses it.
 * Recognised speech results can create tasks directly.
 */
package com.nortator.shuidilist.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nortator.base.listener.AnimationEndListener;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.ReminderHelper;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.stats.TaskStatistics;
import com.nortator.shuidilist.browse.BrowseDateActivity;
import com.nortator.shuidilist.browse.BrowseTagActivity;
import com.nortator.shuidilist.create.HomeCreateActivity;
import com.nortator.shuidilist.launch.AppState;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeRecycleActivity extends HomeViewActivity implements
        TouchingSwipeStartLayout.SwipeStartListener {

    private RecyclerView recyclerView;
    private TextView emptyView2;
    /**
     * One callback object serves both as an item touch listener and as the ItemTouchHelper
     * callback; onCreateTask resets its swipe state.
     */
    private SwipeTouchCallback swipeTouchCallback;
    private TaskAdapter adapter;
    /**
     * Both animations are built on first use and then reused for every later open or cancel of the
     * create screen.
     */
    private TranslateAnimation createButtonShowAnimation, createButtonHideAnimation;

    @Override
    public void onItemToggle(Object item) {
        onTaskChanged((MainTask) item);
    }

    @Override
    public void onItemOption(Object item, int action) {
        onTaskOption((MainTask) item, action);
    }

    @Override
    public void onItemRefresh(Object item) {
        refreshTask((MainTask) item);
    }

    /**
     * Routed to insertTask, which cancels any reminder and removes the task from both the adapter
     * and the repository.
     */
    @Override
    public void onItemDelete(Object item) {
        insertTask((MainTask) item);
    }

    @Override
    public void onItemTagClick(Object item) {
        openTagBrowse((MainTask) item);
    }

    @Override
    public void onItemDateClick(Object item) {
        openDateBrowse((MainTask) item);
    }

    /**
     * Editing starts with the list sliding up so the item sits at the top, then opens the create
     * screen for that task.
     */
    @Override
    public void onItemEdit(Object item) {
        removeTaskAnimated((MainTask) item);
    }

    @Override
    public void onItemUpdate(Object item) {
        updateTask((MainTask) item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.emptyView2 = (TextView) findViewById(R.id.base_text);
        this.adapter = new TaskAdapter(this, this);
        // The first load takes 30 tasks, the same page size LoadMoreListener uses to decide
        // whether more unfinished tasks remain.
        List<MainTask> mainTasks = loadTasks(30);
        adapter.setTasks(mainTasks);
        TaskRepository.getInstance().init(this, Calendar.getInstance(Locale.getDefault()));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // The load-more listener shares this layout manager to read the last visible position.
        recyclerView.addOnScrollListener(createLoadMoreListener(linearLayoutManager));

        //Create touch
        this.swipeTouchCallback = new SwipeTouchCallback(adapter);
        recyclerView.addOnItemTouchListener(swipeTouchCallback);
        new ItemTouchHelper(swipeTouchCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so changes made on other screens show up here.
        initUnderstander();
    }

    @Override
    protected void handleResult(RecordingResult soundResult) {
        super.handleResult(soundResult);
        if (soundResult != null) {
            String task = soundResult.getContent();
            if (!TextUtils.isEmpty(task)) {
                String clock = soundResult.getClock();
                // With no clock, getDefaultExpire() returns 0 here, so the task has no due time.
                if (TextUtils.isEmpty(clock)) {
                    MainTask mainTask = TaskRepository.getInstance().createTask(task,
                            getDefaultExpire(), getDefaultTag());
                    TaskRepository.getInstance().saveTask(this, mainTask);
                    setPointsText(AppState.getInstance().getPoints());
                    TaskStatistics.onTaskCreated(mainTask);
                    onTaskSaveRequested(mainTask, true, 0);
                    recyclerView.scrollToPosition(0);
                    updateRightButton();
                } else {
                    // TODO 仅仅处理了 当前日期 和 完整日期 的情况
                    String date = soundResult.getDate();
                    if (TextUtils.isEmpty(date) || "CURRENT_DAY".equals(date)) {
                        try {
                            // The clock must have three colon-separated numbers; "21:05:30" sets
                            // today's hour to 21, minute to 5 and second to 30.
                            String[] clockArray = clock.split(":");
                            Calendar calendar = Calendar.getInstance(Locale.getDefault());
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(clockArray[0]));
                            calendar.set(Calendar.MINUTE, Integer.parseInt(clockArray[1]));
                            calendar.set(Calendar.SECOND, Integer.parseInt(clockArray[2]));
                            // Expire times are stored as whole seconds since the epoch, so
                            // milliseconds are divided by 1000 and cast to int.
                            int expire = (int) (calendar.getTimeInMillis() / 1000);
                            TaskRepository repository = TaskRepository.getInstance();
                            MainTask mainTask = repository.createRepeatTask(task, expire, getDefaultTag(),
                                    soundResult.getRepeat());
                            setPointsText(AppState.getInstance().getPoints());
                            repository.saveTask(this, mainTask);
                            TaskStatistics.onTaskCreated(mainTask);
                            onTaskSaveRequested(mainTask, true, 0);
                            recyclerView.scrollToPosition(0);
                            updateRightButton();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The date is expected as year-month-day, giving, for example, "<date>
                        // 08:00:00" for the pattern below.
                        String reminder = date + " " + clock;
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault());
                        try {
                            Date remindTime = format.parse(reminder);
                            int expire = (int) (remindTime.getTime() / 1000);
                            TaskRepository repository = TaskRepository.getInstance();
                            MainTask mainTask = repository.createRepeatTask(task, expire, getDefaultTag(),
                                    soundResult.getRepeat());
                            setPointsText(AppState.getInstance().getPoints());
                            repository.saveTask(this, mainTask);
                            TaskStatistics.onTaskCreated(mainTask);
                            onTaskSaveRequested(mainTask, true, 0);
                            recyclerView.scrollToPosition(0);
                            updateRightButton();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreateTask() {
        swipeTouchCallback.reset();
        String reminderHour = AppPreferences.getInstance().getReminderHour();
        ReminderHelper.getInstance().schedule(this, reminderHour);
        slideOutCreateButton();
    }

    /**
     * @param task   待处理的任务对象
     * @param action action,1，编辑;0，删除。
     */
    public void onTaskOption(MainTask task, int action) {
        // Action 1 is handled like a checkbox toggle; every other value deletes the task.
        if (1 == action) {
            onTaskChanged(task);
        } else {
            // Only tasks with an expire time can hold a scheduled reminder, so others skip the
            // cancel.
            if (task.getExpire() != 0) {
                TaskRepository.getInstance().cancelReminder(this, task);
            }
            adapter.removeTask(task);
            TaskRepository.getInstance().deleteTask(task);
        }
    }

    public void openDateBrowse(MainTask task) {
        if (task.getExpire() > 0) {
            Intent browseIntent = new Intent(this, BrowseDateActivity.class);
            // The expire value in seconds is passed under the same extra key that the tag browser
            // uses for the tag name.
            browseIntent.putExtra("shuidi.Extra.TAG", task.getExpire());
            startActivity(browseIntent);
        }
    }

    public void openTagBrowse(MainTask task) {
        if (!TextUtils.isEmpty(task.getTagName())) {
            Intent tagIntent = new Intent(this, BrowseTagActivity.class);
            tagIntent.putExtra("shuidi.Extra.TAG", task.getTagName());
            startActivity(tagIntent);
        }
    }

    public void updateTask(MainTask task) {
        TaskRepository.getInstance().saveTask(this, task);
    }

    public void removeTaskAnimated(MainTask task) {
        // The position doubles as the request code, so onActivityResult can tell an edit from a
        // new task (code 600) and knows which row to update.
        final int position = adapter.getTasks().indexOf(task);
        final String json = JSON.toJSONString(task);

        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        // Moving the list up by the item's top offset brings the row to the top of the screen; for
        // an item 240 px down, the list moves -240 px.
        int distanceY = -holder.itemView.getTop();
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, distanceY);
        animation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startCreateForResult(position, json);
            }
        });
        animation.setFillAfter(true);
        animation.setDuration(300);
        recyclerView.startAnimation(animation);
        // The offset is kept so that a cancelled edit can slide the list back from -offset to 0.
        recyclerView.setTag(holder.itemView.getTop());
        setNavigationHidden(false);
    }

    public void insertTask(MainTask task) {
        if (task.getExpire() != 0) {
            TaskRepository.getInstance().cancelReminder(this, task);
        }
        adapter.removeTask(task);
        TaskRepository.getInstance().deleteTask(task);
    }

    public void refreshTask(MainTask task) {
        TaskRepository.getInstance().refreshTask(task);
        // The repository updates the task object itself, so only its row needs rebinding.
        int position = adapter.getTasks().indexOf(task);
        adapter.notifyItemChanged(position);
    }

    /**
     * Ticking a finished task restores it into the unfinished part. Ticking an unfinished one
     * finishes it, updates the points, cancels its reminder, reschedules the rest, and then
     * removes it or moves it among finished tasks depending on the hide setting.
     */
    public void onTaskChanged(MainTask task) {
        if (task.isFinished()) {
            TaskRepository.getInstance().restoreTask(task);
            adapter.moveToUnfinished(task);
        } else {
            // 更新积分
            TaskRepository.getInstance().finishTask(task);
            setPointsText(AppState.getInstance().getPoints());
            // 更新数据库，更新提醒，更新UI
            TaskRepository.getInstance().cancelReminder(this, task);
            ReminderHelper.getInstance().schedule(this, AppPreferences.getInstance().getReminderTime());
            if (AppState.getInstance().isFinishedHidden()) {
                adapter.removeTask(task);
            } else {
                adapter.moveToFinished(task);
            }
        }
    }

    @Override
    public void onFinishedListVisible(boolean isFinishedList) {
        // Visibility changes only when it differs, which avoids needless layout passes during
        // scrolling.
        if (isFinishedList && emptyView2.getVisibility() != View.VISIBLE) {
            emptyView2.setVisibility(View.VISIBLE);
        }
        if (!isFinishedList && emptyView2.getVisibility() != View.GONE) {
            emptyView2.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null here, so recognised-speech tasks get no tag by default.
     */
    protected MainTag getDefaultTag() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed new task is saved, inserted at the top, and the list is scrolled there;
        // clearing the tag drops the saved scroll position because it is no longer needed.
        if (requestCode == 600 && resultCode == RESULT_OK) {
            // 1. 处理新建任务
            showNavigation();
            recyclerView.clearAnimation();
            String task = data.getStringExtra("shuidi.Extra.TASK");
            MainTask mainTask = JSON.parseObject(task, MainTask.class);
            TaskRepository.getInstance().saveTask(this, mainTask);
            TaskStatistics.onTaskCreated(mainTask);
            onTaskSaveRequested(mainTask, true, 0);
            recyclerView.scrollToPosition(0);
            recyclerView.setTag(null);
            updateRightButton();
        } else if (requestCode == 600) {
            // 2. 处理新建任务取消
            showNavigation();
            if (createButtonHideAnimation == null) {
                int distanceY = getResources().getDimensionPixelOffset(R.dimen.home_create_distance);
                createButtonHideAnimation = new TranslateAnimation(0, 0, distanceY, 0);
                createButtonHideAnimation.setFillAfter(true);
                createButtonHideAnimation.setDuration(300);
            }
            recyclerView.startAnimation(createButtonHideAnimation);
            Integer toPosition = (Integer) recyclerView.getTag();
            if (toPosition != null) {
                recyclerView.scrollToPosition(toPosition);
                recyclerView.setTag(null);
            }
        } else {
            // 3. 处理弹出修改任务
            showNavigation();
            // Any other code is a row position from removeTaskAnimated. A cancelled edit slides
            // the list back from the stored offset, but only if an offset was stored.
            if (resultCode != RESULT_OK && recyclerView.getTag() != null) {
                Integer height = (Integer) recyclerView.getTag();
                TranslateAnimation animation = new TranslateAnimation(0, 0, -height, 0);
                animation.setFillAfter(true);
                animation.setDuration(300);
                recyclerView.startAnimation(animation);
                recyclerView.setTag(null);
            } else {
                recyclerView.clearAnimation();
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .scrollToPositionWithOffset(requestCode, 0);
                recyclerView.setTag(null);
                // The saved task replaces the row at the position carried in the request code.
                if (resultCode == RESULT_OK && data != null) {
                    String task = data.getStringExtra("shuidi.Extra.TASK");
                    MainTask mainTask = JSON.parseObject(task, MainTask.class);
                    TaskRepository.getInstance().saveTask(this, mainTask);
                    TaskStatistics.onTaskEdited(mainTask);
                    onTaskSaveRequested(mainTask, false, requestCode);
                }
            }
        }
    }

    protected List<MainTask> loadTasks(int limit) {
        return TaskRepository.getInstance().loadTasks(limit);
    }

    protected void startCreateForResult(int requestCode, String json) {
        Intent intent = new Intent(this, HomeCreateActivity.class);
        intent.putExtra("shuidi.Extra.TASK", json);
        startActivityForResult(intent, requestCode);
    }

    protected void openCreate() {
        startActivityForResult(new Intent(this, HomeCreateActivity.class), 600);
    }

    protected int getDefaultExpire() {
        return 0;
    }

    protected void initUnderstander() {
        if (AppPreferences.getInstance().isTasksChanged()) {
            int limit = adapter.getItemCount();
            // The reload keeps at least one page of 30 and otherwise the current count, so a user
            // scrolled to item 75 still sees all 75.
            List<MainTask> mainTasks = loadTasks(limit < 30 ? 30 : limit);
            adapter.setTasks(mainTasks);
            // Paging is re-enabled because the fresh load may now have more tasks behind it.
            adapter.setNoMore(false);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public RecyclerView.OnScrollListener createLoadMoreListener(
            LinearLayoutManager linearLayoutManager) {
        return new LoadMoreListener(linearLayoutManager, adapter);
    }

    public TaskAdapter getAdapter() {
        return adapter;
    }


    protected void slideOutCreateButton() {
        if (createButtonShowAnimation == null) {
            int distanceY = getResources().getDimensionPixelOffset(R.dimen.home_create_distance);
            createButtonShowAnimation = new TranslateAnimation(0, 0, 0, distanceY);
            createButtonShowAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    openCreate();
                }
            });
            createButtonShowAnimation.setFillAfter(true);
            createButtonShowAnimation.setDuration(300);
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();
        // The first visible position is saved so a cancelled create can return there after the
        // list is scrolled to the top.
        recyclerView.setTag(linearLayoutManager.findFirstVisibleItemPosition());
        recyclerView.scrollToPosition(0);
        recyclerView.startAnimation(createButtonShowAnimation);
        setNavigationHidden(false);
    }

    /**
     * New tasks always go to index 0, and edited ones replace the row at the given position.
     */
    protected void onTaskSaveRequested(MainTask task, boolean insert, int position) {
        if (insert) {
            adapter.insertTask(0, task);
            return;
        }
        adapter.updateTask(task, position);
    }

    private static class LoadMoreListener extends RecyclerView.OnScrollListener {

        private LinearLayoutManager layoutManager;
        private TaskAdapter adapter;

        LoadMoreListener(LinearLayoutManager layoutManager, TaskAdapter adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Loading only starts once scrolling comes to rest, not on every scroll frame.
            if (RecyclerView.SCROLL_STATE_IDLE != newState) {
                return;
            }

            if (adapter.isNoMore()) {
                return;
            }

            // Loading starts when the last visible item is within the final two; with 32 items, a
            // last visible index of 30 or 31 loads more.
            if (layoutManager.findLastVisibleItemPosition() < adapter.getItemCount() - 2) {
                return;
            }

            //处理下一个tab
            TaskRepository repository = TaskRepository.getInstance();
            // The unfinished count is both where new unfinished tasks go and, minus one, the index
            // of the last unfinished task whose stored position anchors the next query.
            int position = adapter.getUnfinishedCount();
            MainTask lastTask = position > 0 ? (MainTask) adapter.getTasks().get(position - 1) : null;
            List<MainTask> groupTasks = lastTask != null ? repository.loadTasksAfter(
                    lastTask.getPosition()) : repository.loadFirstTasks();
            if (groupTasks != null) {
                adapter.insertTasks(position, groupTasks);
                // A full page of 30 means more unfinished tasks may remain, so finished tasks wait
                // for the next idle scroll.
                if (groupTasks.size() == 30) {
                    return;
                }
            }

            //处理已完成列表
            if (AppState.getInstance().isFinishedHidden()) {
                adapter.setNoMore(true);
            } else {
                List<MainTask> tasks = TaskRepository.getInstance().loadFinishedTasks(adapter.getFinishedCount());
                if (tasks != null) {
                    adapter.appendTasks(tasks);
                    // A page shorter than 30 means the finished list is exhausted.
                    adapter.setNoMore(tasks.size() < 30);
                } else {
                    adapter.setNoMore(true);
                }
            }
        }
    }
}
