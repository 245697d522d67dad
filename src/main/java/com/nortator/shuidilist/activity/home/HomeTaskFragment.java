/*
 * Runs the home task list: it builds the recycler with header views, paging on scroll and swipe
 * handling, then keeps the repository, alarms, calendar events, home widget and adapter in step
 * whenever a task is created from a recording result, finished, reopened, delayed, deleted,
 * browsed or edited. Creating and editing use a slide animation that starts another activity, and
 * onActivityResult undoes that slide according to the request code. The RecyclerView tag is shared
 * state between these steps: hideAndCreate stores a first-visible position in it,
 * editWithAnimation stores a pixel offset, and onActivityResult reads the value back and clears
 * it. onCreate must run before onCreateView, because the adapter it creates is configured there,
 * and onCreateView must run before onResume, which uses the swipe callback.
 */
package com.nortator.shuidilist.activity.home;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nortator.base.callback.AnimationEndListener;
import com.nortator.base.callback.ValueListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.SoundPlayer;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.evernote.EvernoteSync;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.d.IdName;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.ThreeOptionDialog;
import com.nortator.shuidilist.widget.CustomLinearLayoutManager;
import com.nortator.shuidilist.widget.HomeRecyclerView;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主页Fragment，负责视图展现，滑动事件处理等逻辑。
 *
 */
public class HomeTaskFragment extends HomeRecorderFragment implements 
        TouchingSwipeStartLayout.SwipeStateListener<MainTask> {

    /**
     * Besides showing the list, this view supplies the sync and search header views, and its view
     * tag carries scroll state from the launch animation to onActivityResult.
     */
    private HomeRecyclerView recyclerView;
    private HomeTaskAdapter taskAdapter;
    private TextView emptyView;

    /**
     * Both animations are built on first use and then reused. showAnimation slides the list down
     * by home_create_distance and opens the create screen when it ends; hideAnimation slides the
     * list back up over the same distance.
     */
    private TranslateAnimation showAnimation;
    private TranslateAnimation hideAnimation;

    /**
     * Created in onCreateView; onResume and onTapped call closeOpenLayout on it, so those calls
     * rely on the view having been created.
     */
    private HomeSwipeTouchListener touchCallback;

    /**
     * Read only in onCreateView, so disableSyncViews has effect only when it is called before the
     * view is created.
     */
    private boolean syncViewsEnabled = true;

    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited layout must contain base_recycler and base_text, since both are looked up
        // here.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView = view.findViewById(R.id.base_recycler);
        emptyView = view.findViewById(R.id.base_text);
        // Alarms for the current day are scheduled again every time the view is created.
        TaskRepository.getInstance().scheduleAlarmsForDay(
                getActivity(), Calendar.getInstance(Locale.getDefault()));

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity());
        recyclerView.setFragment(this);
        recyclerView.setLayoutManager(layoutManager);
        // The header count is set before the adapter is attached, so the first layout pass already
        // accounts for one header.
        taskAdapter.setHeaderCount(1);
        recyclerView.setAdapter(taskAdapter);

        if (syncViewsEnabled) {
            // The item at adapter position 1 is dropped before the sync and search views are
            // added, and the sync view is added first.
            taskAdapter.removeItem(1);
            // 添加搜索和同步
            taskAdapter.addHeaderView(recyclerView.getSyncView(), recyclerView);
            taskAdapter.addHeaderView(recyclerView.getSearchView(), recyclerView);
        }

        // 加载更多逻辑
        RecyclerView.OnScrollListener loadMoreListener = createScrollListener(layoutManager);
        recyclerView.addOnScrollListener(loadMoreListener);

        // 处理滑动逻辑
        touchCallback = new HomeSwipeTouchListener(taskAdapter);
        // One HomeSwipeTouchListener acts as touch listener, recycler callback and ItemTouchHelper
        // callback, so all swipe state lives in a single object.
        recyclerView.addOnItemTouchListener(touchCallback);
        recyclerView.setCallback(touchCallback);
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here rather than in onCreateView so it exists before the view is
        // configured; this EventBus registration is paired with the unregister in onDestroy.
        taskAdapter = new HomeTaskAdapter(getActivity(), this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from unregistering is printed and then ignored, so onDestroy always
            // completes.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTING delivers the event on the poster's thread. Only events named "browse" move the list,
     * and the event id becomes the slide factor.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onTranslateEvent(IdName idName) {
        if (idName.getName().equals("browse")) {
            translateList(idName.getId());
        }
    }

    private void translateList(int value) {
        // A value of 1 restores translationY to 0; any other value shifts by the dimension times
        // the value. With a 40 px dimension, 2 moves the list 80 px down, -1 moves it 40 px up,
        // and 0 gives 0.
        float pixels = getResources().getDimensionPixelOffset(R.dimen.create_edit_home_translate)
                * value;
        float translate = 0;
        if (value == 1) {  // 出现
            translate = 0;
        } else {  // 隐藏
            translate = pixels;
        }
        ViewCompat.animate(recyclerView).translationY(translate).setDuration(300).start();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page of 30 tasks is loaded once the view exists; subclasses can change the
        // source by overriding loadTasks.
        List<MainTask> tasks = loadTasks(30);
        taskAdapter.setTasks(tasks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An open swipe row is closed before reloading, so no row stays revealed when the fragment
        // comes back.
        touchCallback.closeOpenLayout();
        loadHomeTasks();
    }

    @Override
    protected void onRecordingResult(RecordingResult result) {
        super.onRecordingResult(result);
        if (result == null) {
            return;
        }
        String keyword = result.getContent();
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        // The calendar is marked changed before any branch runs, so a later parse failure still
        // leaves the mark set.
        AppPreferences.getInstance().markCalendarChanged();

        String date = result.getClock();
        if (TextUtils.isEmpty(date)) {  // 简单无提醒任务
            // 创建并保存任务
            MainTask task = TaskRepository.getInstance().createSimpleTask(
                    keyword, getDefaultExpire(), getSelectedTag());
            // Calendar events are pushed only while the fragment is attached and WRITE_CALENDAR is
            // granted; the other calendar calls in this class use the same guard.
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), permission.WRITE_CALENDAR)) {
                CalendarSync.pushTaskToCalendar(getActivity(), task);
            }
            // 创建提醒任务
            TaskRepository.getInstance().scheduleTaskAlarm(getActivity(), task);
            // 保存统计信息
            updateStats(UserSession.getInstance().getDrops());
            // replace=true puts the new task at index 0, and the scroll that follows makes it
            // visible.
            insertTask(task, true, 0);
            recyclerView.scrollToPosition(0);
            showRightButton();
            return;
        }
        // 指定日期的提醒任务
        String reminderDate = result.getDate();
        if (!TextUtils.isEmpty(reminderDate) && !"CURRENT_DAY".equals(reminderDate)) {
            // The date part and the clock are joined with a space, so the clock must be in
            // "HH:mm:ss" form for the pattern below to parse it.
            String fullDate = reminderDate + " " + date;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                Date parsed = sdf.parse(fullDate);
                // Milliseconds are turned into whole seconds as an int; for example, 90,500 ms
                // becomes 90.
                int selected = (int) (parsed.getTime() / 1000);
                TaskRepository repo = TaskRepository.getInstance();
                MainTask task = repo.createRepeatingTask(
                        keyword, selected, getSelectedTag(), result.getRepeat());
                if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), permission.WRITE_CALENDAR)) {
                    CalendarSync.pushTaskToCalendar(getActivity(), task);
                }
                updateStats(UserSession.getInstance().getDrops());
                // 创建提醒
                repo.scheduleTaskAlarm(getActivity(), task);
                // UI
                insertTask(task, true, 0);
                recyclerView.scrollToPosition(0);
                showRightButton();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return;
        }

        // 当天的提醒任务
        try {
            // The clock must have three numeric parts. For "08:30:00" the task fires at 8:30:00
            // today. Fewer parts or text that is not a number throws, and the catch-all below then
            // skips creating the task.
            String[] parts = date.split(":");
            Calendar selected = Calendar.getInstance(Locale.getDefault());
            selected.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            selected.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            selected.set(Calendar.SECOND, Integer.parseInt(parts[2]));
            // The calendar keeps its current millisecond field, but dividing by 1000 drops it, so
            // the stored time is exact to the second.
            int when = (int) (selected.getTimeInMillis() / 1000);
            TaskRepository repo = TaskRepository.getInstance();
            MainTask task = repo.createRepeatingTask(
                    keyword, when, getSelectedTag(), result.getRepeat());
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), permission.WRITE_CALENDAR)) {
                CalendarSync.pushTaskToCalendar(getActivity(), task);
            }
            updateStats(UserSession.getInstance().getDrops());
            repo.scheduleTaskAlarm(getActivity(), task);
            insertTask(task, true, 0);
            recyclerView.scrollToPosition(0);
            showRightButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onTapped() {
        // 关闭滑动层
        if (touchCallback != null) {
            touchCallback.closeOpenLayout();
        }
        // 播放声音
        if (AppPreferences.getInstance().isClickVoiceShow()) {
            String voiceName = AppPreferences.getInstance().getOnClickVoice();
            SoundPlayer.getInstance().load(getActivity(), voiceName);
        }
        hideAndCreate();
    }

    /**
     * The swipe-layout callbacks below only delegate to this fragment's public task methods.
     */
    @Override
    public void onFinishClick(MainTask task) { toggleFinished(task); }

    @Override
    public void onSwipeAction(MainTask task, int action) { handleTaskAction(task, action); }

    @Override
    public void onEmptyChanged(boolean empty) { showEmptyState(empty); }

    @Override
    public void onDelayClick(MainTask task) { delayTask(task); }

    @Override
    public void onDeleteClick(MainTask task) { deleteTask(task); }

    @Override
    public void onTagClick(MainTask task) { browseByTag(task); }

    @Override
    public void onDateClick(MainTask task) { browseByExpire(task); }

    @Override
    public void onModifyClick(MainTask task) { editWithAnimation(task); }

    /**
     * A request code of 1 toggles the finished state. For any other code, a task with a repeat
     * type goes to the repeat-delete dialog and every other task is deleted: the alarm is
     * cancelled only when expire is non-zero, the repository row is removed, and the calendar
     * event is removed when its id is positive. The widget is notified before the adapter drops
     * the row.
     */
    public void handleTaskAction(MainTask task, int requestCode) {
        if (1 == requestCode) {          // 完成或恢复完成
            toggleFinished(task);
        } else if (!TextUtils.isEmpty(task.getRepeatType())) {  // 循环任务删除
            showRepeatDeleteDialog(task);
        } else { // 删除或放弃
            if (task.getExpire() != 0) {
                TaskRepository.getInstance().cancelTaskAlarm(getActivity(), task);
            }
            TaskRepository.getInstance().removeTask(task);
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), permission.WRITE_CALENDAR)) {
                if (task.getEventId() > 0) CalendarSync.removeTaskFromCalendar(
                        getActivity().getApplicationContext(), task);
            }

            WidgetUpdater.sendUpdateBroadcast(getActivity());
            taskAdapter.removeTask(task);
        }
    }

    public void browseByExpire(MainTask task) {
        // Only a positive expire opens the browse screen, passing that value under the DATE extra;
        // 0 or negative does nothing.
        if (task.getExpire() > 0) {
            Intent intent = new Intent(getActivity(), BrowseMainTaskActivity.class);
            intent.putExtra("shuidi.Extra.DATE", task.getExpire());
            startActivity(intent);
        }
    }

    public void browseByTag(MainTask task) {
        String tag = task.getTagName();
        // A null or empty tag name does nothing.
        if (!TextUtils.isEmpty(tag)) {
            Intent intent = new Intent(getActivity(), BrowseMainTaskActivity.class);
            intent.putExtra("shuidi.Extra.TAG", tag);
            startActivity(intent);
        }
    }

    /**
     * 以动画打开任务编辑界面
     * @param task 要编辑的任务
     */
    public void editWithAnimation(MainTask task) {
        // indexOf returns -1 when the task is not in the adapter's list; no view holder is then
        // found and the fallbacks below apply.
        int index = taskAdapter.getTasks().indexOf(task);
        // The task is serialized now, and its index becomes the request code, which
        // onActivityResult treats as the list position.
        final String json = JSON.toJSONString(task);
        final int position = index;

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
        TranslateAnimation translate;
        try {
            // The list slides up by the item's top so the item ends at the top edge; an item at
            // 240 px moves by -240. When no holder is found, the catch uses 100 px.
            translate = new TranslateAnimation(0, 0, 0, -holder.itemView.getTop());
        } catch (NullPointerException e) {
            translate = new TranslateAnimation(0, 0, 0, -100);
        }
        translate.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                startEditTask(position, json);
            }
        });
        // fillAfter keeps the list at its shifted place until onActivityResult clears or reverses
        // the animation.
        translate.setFillAfter(true);
        translate.setDuration(300);
        recyclerView.startAnimation(translate);

        try {
            // The same offset is stored in the tag so onActivityResult can slide back from it; it
            // falls back to 100 when there is no holder.
            recyclerView.setTag(holder.itemView.getTop());
        } catch (NullPointerException e) {
            recyclerView.setTag(100);
        }

        showEmptyState(false);
        // switcherButton belongs to the parent fragment and is hidden while editing.
        if (switcherButton != null) switcherButton.setVisibility(View.GONE);
    }

    /**
     * 删除一项任务并取消提醒
     * @param task 要删除的任务
     */
    public void deleteTask(MainTask task) {
        if (!TextUtils.isEmpty(task.getRepeatType())) {
            showRepeatDeleteDialog(task);
        } else {
            // The alarm is cancelled only when expire is non-zero; the rest matches the delete
            // path in handleTaskAction.
            if (task.getExpire() != 0) {
                TaskRepository.getInstance().cancelTaskAlarm(getActivity(), task);
            }
            TaskRepository.getInstance().removeTask(task);
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), permission.WRITE_CALENDAR)) {
                if (task.getEventId() > 0) CalendarSync.removeTaskFromCalendar(
                        getActivity().getApplicationContext(), task);
            }

            WidgetUpdater.sendUpdateBroadcast(getActivity());
            taskAdapter.removeTask(task);
        }
    }

    /**
     * 截止时间改为现在
     * @param task 要处理的任务
     */
    public void delayTask(MainTask task) {
        // Only this calendar call has no attached-activity check; the expire is changed in the
        // repository before the widget, calendar and adapter are updated.
        TaskRepository.getInstance().setExpireToNow(task);
        WidgetUpdater.sendUpdateBroadcast(getActivity());
        if (AppInfoUtils.hasPermission(getActivity(), permission.WRITE_CALENDAR)) {
            CalendarSync.updateCalendarEvent(getActivity(), task);
        }
        taskAdapter.refreshTask(task);
    }

    /**
     * A repeating, unfinished task whose next occurrence is soon moves to its next occurrence,
     * gets a new alarm and stays in place. A finished task is reopened and moved to the top, and a
     * calendar event is pushed only for tasks without repeat. Every other task is finished, loses
     * its calendar event and alarm, and is either removed or repositioned by finish time depending
     * on hasFeature101.
     */
    public void toggleFinished(MainTask task) {
        TaskRepository repo = TaskRepository.getInstance();
        if (!TextUtils.isEmpty(task.getRepeatType())
                && !task.isFinished()                           // 未完成
                && repo.isNextOccurrenceSoon(task, getActivity())) {
            // 循环任务
            TaskRepository.getInstance().advanceRepeatTask(task);
            WidgetUpdater.sendUpdateBroadcast(getActivity());
            getAdapter().refreshTask(task);

            repo.scheduleTaskAlarm(getActivity(), task);
            // 更新数据
            updateStats(UserSession.getInstance().getDrops());

        } else if (task.isFinished()) {         // 完成 ---> 恢复
            repo.reopenTask(task);
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), permission.WRITE_CALENDAR) && TextUtils.isEmpty(task.getRepeatType())) {
                // 日历插入
                CalendarSync.pushTaskToCalendar(getActivity(), task);
            }
            repo.scheduleTaskAlarm(getActivity(), task);
            WidgetUpdater.sendUpdateBroadcast(getActivity());
            taskAdapter.moveToTop(task);

        } else {                                // 非循环或非即将触发的循环任务  ---> 完成
            repo.finishTask(task);
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), permission.WRITE_CALENDAR) && task.getEventId() > 0) {
                // 日历源删除
                CalendarSync.removeTaskFromCalendar(getActivity(), task);
            }
            // 取消提醒
            repo.cancelTaskAlarm(getActivity(), task);
            // 更新数据
            updateStats(UserSession.getInstance().getDrops());
            WidgetUpdater.sendUpdateBroadcast(getActivity());

            // 播放声音
            if (AppPreferences.getInstance().isClickVoiceShow()) {
                String voiceName = AppPreferences.getInstance().getTaskDoneVoice();
                SoundPlayer.getInstance().load(getActivity(), voiceName);
            }

            if (UserSession.getInstance().hasFeature101()) {
                taskAdapter.removeTask(task);
            } else {
                taskAdapter.insertByFinishTime(task);
            }
        }
    }

    @Override
    public void showEmptyState(boolean show) {
        if (show) {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        if (!show) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 显示循环任务删除选项
     * @param task 要删除的循环任务
     */
    @SuppressWarnings("unchecked")
    private void showRepeatDeleteDialog(MainTask task) {

        ValueListener<MainTask> listener = new ValueListener<MainTask>() {
            // which == -10000 only redraws the adapter; -20000 passes future=true and any other
            // value passes false. When skipOrRemoveTask returns true the row is refreshed and the
            // widget notified; otherwise the row is removed.
            @Override
            public void update(int which, MainTask task) {
                if (which == -10000) {
                    getAdapter().notifyDataSetChanged();
                } else {
                    boolean future = which == -20000;
                    if (TaskRepository.getInstance().skipOrRemoveTask(
                            getActivity().getApplicationContext(), task, future)) {
                        // 部分删除，更新UI
                        WidgetUpdater.sendUpdateBroadcast(getActivity());
                        getAdapter().refreshTask(task);
                    } else {
                        getAdapter().removeTask(task);
                    }
                }
            }
        };
        // The task stored here is the one handed back to update when an option is chosen.
        listener.setValue(task);

        ThreeOptionDialog dialog = new ThreeOptionDialog();
        Resources res = getResources();
        dialog.setTitle(res.getString(R.string.repeat_delete_option_title));
        dialog.setTopText(res.getString(R.string.repeat_delete_option_positive));
        dialog.setCenterText(res.getString(R.string.repeat_delete_option_negative));
        dialog.setListener(listener);
        // Texts come from resources, and showing the dialog is left to the parent fragment's
        // showDialog.
        showDialog(dialog);
    }

    /**
     * Returns up to count tasks ordered by position; subclasses can override it to show a
     * different set.
     */
    protected List<MainTask> loadTasks(int count) {
        return TaskRepository.getInstance().getTasksByPosition(count);
    }

    public RecyclerView.OnScrollListener createScrollListener(LinearLayoutManager manager) {
        // The listener shares the fragment's adapter, so it pages into the same list the fragment
        // edits.
        return new LoadMoreListener(manager, taskAdapter);
    }

    public HomeTaskAdapter getAdapter() {
        return taskAdapter;
    }

    protected void startEditTask(int position, String json) {
        if (switcherButton != null && switcherButton.getVisibility() != View.GONE) {
            switcherButton.setVisibility(View.GONE);
        }
        Intent intent = new Intent(getActivity(), CreateMainTaskActivity.class);
        intent.putExtra("shuidi.Extra.TASK", json);
        // The list position is the request code, which is how onActivityResult finds the edited
        // row.
        startActivityForResult(intent, position);
    }

    protected void startCreateActivity() {
        Intent startIntent = new Intent(getActivity(), CreateMainTaskActivity.class);
        // Request code 600 is matched by the create-result branches of onActivityResult.
        startActivityForResult(startIntent, 600);
    }

    protected void hideAndCreate() {
        if (showAnimation == null) {
            int distance = getResources().getDimensionPixelOffset(R.dimen.home_create_distance);
            showAnimation = new TranslateAnimation(0, 0, 0, distance);
            // The create screen opens only when the 300 ms slide ends, not when the tap happens.
            showAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    startCreateActivity();
                }
            });
            showAnimation.setFillAfter(true);
            showAnimation.setDuration(300);
        }

        // 记住要滚动的item
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The tag stores the first visible position, for example 12, and the create-cancel branch
        // scrolls back to it; the list then jumps to the top before sliding.
        recyclerView.setTag(layoutManager.findFirstVisibleItemPosition());
        recyclerView.scrollToPosition(0);
        recyclerView.startAnimation(showAnimation);
        showEmptyState(false);
    }

    protected void loadHomeTasks() {
        // When the search flag is consumed, the reload is skipped entirely.
        if (AppPreferences.getInstance().consumeFromSearchChangeHome()) {
            return;
        }
        if (AppPreferences.getInstance().consumeTaskChanged()) {
            WidgetUpdater.sendUpdateBroadcast(getActivity());
            // 数据全部刷新
            int count = taskAdapter.getItemCount();
            if (count <30) count=30;
            List<MainTask> tasks = loadTasks(count);
            taskAdapter.setTasks(tasks);
            taskAdapter.setAllLoaded(false);
        } else {
            // With no change flagged, only the existing rows are redrawn.
            taskAdapter.notifyDataSetChanged();
        }
    }

    protected void insertTask(MainTask task, boolean replace, int index) {
        // replace=true always inserts at 0 and ignores index; false overwrites the row at index.
        if (replace) {
            taskAdapter.insertTask(0, task);
        } else {
            taskAdapter.updateTask(task, index);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3060 with RESULT_OK behaves like a tap and leads to the create screen.
        if (requestCode == 3060 && Activity.RESULT_OK == resultCode) {
            onTapped();

        } else if (requestCode == 600 && resultCode == Activity.RESULT_OK) {
            // 从创建中返回结果
            hideEmptyState();
            // clearAnimation drops the fillAfter slide, the translation is reset after 300 ms, and
            // the returned task gets its alarm before being shown at the top; clearing the tag
            // keeps the stored position from being reused.
            recyclerView.clearAnimation();
            ViewCompat.animate(recyclerView).translationY(0).setDuration(50).setStartDelay(300).start();
            String json = data.getStringExtra("shuidi.Extra.TASK");
            MainTask task = JSON.parseObject(json, MainTask.class);
            // 创建提醒
            TaskRepository.getInstance().scheduleTaskAlarm(getActivity(), task);
            insertTask(task, true, 0);
            recyclerView.scrollToPosition(0);
            recyclerView.setTag(null);
            showRightButton();

        } else if (requestCode == 600) {    // 放弃创建或者创建失败
            hideEmptyState();
            ViewCompat.animate(recyclerView).translationY(0).setDuration(50).setStartDelay(300).start();
            // On cancel, the list slides back from the create distance and then scrolls to the
            // position stored by hideAndCreate, if there is one.
            if (hideAnimation == null) {
                int distance = getResources().getDimensionPixelOffset(R.dimen.home_create_distance);
                hideAnimation = new TranslateAnimation(0, 0, distance, 0);
                hideAnimation.setFillAfter(true);
                hideAnimation.setDuration(300);
            }
            recyclerView.startAnimation(hideAnimation);

            Integer position = (Integer) recyclerView.getTag();
            if (position != null) {
                recyclerView.scrollToPosition(position);
                recyclerView.setTag(null);
            }

        } else if (requestCode == 322 && resultCode == Activity.RESULT_OK) {    // 查询
            // With no data only the search view is reset; otherwise the returned task opens in the
            // edit screen.
            if (data == null) {
                recyclerView.resetSearchView();
            } else {
                String result = data.getStringExtra("data");
                MainTask task = JSON.parseObject(result, MainTask.class);
                editWithAnimation(task);
                recyclerView.resetSearchView();
            }

        } else if (requestCode != 322 && requestCode != 3060) {
            // Result from the edit screen opened by startEditTask; requestCode here is the
            // task's list position.
            hideEmptyState();
            // The tag holds the pixel offset stored by editWithAnimation. When the tag is null
            // or the edit succeeded, the held animation is dropped and the list scrolls so the
            // edited item sits at the top. Otherwise the list slides back from the stored offset.
            if (resultCode == Activity.RESULT_OK || recyclerView.getTag() == null) {
                recyclerView.clearAnimation();
                ViewCompat.animate(recyclerView).translationY(0).setDuration(50).setStartDelay(300).start();
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(requestCode, 0);
                recyclerView.setTag(null);

                // Only a successful edit that returns data reschedules the alarm, syncs to
                // Evernote and overwrites the row at its original position.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String result = data.getStringExtra("shuidi.Extra.TASK");
                    MainTask task = JSON.parseObject(result, MainTask.class);
                    // 创建提醒
                    TaskRepository.getInstance().scheduleTaskAlarm(getActivity(), task);
                    EvernoteSync.syncTask(task);
                    insertTask(task, false, requestCode);
                }
            } else {
                // Tag保存了列表的偏移量，动画移回原位
                Integer position = (Integer) recyclerView.getTag();
                // The slide starts from the negated stored offset, so a stored 240 animates from
                // -240 to 0.
                TranslateAnimation show = new TranslateAnimation(0, 0, -position, 0);
                show.setFillAfter(true);
                show.setDuration(300);
                recyclerView.startAnimation(show);
                recyclerView.setTag(null);
            }
        }
    }

    /**
     * Has effect only before onCreateView runs.
     */
    public void disableSyncViews() {
        this.syncViewsEnabled = false;
    }

    /**
     * These defaults feed onRecordingResult; subclasses override them to supply an expire value or
     * a tag.
     */
    protected int getDefaultExpire() {
        return 0;
    }

    protected MainTag getSelectedTag() {
        return null;
    }

    /**
     * Pages the list when scrolling stops near the end. Unfinished tasks are fetched and inserted
     * before the first finished one, and finished tasks are appended only once the unfinished
     * pages run short. Setting all loaded to true makes this listener ignore all later scroll
     * events.
     */
    private static class LoadMoreListener extends RecyclerView.OnScrollListener {
        private LinearLayoutManager layoutManager;
        private HomeTaskAdapter adapter;

        LoadMoreListener(LinearLayoutManager layoutManager, HomeTaskAdapter adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (!adapter.isAllLoaded()) {
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    // Loads only when one of the last two items is visible: with 32 items, last
                    // visible 29 returns early and 30 loads.
                    if (lastPosition < adapter.getItemCount() - 2) return;

                    TaskRepository repo = TaskRepository.getInstance();
                    // 未完成的任务
                    int index = adapter.findFirstFinishedIndex();
                    MainTask last = null;
                    if (index > 0) {
                        last = adapter.getTasks().get(index-1);
                    }
                    List<MainTask> tasks;
                    if (last != null) {
                        tasks = repo.getPagedPositionTasks(last.getPosition());
                    } else {
                        tasks = repo.getFirstPagePositionTasks();
                    }
                    if (tasks != null) {
                        adapter.insertTasks(index, tasks);
                        // allLoaded stays false here, so the next idle scroll continues fetching
                        // unfinished pages.
                        if (tasks.size() == 30) {
                            // 加载“未完成任务”时满了30条，跳过加载“完成”中的分页
                            return;
                        }
                    }

                    // With feature 101, finished tasks are never paged in, so loading stops after
                    // the unfinished tasks.
                    if (UserSession.getInstance().hasFeature101()) {
                        adapter.setAllLoaded(true);
                        return;
                    }

                    // Finished tasks page on from the adapter's last position; a page shorter than
                    // 30, for example 12, or a null result marks the list fully loaded.
                    List<MainTask> finishes = TaskRepository.getInstance().
                            getFinishedPositionTasks(adapter.getLastPosition());

                    if (finishes != null) {
                        adapter.appendTasks(finishes);
                        adapter.setAllLoaded(finishes.size() < 30);
                    } else {
                        adapter.setAllLoaded(true);
                    }
                }
            }
        }
    }
}
