/*
 * Shows the home task list in a RecyclerView with header views, loads it in pages, and opens the
 * create and edit screens with a slide animation. Row taps and swipes from the adapter and the
 * swipe listener go to completeTask, deleteTask, delayTask or the browse methods. Each change
 * updates TaskRepository, the task alarms, the system calendar (when WRITE_CALENDAR is granted),
 * the home widget and then the adapter. The create and edit screens are started for a result. The
 * list slides away first, and onActivityResult slides it back using the RecyclerView tag, which
 * holds either a saved scroll position or a slide distance. onCreate must build the adapter before
 * onCreateView uses it, and the EventBus registration lasts from onCreate to onDestroy.
 */
package com.nortator.shuidilist.activity.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nortator.base.callback.AnimationEndListener;
import com.nortator.base.callback.ValueListener;
import com.nortator.base.dialog.BaseFragment;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.RapidClickGuard;
import com.nortator.base.util.SoundPlayer;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.ThreeOptionDialog;
import com.nortator.shuidilist.d.IdName;
import com.nortator.shuidilist.evernote.EvernoteSync;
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
 * Also acts as the swipe-state listener for the rows, so the adapter's row callbacks (finish,
 * delete, delay, tag, date, modify, swipe action) all arrive here as untyped objects and are cast
 * to MainTask.
 */
public class HomeIndexFragment extends BaseFragment
        implements TouchingSwipeStartLayout.SwipeStateListener {

    private HomeRecyclerView recyclerView;
    private HomeTaskAdapter adapter;
    /**
     * Shared by three hooks: the item touch listener, the RecyclerView callback and the
     * ItemTouchHelper. The same instance also closes any swiped-open row on resume and on tap.
     */
    private HomeSwipeTouchListener swipeCallback;
    /**
     * Built lazily on first use and reused afterwards; its end listener opens the create screen.
     */
    private TranslateAnimation createAnimation;
    /**
     * Built lazily on the first cancelled create; it plays createAnimation in reverse, from the
     * same distance back to zero.
     */
    private TranslateAnimation returnAnimation;
    private TextView emptyText;
    private TextView rightText;
    private TextView leftText;
    private Vibrator vibrator;

    private boolean showHeaderViews = true;

    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_home_index_understand, container, false);
        recyclerView = view.findViewById(R.id.base_recycler);
        emptyText = view.findViewById(R.id.base_text);
        // Alarms for the current day are scheduled each time the view is built, before any task is
        // shown.
        TaskRepository.getInstance().scheduleAlarmsForDay(getActivity(),
                Calendar.getInstance(Locale.getDefault()));

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity());
        recyclerView.setFragment(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is the one made in onCreate, which the fragment lifecycle runs before this
        // method.
        adapter.setHeaderCount(1);
        recyclerView.setAdapter(adapter);
        if (showHeaderViews) {
            adapter.removeItem(1);
            adapter.addHeaderView(recyclerView.getSyncView(), recyclerView);
            adapter.addHeaderView(recyclerView.getSearchView(), recyclerView);
            adapter.addHeaderView(recyclerView.getSpaceView(), recyclerView);
        }
        rightText = view.findViewById(R.id.app_right);
        leftText = view.findViewById(R.id.app_left);

        // Attaches the paging listener that loads further pages once the user scrolls near the
        // end.
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        swipeCallback = new HomeSwipeTouchListener(adapter);
        recyclerView.addOnItemTouchListener(swipeCallback);
        recyclerView.setCallback(swipeCallback);
        // The same swipe callback drives ItemTouchHelper, so its swipe and drag handling and the
        // plain touch listener share one state.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new HomeTaskAdapter(getActivity(), this);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Paired with the unregister in onDestroy. While registered, onTranslateEvent receives
        // IdName events.
        EventBus.getDefault().register(this);
    }

    /**
     * POSTING runs the handler on the poster's thread, so the view animation below assumes the
     * event is posted from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onTranslateEvent(IdName idName) {
        // Only events named "home" move this list; the id is the step count passed to
        // translateList.
        if (idName.getName().equals("home")) {
            translateList(idName.getId());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page is 30 tasks, the same page size the scroll listener treats as "a full
        // page, more may follow".
        adapter.setTasks(loadTasks(30));
    }

    /**
     * Default expire for tasks created by addVoiceTask. Subclasses may override it.
     */
    protected int getDefaultExpire() {
        return 0;
    }

    /**
     * Returns null here, so voice-created tasks carry no tag unless a subclass overrides this.
     */
    protected MainTag getSelectedTag() {
        return null;
    }

    protected List<MainTask> loadTasks(int limit) {
        return TaskRepository.getInstance().getTasksByPosition(limit);
    }

    public RecyclerView.OnScrollListener createScrollListener(final LinearLayoutManager
                                                              layoutManager) {
        return new HomeScrollListener(layoutManager, adapter);
    }

    public HomeTaskAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onEmptyChanged(boolean empty) {
        // Visibility is written only when it actually changes, so repeated calls with the same
        // state do nothing.
        if (empty && emptyText.getVisibility() != View.VISIBLE) {
            emptyText.setVisibility(View.VISIBLE);
        }
        if (!empty && emptyText.getVisibility() != View.GONE) {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A row left swiped open while another screen was showing is closed before the list is
        // reloaded.
        swipeCallback.closeOpenLayout();
        showCounterValues(UserSession.getInstance().getDrops());
        loadHomeTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages the list as the user scrolls. Unfinished tasks load first, in pages keyed on the
     * position of the last unfinished task. Finished tasks are appended afterwards unless the
     * session hides them.
     */
    private static class HomeScrollListener extends RecyclerView.OnScrollListener {

        private LinearLayoutManager layoutManager;
        private HomeTaskAdapter adapter;

        HomeScrollListener(LinearLayoutManager layoutManager, HomeTaskAdapter adapter) {
            super();
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Works only when scrolling stops and the adapter has not yet been marked fully
            // loaded.
            if (newState != RecyclerView.SCROLL_STATE_IDLE || adapter.isAllLoaded()) {
                return;
            }
            // Loads only when the last visible row is within the last two items. For example, with
            // 32 items and row 30 visible, 30 < 30 is false, so loading goes ahead.
            if (layoutManager.findLastVisibleItemPosition() < adapter.getItemCount() - 2) {
                return;
            }
            TaskRepository repository = TaskRepository.getInstance();
            // New unfinished tasks go in just before the first finished one. The task before that
            // index is the paging anchor; with none (index 0 or less), the first page is fetched
            // instead.
            int startPosition = adapter.findFirstFinishedIndex();
            MainTask task = null;
            if (startPosition > 0) {
                task = adapter.getTasks().get(startPosition - 1);
            }
            List<MainTask> list;
            if (task != null) {
                list = repository.getPagedPositionTasks(task.getPosition());
            } else {
                list = repository.getFirstPagePositionTasks();
            }
            if (list != null) {
                adapter.insertTasks(startPosition, list);
                // A full page of 30 means more unfinished tasks may follow, so the listener stops
                // here and waits for the next scroll.
                if (list.size() == 30) {
                    return;
                }
            }
            // Once unfinished tasks are used up and finished ones are hidden, the list is all
            // loaded and nothing more is loaded.
            if (UserSession.getInstance().isFinishedHidden()) {
                adapter.setAllLoaded(true);
                return;
            }
            // The count of finished tasks already shown serves as the offset for the next batch of
            // finished tasks.
            List<MainTask> hiddenTasks = TaskRepository.getInstance()
                    .getFinishedTasks(adapter.getFinishedCount());
            if (hiddenTasks != null) {
                adapter.appendTasks(hiddenTasks);
                // A batch shorter than 30 is the last one; for example, 12 finished tasks marks
                // the list fully loaded.
                adapter.setAllLoaded(hiddenTasks.size() < 30);
            } else {
                adapter.setAllLoaded(true);
            }
        }
    }

    @Override
    public void onFinishClick(Object object) {
        completeTask((MainTask) object);
    }

    @Override
    public void onSwipeAction(Object object, int action) {
        applyTaskChange((MainTask) object, action);
    }

    @Override
    public void onDelayClick(Object object) {
        delayTask((MainTask) object);
    }

    @Override
    public void onDeleteClick(Object object) {
        deleteTask((MainTask) object);
    }

    @Override
    public void onTagClick(Object object) {
        browseByTag((MainTask) object);
    }

    @Override
    public void onDateClick(Object object) {
        browseByDate((MainTask) object);
    }

    @Override
    public void onModifyClick(Object object) {
        editWithAnimation((MainTask) object);
    }

    /**
     * The list position is passed as the request code, so onActivityResult's fall-through branch
     * reads it back to restore that row.
     */
    protected void openEditTask(int position, String taskJson) {
        Intent intent = new Intent(getActivity(), CreateMainTaskActivity.class);
        intent.putExtra("shuidi.Extra.TASK", taskJson);
        getActivity().startActivityForResult(intent, position);
    }

    protected void openCreateHomeTask() {
        Intent intent = new Intent(getActivity(), CreateMainTaskActivity.class);
        intent.putExtra("new_task_create_from", "home");
        // Request code 600 marks the create screen; onActivityResult handles its OK and cancelled
        // results separately.
        getActivity().startActivityForResult(intent, 600);
    }

    /**
     * Action 1 completes the task; any other action is handled as a delete, taking the same steps
     * as deleteTask.
     */
    public void applyTaskChange(MainTask curTask, int action) {
        if (1 == action) {
            completeTask(curTask);
            return;
        }

        // Repeating tasks are not removed directly; the dialog decides between skipping one
        // occurrence and removing the task.
        if (!TextUtils.isEmpty(curTask.getRepeatType())) {
            showRepeatDeleteDialog(curTask);
            return;
        }

        // An expire of 0 means no alarm was set, so there is nothing to cancel.
        if (curTask.getExpire() != 0) {
            TaskRepository.getInstance().cancelTaskAlarm(getActivity(), curTask);
        }

        TaskRepository.getInstance().removeTask(curTask);
        // The calendar event is removed only when there is an activity, the permission is granted
        // and the task has an event id above 0.
        if (getActivity() != null
                && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                && curTask.getEventId() > 0) {
            CalendarSync.removeTaskFromCalendar(getActivity().getApplicationContext(), curTask);
        }
        WidgetUpdater.sendUpdateBroadcast(getActivity());
        AppPreferences.getInstance().markCalendarChanged();
        adapter.removeTask(curTask);
    }

    public void browseByDate(MainTask curTask) {
        // Does nothing for a rapid second tap or for a task with no expire (0 or less).
        if (RapidClickGuard.isRapidClick() || curTask.getExpire() <= 0) {
            return;
        }
        Intent intent = new Intent(getActivity(), BrowseMainTaskActivity.class);
        intent.putExtra("shuidi.Extra.DATE", curTask.getExpire());
        startActivity(intent);
    }

    public void browseByTag(MainTask curTask) {
        // Does nothing for a rapid second tap or for a task with no tag name.
        if (RapidClickGuard.isRapidClick() || TextUtils.isEmpty(curTask.getTagName())) {
            return;
        }
        Intent intent = new Intent(getActivity(), BrowseMainTaskActivity.class);
        intent.putExtra("shuidi.Extra.TAG", curTask.getTagName());
        startActivity(intent);
    }

    public void editWithAnimation(final MainTask mainTask) {
        ((HomeIndexMainActivity) getActivity()).showEditorMode(false);
        // The adapter index becomes the request code for the edit screen; JSON is taken now so the
        // editor gets the task as it is at tap time.
        final int position = adapter.getTasks().indexOf(mainTask);
        final String json = JSON.toJSONString(mainTask);
        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        TranslateAnimation animation;
        try {
            // Slides the whole list up by the row's top offset so the tapped row reaches the top.
            // If the row's holder is off screen, the access throws and a fixed 100 pixels is used
            // instead.
            animation = new TranslateAnimation(0, 0, 0, -holder.itemView.getTop());
        } catch (NullPointerException e) {
            animation = new TranslateAnimation(0, 0, 0, -100);
        }
        animation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                openEditTask(position, json);
            }
        });
        // Fill-after keeps the list slid away while the editor is open; onActivityResult clears or
        // reverses it.
        animation.setFillAfter(true);
        animation.setDuration(300);
        recyclerView.startAnimation(animation);

        try {
            // Stores the same distance (or 100) so a cancelled edit can slide the list back by
            // exactly that much.
            recyclerView.setTag(holder.itemView.getTop());
        } catch (NullPointerException e) {
            recyclerView.setTag(100);
        }
    }

    public void deleteTask(MainTask task) {
        if (!TextUtils.isEmpty(task.getRepeatType())) {
            showRepeatDeleteDialog(task);
            return;
        }

        if (task.getExpire() != 0) {
            TaskRepository.getInstance().cancelTaskAlarm(getActivity(), task);
        }
        TaskRepository.getInstance().removeTask(task);
        if (getActivity() != null
                && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                && task.getEventId() > 0) {
            CalendarSync.removeTaskFromCalendar(getActivity().getApplicationContext(), task);
        }
        WidgetUpdater.sendUpdateBroadcast(getActivity());
        AppPreferences.getInstance().markCalendarChanged();
        adapter.removeTask(task);
    }

    public void delayTask(MainTask task) {
        // Moves the task's expire to the current time, then mirrors the change to the widget and,
        // with permission, the calendar event, before redrawing the row.
        TaskRepository.getInstance().setExpireToNow(task);
        WidgetUpdater.sendUpdateBroadcast(getActivity());
        if (AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            CalendarSync.updateCalendarEvent(getActivity(), task);
        }
        adapter.refreshTask(task);
    }

    /**
     * Picks one of three paths. An unfinished repeating task whose next occurrence is soon is
     * advanced to that occurrence. A finished task is reopened and moved to the top. Any other
     * task is finished.
     */
    public void completeTask(MainTask task) {
        TaskRepository repository = TaskRepository.getInstance();
        // Every condition must hold; a repeating task whose next occurrence is not soon falls
        // through and is finished like a one-off task.
        if (!TextUtils.isEmpty(task.getRepeatType()) && !task.isFinished() &&
                repository.isNextOccurrenceSoon(task, getActivity())) {
            TaskRepository.getInstance().advanceRepeatTask(task);
            WidgetUpdater.sendUpdateBroadcast(getActivity());
            getAdapter().refreshTask(task);

            // The advanced task gets an alarm for its new expire.
            repository.scheduleTaskAlarm(getActivity(), task);
            showCounterValues(UserSession.getInstance().getDrops());
            AppPreferences.getInstance().markCalendarChanged();
            return;
        }
        if (task.isFinished()) {
            repository.reopenTask(task);
            if (getActivity() != null
                    && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                    && TextUtils.isEmpty(task.getRepeatType())) {
                CalendarSync.pushTaskToCalendar(getActivity(), task);
            }
            repository.scheduleTaskAlarm(getActivity(), task);

            AppPreferences.getInstance().markCalendarChanged();
            WidgetUpdater.sendUpdateBroadcast(getActivity());
            adapter.moveToTop(task);
            return;
        }

        // Finishing removes the calendar event and cancels the alarm, then refreshes the counters
        // because the user's drops may have changed.
        repository.finishTask(task);
        if (getActivity() != null
                && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                && task.getEventId() > 0) {
            CalendarSync.removeTaskFromCalendar(getActivity(), task);
        }
        repository.cancelTaskAlarm(getActivity(), task);
        AppPreferences.getInstance().markCalendarChanged();
        showCounterValues(UserSession.getInstance().getDrops());
        WidgetUpdater.sendUpdateBroadcast(getActivity());

        if (AppPreferences.getInstance().isClickVoiceShow()) {
            String voicePath = AppPreferences.getInstance().getTaskDoneVoice();
            // Plays the completion sound only when click sounds are enabled.
            SoundPlayer.getInstance().load(getActivity(), voicePath);
        }

        // With finished tasks hidden, the row leaves the list. Otherwise it is re-placed among the
        // finished tasks by finish time.
        if (UserSession.getInstance().isFinishedHidden()) {
            adapter.removeTask(task);
        } else {
            adapter.insertByFinishTime(task);
        }
    }

    private void showRepeatDeleteDialog(MainTask task) {
        ValueListener<MainTask> listener = new ValueListener<MainTask>() {
            @Override
            public void update(int action, MainTask target) {
                // -10000 only redraws every row and changes no data. Any other action goes to
                // skipOrRemoveTask, with -20000 passed as true.
                if (action == -10000) {
                    getAdapter().notifyDataSetChanged();
                    return;
                }

                boolean advanced = TaskRepository.getInstance()
                        .skipOrRemoveTask(getActivity().getApplicationContext(),
                                target, action == -20000);
                // A true result means the task moved on to a later occurrence and stays, so its
                // row is redrawn; false means it was removed, so the row goes too.
                if (advanced) {
                    WidgetUpdater.sendUpdateBroadcast(getActivity());
                    getAdapter().refreshTask(target);
                } else {
                    getAdapter().removeTask(target);
                }
            }
        };
        // The dialog hands this task back as the listener's target argument.
        listener.setValue(task);

        ThreeOptionDialog dialog = new ThreeOptionDialog();
        Resources resources = getResources();
        dialog.setTitle(resources.getString(R.string.repeat_delete_option_title));
        dialog.setTopText(resources.getString(R.string.repeat_delete_option_positive));
        dialog.setCenterText(resources.getString(R.string.repeat_delete_option_negative));
        dialog.setListener(listener);
        showDialog(dialog);
    }

    protected void showCreateAnimation() {
        if (getActivity() == null) {
            return;
        }

        if (createAnimation == null) {
            // The distance comes from a dimension resource, so it scales with screen density.
            int distance = getResources().getDimensionPixelOffset(R.dimen.home_create_distance);
            createAnimation = new TranslateAnimation(0, 0, 0, distance);
            createAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    openCreateHomeTask();
                }
            });
            createAnimation.setFillAfter(true);
            createAnimation.setDuration(300);
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Saves the first visible position so a cancelled create can scroll back to it. The list
        // then jumps to the top and slides down to make room.
        recyclerView.setTag(layoutManager.findFirstVisibleItemPosition());
        recyclerView.scrollToPosition(0);
        recyclerView.startAnimation(createAnimation);
    }

    protected void loadHomeTasks() {
        // A pending flag set by search skips this reload once; the consume call also clears it.
        if (AppPreferences.getInstance().consumeFromSearchChangeHome()) {
            return;
        }
        if (AppPreferences.getInstance().consumeTaskChanged()) {
            WidgetUpdater.sendUpdateBroadcast(getActivity());
            List<MainTask> list;
            // Reloads at least one page. For example, 12 items reload 30 tasks, and 45 items
            // reload 45, so rows already paged in are kept.
            int size = adapter.getItemCount();
            if (size < 30) {
                size = 30;
            }
            list = loadTasks(size);
            adapter.setTasks(list);
            // After a full reload, paging starts again from the new list end.
            adapter.setAllLoaded(false);
        } else {
            // With nothing changed, the rows are only redrawn from the adapter's current data.
            adapter.notifyDataSetChanged();
        }
    }

    private void translateList(int step) {
        // The offset is the dimension times the step; for example, step 2 with a 100-pixel
        // dimension gives 200 pixels. Step 1 is forced to 0, which puts the list back in place.
        float distance = getResources().getDimensionPixelOffset(R.dimen.create_edit_home_translate) * step;
        if (step == 1) distance = 0;
        ViewCompat.animate(recyclerView).translationY(distance).setDuration(300).start();
    }

    /**
     * Ignored if the adapter has not been built yet. A created task goes in at index 0; an edited
     * one replaces the row at the given position.
     */
    protected void addTask(MainTask newTask, boolean fromCreate, int position) {
        if (adapter == null) {
            return;
        }
        if (fromCreate) {
            adapter.insertTask(0, newTask);
        } else {
            adapter.updateTask(newTask, position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 362 behaves like a tap on the create action: it closes open rows, plays the click sound
        // and starts the create animation.
        if (requestCode == 362
                && resultCode == Activity.RESULT_OK) {
            onTapped();
            return;
        }

        if (requestCode == 368 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The voice screen returns a serialized RecordingResult, which addVoiceTask turns
                // into a task.
                RecordingResult result = (RecordingResult) data.getSerializableExtra("voice_add_task");
                addVoiceTask(result);
            }
            return;
        }

        if (requestCode == 3060 && Activity.RESULT_OK == resultCode) {
            return;
        }

        if (requestCode == 600 && resultCode == Activity.RESULT_OK
                && data != null && recyclerView != null) {
            // Clears the fill-after slide from showCreateAnimation, then resets any view
            // translation after a 300 ms delay.
            recyclerView.clearAnimation();
            ViewCompat.animate(recyclerView).translationY(0).setDuration(50).setStartDelay(300).start();
            MainTask task = JSON.parseObject(data.getStringExtra("shuidi.Extra.TASK"), MainTask.class);
            TaskRepository.getInstance().scheduleTaskAlarm(getActivity(), task);
            addTask(task, true, 0);
            recyclerView.scrollToPosition(0);
            // The saved scroll position is dropped because the list now shows the new task at the
            // top.
            recyclerView.setTag(null);
            showRightButton();
            return;
        }

        // A non-OK result from the create screen reverses the slide and returns to the position
        // saved in showCreateAnimation.
        if (requestCode == 600) {
            ViewCompat.animate(recyclerView).translationY(0).setDuration(50).setStartDelay(300).start();
            if (returnAnimation == null) {
                int distance = getResources().getDimensionPixelOffset(R.dimen.home_create_distance);
                returnAnimation = new TranslateAnimation(0, 0, distance, 0);
                returnAnimation.setFillAfter(true);
                returnAnimation.setDuration(300);
            }

            recyclerView.startAnimation(returnAnimation);
            Integer item = (Integer) recyclerView.getTag();
            if (item != null) {
                recyclerView.scrollToPosition(item);
                recyclerView.setTag(null);
            }

            return;
        }

        if (requestCode == 322 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The search screen returns the chosen task under "data"; it is opened in the
                // editor as if tapped in the list.
                MainTask task = JSON.parseObject(data.getStringExtra("data"), MainTask.class);
                editWithAnimation(task);
            }

            if (recyclerView != null) {
                recyclerView.resetSearchView();
            }
            return;
        }

        // Any other request code is the list position from editWithAnimation. The else branch runs
        // only on a non-OK result with the tag set, which then holds the slide distance.
        HomeIndexMainActivity main = (HomeIndexMainActivity) getActivity();
        main.hideEditorMode();
        if (resultCode == Activity.RESULT_OK || recyclerView.getTag() == null) {
            // An OK result with data replaces the task at the returned position and schedules its
            // alarm before the row is updated.
            if (resultCode == Activity.RESULT_OK && data != null) {
                MainTask task = JSON.parseObject(data.getStringExtra("shuidi.Extra.TASK"), MainTask.class);
                TaskRepository.getInstance().scheduleTaskAlarm(getActivity(), task);
                EvernoteSync.syncTask(task);
                addTask(task, false, requestCode);
            }

            if (recyclerView == null) {
                return;
            }
            recyclerView.clearAnimation();
            ViewCompat.animate(recyclerView)
                    .translationY(0).setDuration(50).setStartDelay(300).start();
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // The request code is the list position, so the edited row is scrolled to the top
            // edge, matching where the slide-up left it.
            manager.scrollToPositionWithOffset(requestCode, 0);
            recyclerView.setTag(null);
        } else {
            Integer distance = (Integer) recyclerView.getTag();
            // Reverses the slide from editWithAnimation by the saved distance.
            TranslateAnimation animation = new TranslateAnimation(0, 0, -distance, 0);
            animation.setFillAfter(true);
            animation.setDuration(300);

            recyclerView.startAnimation(animation);
            recyclerView.setTag(null);
        }
    }

    protected void onTapped() {
        if (swipeCallback != null) {
            swipeCallback.closeOpenLayout();
        }
        if (AppPreferences.getInstance().isClickVoiceShow()) {
            String voice = AppPreferences.getInstance().getOnClickVoice();
            SoundPlayer.getInstance().load(getActivity(), voice);
        }
        showCreateAnimation();
    }

    /**
     * Splits one integer into two counters. For example, 2050 shows 2 on the right (2050 / 1024)
     * and 2 on the left (2050 % 1024).
     */
    public void showCounterValues(int values) {
        if (rightText != null) {
            rightText.setText(String.valueOf(values / 1024));
        }
        if (leftText != null) {
            leftText.setText(String.valueOf(values % 1024));
        }
    }

    /**
     * Builds a task from a voice recording and takes one of three paths. No clock gives a simple
     * task with the default expire. A clock with no date, or "CURRENT_DAY", uses today at that
     * time. A date and clock together are parsed as one timestamp.
     */
    protected void addVoiceTask(RecordingResult referenceTask) {
        if (referenceTask == null) {
            return;
        }

        String taskContent = referenceTask.getContent();
        if (TextUtils.isEmpty(taskContent)) {
            return;
        }
        // The calendar-changed flag is set before parsing, so it stays set even if the time text
        // fails to parse.
        AppPreferences.getInstance().markCalendarChanged();
        String alarmTime = referenceTask.getClock();
        if (TextUtils.isEmpty(alarmTime)) {
            MainTask task = TaskRepository.getInstance().createSimpleTask(taskContent,
                    getDefaultExpire(), getSelectedTag());
            if (getActivity() != null
                    && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                CalendarSync.pushTaskToCalendar(getActivity(), task);
            }
            TaskRepository.getInstance().scheduleTaskAlarm(getActivity(), task);
            showCounterValues(UserSession.getInstance().getDrops());

            addTask(task, true, 0);
            recyclerView.scrollToPosition(0);
            showRightButton();
            return;
        }
        String expireDate = referenceTask.getDate();
        // No specific date: the clock time applies to the current day
        if (TextUtils.isEmpty(expireDate) || "CURRENT_DAY".equals(expireDate)) {
            try {
                // The clock must be "HH:mm:ss". For example, "08:30:15" sets today's hour to 8,
                // minute to 30 and second to 15. Fewer than three parts or non-numeric text
                // throws, and the catch below adds nothing.
                String[] parts = alarmTime.split(":");
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
                calendar.set(Calendar.SECOND, Integer.parseInt(parts[2]));
                // The expire is stored in whole epoch seconds, cast to int.
                long epochSecond = calendar.getTimeInMillis() / 1000;
                TaskRepository repository = TaskRepository.getInstance();
                MainTask task = repository.createRepeatingTask(taskContent, (int) epochSecond,
                        getSelectedTag(), referenceTask.getRepeat());
                if (getActivity() != null
                        && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                    CalendarSync.pushTaskToCalendar(getActivity(), task);
                }
                showCounterValues(UserSession.getInstance().getDrops());
                repository.scheduleTaskAlarm(getActivity(), task);

                addTask(task, true, 0);
                recyclerView.scrollToPosition(0);
                showRightButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // The date and clock are joined with a space to match the "yyyy-MM-dd HH:mm:ss" pattern
        // below.
        String target = expireDate + " " + alarmTime;
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        try {
            Date noticeDate = format.parse(target);
            long epochSecond = noticeDate.getTime() / 1000;
            TaskRepository repository = TaskRepository.getInstance();
            MainTask task = repository.createRepeatingTask(taskContent, (int) epochSecond,
                    getSelectedTag(), referenceTask.getRepeat());
            if (getActivity() != null
                    && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                CalendarSync.pushTaskToCalendar(getActivity(), task);
            }

            showCounterValues(UserSession.getInstance().getDrops());
            repository.scheduleTaskAlarm(getActivity(), task);

            addTask(task, true, 0);
            recyclerView.scrollToPosition(0);
            showRightButton();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the tips button until the user has opened the tips once. After that, a hidden button
     * is removed from the layout instead.
     */
    public void showRightButton() {
        ImageView rightButton = null;
        if (getView() != null) {
            rightButton = getView().findViewById(R.id.base_right);
        }
        if (AppPreferences.getInstance().isQuestionFirst()) {
            if (rightButton != null) {
                if (rightButton.getVisibility() != View.VISIBLE) {
                    hideRightButton();
                }
            }
            return;
        }

        if (rightButton != null) {
            // The click listener is attached only when the button becomes visible, so repeated
            // calls add no further listeners.
            if (rightButton.getVisibility() != View.VISIBLE) {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppPreferences.getInstance().markQuestionAsked();
                        // Removing the button before showing the tips means later lookups find
                        // nothing, so it never returns in this view.
                        hideRightButton();
                        showDialog(new HomeTipsDialogFragment());
                    }
                });
            }
        }
    }

    private void hideRightButton() {
        ImageView rightButton = null;
        if (getView() != null) {
            rightButton = getView().findViewById(R.id.base_right);
        }
        // Removes the button from its parent instead of hiding it, so it stays gone until the
        // layout is inflated again.
        if (rightButton != null && rightButton.getParent() != null) {
            ((ViewGroup) rightButton.getParent()).removeView(rightButton);
        }
    }

    public Vibrator getVibrator() {
        return vibrator;
    }
}
