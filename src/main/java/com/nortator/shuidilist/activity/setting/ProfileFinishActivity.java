/*
 * Shows the box of finished tasks as a paged list from TaskRepository, where row swipe and tap
 * callbacks reopen, delete or edit a task. Each removal takes the task out of the adapter,
 * refreshes the home widget and shows emptyContainer once the adapter is empty. Editing opens
 * CreateMainTaskActivity for a result, using the task's list index as the request code, and a
 * fading overlay covers the list until the result returns. A toolbar menu opens a popup that,
 * after confirmation, clears finished non-repeating tasks older than a cutoff or all of them by
 * marking the rows Removed and resetting the list.
 */
package com.nortator.shuidilist.activity.setting;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.kf5.sdk.im.keyboard.utils.EmoticonsKeyboardUtils;
import com.nortator.base.activity.RecyclerViewActivity;
import com.nortator.base.callback.AnimationEndListener;
import com.nortator.base.callback.IntListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.evernote.EvernoteSync;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.activity.home.HomeSwipeTouchListener;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.SingleOptionDialog;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;
import com.nortator.shuidilist.widget.WidgetUpdater;
import skin.support.content.res.SkinCompatResources;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 完成箱
 */
public class ProfileFinishActivity extends RecyclerViewActivity
        implements View.OnClickListener, TouchingSwipeStartLayout.SwipeStateListener {

    /**
     * The popup is created on first use and reused after that, but its content view is inflated
     * again on every show.
     */
    private PopupWindow clearMenuPopup;
    private TaskListAdapter adapter;
    private LinearLayout emptyContainer;
    /**
     * Overlay that fades in while a task is being edited and fades out when the edit screen
     * returns.
     */
    private View overlayView;
    /**
     * Both animations are created lazily and reused, each lasting 300 ms.
     */
    private AlphaAnimation fadeInAnimation, fadeOutAnimation;

    @Override
    public void onFinishClick(Object relatedObject) {
        // Tapping the finish control on a finished task reopens it, which moves it out of this
        // list.
        reopenTask((MainTask) relatedObject);
    }

    @Override
    public void onSwipeAction(Object relatedObject, int progress) {
        // progress comes from the swipe layout, and handleTaskAction acts only on 0 and 1.
        handleTaskAction((MainTask) relatedObject, progress);
    }

    @Override
    public void onEmptyChanged(boolean settledToOpen) {
    }

    @Override
    public void onDelayClick(Object relatedObject) {
        onTaskDeleteHook((MainTask) relatedObject);
    }

    @Override
    public void onDeleteClick(Object relatedObject) {
        deleteTask((MainTask) relatedObject);
    }

    @Override
    public void onTagClick(Object relatedObject) {
        onTaskEditHook((MainTask) relatedObject);
    }

    @Override
    public void onDateClick(Object relatedObject) {
        onTaskFinishedHook((MainTask) relatedObject);
    }

    @Override
    public void onModifyClick(Object relatedObject) {
        editTask((MainTask) relatedObject);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.setting_finish);

        // menuView and toolbar come from the base activity, and here the menu button is turned
        // into the "clear" entry.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_setting_finish_box, container, false);
        emptyContainer = root.findViewById(R.id.base_linear);
        overlayView = root.findViewById(R.id.base_empty);

        menuView.setText(getResources().getString(R.string.setting_trash_clear));
        menuView.setVisibility(View.VISIBLE);
        menuView.setOnClickListener(this);

        // The base class builds the RecyclerView, which is inserted at index 0 so the empty
        // container and overlay inside the FrameLayout are drawn above it.
        View recycler = super.createContentView(inflater, root);
        root.addView(recycler, 0);

        return root;
    }

    @Override
    public void setupLayoutManager(RecyclerView recyclerView) {
        super.setupLayoutManager(recyclerView);
        // Load-more must be set up before the adapter is attached so that scrolling can request
        // later pages.
        setupLoadMore(recyclerView);

        adapter = new TaskListAdapter(this, this);
        // Only the first page is loaded here, and later pages are appended by onLoadMore.
        adapter.setTasks(TaskRepository.getInstance().getFirstPageFinishedTasks());
        adapter.setSwipeEndEnable(false);
        adapter.setShowBackground(false);

        recyclerView.setAdapter(adapter);

        // One listener serves as the item touch listener and as the ItemTouchHelper callback; long
        // press is turned off because reordering is not used in this list.
        HomeSwipeTouchListener listener = new HomeSwipeTouchListener(adapter);
        listener.setLongPressEnabled(false);
        recyclerView.addOnItemTouchListener(listener);
        ItemTouchHelper touchHelper = new ItemTouchHelper(listener);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onContentAttached(View parent) {
        super.onContentAttached(parent);
        // The empty state is checked after attachment because the adapter is filled in
        // setupLayoutManager.
        if (adapter.getItemCount() == 0) {
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean canLoadMore(int nextItemPosition) {
        // More is requested when the next position is within three of the end; for example, with
        // 30 items, position 28 gives 31 > 30 and triggers a load, while an empty adapter never
        // loads.
        return adapter.getItemCount() > 0 && nextItemPosition + 3 > adapter.getItemCount();
    }

    @Override
    public void onLoadMore() {
        // The next page starts at an offset equal to the number of tasks already held.
        int currentPosition = adapter.getTaskCount();
        if (currentPosition == 0) {
            onLoadMoreFinished(true);
        }
        List<MainTask> nextPage = TaskRepository.getInstance().getFinishedPositionTasks(currentPosition);
        adapter.appendTasks(nextPage);
        // Pages hold up to 30 tasks, so a null or shorter page means everything is loaded; for
        // example, 30 held plus 12 returned ends paging.
        onLoadMoreFinished(nextPage == null || nextPage.size() < 30);
    }

    /**
     * 不同滑动方向的操作
     */
    public void handleTaskAction(MainTask task, int swipe) {
        // A swipe of 1 reopens the task and 0 removes it; any other value does nothing.
        if (1 == swipe) {
            reopenTask(task);
        } else if (swipe == 0) {
            // Removal goes to the repository first, and then the widget and change marker are
            // refreshed so other screens see the new data before the row disappears.
            TaskRepository.getInstance().removeTask(task);
            WidgetUpdater.sendUpdateBroadcast(this);
            AppPreferences.getInstance().markTaskChanged();
            adapter.removeTask(task);
            if (adapter.getItemCount() == 0) {
                emptyContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void editTask(MainTask task) {
        if (fadeInAnimation == null) {
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(300);
        }
        // The overlay covers the list while the editor is open and is hidden again in
        // onActivityResult.
        overlayView.setVisibility(View.VISIBLE);
        overlayView.startAnimation(fadeInAnimation);
        // The task's index in the adapter becomes the request code, so onActivityResult knows
        // which row to replace.
        int position = adapter.getTasks().indexOf(task);
        Intent intent = new Intent(this, CreateMainTaskActivity.class);
        intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(task));
        intent.putExtra("shuidi.Extra.POSITION", 45);
        startActivityForResult(intent, position);
    }

    /**
     * Same removal as a swipe of 0, except markTaskChanged is not called.
     */
    public void deleteTask(MainTask task) {
        TaskRepository.getInstance().removeTask(task);
        WidgetUpdater.sendUpdateBroadcast(this);
        adapter.removeTask(task);
        if (adapter.getItemCount() == 0) {
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reopens the task, which takes it out of the finished list. It is also pushed to the system
     * calendar when calendar permission is granted.
     */
    public void reopenTask(MainTask task) {
        // The repository is updated before the calendar push, so the calendar receives the task in
        // its reopened state.
        TaskRepository.getInstance().reopenTask(task);

        /* 如果日程权限存在，同步到系统日程*/
        if (AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
            CalendarSync.pushTaskToCalendar(this, task);
        }
        WidgetUpdater.sendUpdateBroadcast(this);
        AppPreferences.getInstance().markTaskChanged();
        adapter.removeTask(task);
        if (adapter.getItemCount() == 0) {
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMoreFinished(boolean isAllTasksLoaded) {
        super.onLoadMoreFinished(isAllTasksLoaded);
        // Once all pages are loaded the container is made visible, whatever the item count.
        if (isAllTasksLoaded && emptyContainer.getVisibility() != View.VISIBLE) {
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showClearMenu() {
        if (clearMenuPopup == null) {
            clearMenuPopup = new PopupWindow(this);
        }
        // The popup is reconfigured on every show, so the size, listeners and background always
        // match the current skin.
        clearMenuPopup.setAnimationStyle(R.anim.activity_alpha_in);

        clearMenuPopup.setWidth(EmoticonsKeyboardUtils.dip2px(this, 150));
        clearMenuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View container = LayoutInflater.from(this)
                .inflate(R.layout.item_popup_finishbox, null);
        clearMenuPopup.setContentView(container);

        container.findViewById(R.id.finish_year).setOnClickListener(this);
        container.findViewById(R.id.finish_month).setOnClickListener(this);
        container.findViewById(R.id.finish_week).setOnClickListener(this);
        container.findViewById(R.id.finish_all).setOnClickListener(this);

        clearMenuPopup.setOutsideTouchable(true);
        // On API 21 and above the popup uses elevation; below that the whole window is dimmed to
        // 0.7 alpha and set back to 1 when the popup closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clearMenuPopup.setElevation(15);
        } else {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 0.7f;
            getWindow().setAttributes(params);
            clearMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                }
            });
        }
        // The background colour is read through the skin library so the popup follows the active
        // theme.
        clearMenuPopup.setBackgroundDrawable(
                new ColorDrawable(SkinCompatResources.getInstance().getColor(R.color.widget_background)));

        // An x offset of the full screen width places the popup as far right under the toolbar as
        // the window allows.
        clearMenuPopup.showAsDropDown(toolbar,
                getResources().getDisplayMetrics().widthPixels, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This runs for any result, including cancel, so the overlay always fades out and is set
        // to GONE when the animation ends.
        if (fadeOutAnimation == null) {
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    overlayView.setVisibility(View.GONE);
                }
            });
            fadeOutAnimation.setDuration(300);
        }
        overlayView.startAnimation(fadeOutAnimation);

        // Only a confirmed edit with data is applied: the returned JSON is parsed, handed to
        // EvernoteSync, and written into the row given by the request code.
        if (resultCode == RESULT_OK && data != null) {
            String taskJson = data.getStringExtra("shuidi.Extra.TASK");
            MainTask task = JSON.parseObject(taskJson, MainTask.class);
            EvernoteSync.syncTask(task);
            adapter.updateTask(task, requestCode);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click closes an open popup first; the menu button then shows it again.
        if (clearMenuPopup != null) {
            clearMenuPopup.dismiss();
        }
        if (v.getId() == R.id.base_menu) {
            showClearMenu();
            return;
        }

        if (v.getId() == R.id.finish_year) {
            SingleOptionDialog dialog = new SingleOptionDialog();
            dialog.setTitleAndTip(getString(R.string.setting_trash_clear_ensure),
                    getString(R.string.base_string_cancel));
            dialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int listIndex) {
                    // Clearing runs only when the dialog reports this one index, and any other
                    // index leaves the tasks untouched.
                    if (-20000 == listIndex) {
                        Calendar c = Calendar.getInstance(Locale.getDefault());
                        // The cutoff is six months before now; for example, a tap in August gives
                        // a cutoff in February, converted from milliseconds to seconds before
                        // comparing with Expire.
                        c.add(Calendar.MONTH, -6);
                        clearExpiredTasks((int) (c.getTimeInMillis() / 1000));
                    }
                }
            });
            showDialog(dialog);
        } else if (v.getId() == R.id.finish_month) {
            SingleOptionDialog dialog = new SingleOptionDialog();
            dialog.setTitleAndTip(getString(R.string.setting_trash_clear_ensure),
                    getString(R.string.base_string_cancel));
            dialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int listIndex) {
                    if (-20000 == listIndex) {
                        Calendar c = Calendar.getInstance(Locale.getDefault());
                        c.add(Calendar.MONTH, -1);
                        clearExpiredTasks((int) (c.getTimeInMillis() / 1000));
                    }
                }
            });
            showDialog(dialog);
        } else if (v.getId() == R.id.finish_week) {
            SingleOptionDialog dialog = new SingleOptionDialog();
            dialog.setTitleAndTip(getString(R.string.setting_trash_clear_ensure),
                    getString(R.string.base_string_cancel));
            dialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int listIndex) {
                    if (-20000 == listIndex) {
                        Calendar c = Calendar.getInstance(Locale.getDefault());
                        // Subtracting 7 from DAY_OF_WEEK moves the calendar back seven days, so
                        // the cutoff is one week ago.
                        c.add(Calendar.DAY_OF_WEEK, -7);
                        clearExpiredTasks((int) (c.getTimeInMillis() / 1000));
                    }
                }
            });
            showDialog(dialog);
        } else if (v.getId() == R.id.finish_all) {
            SingleOptionDialog dialog = new SingleOptionDialog();
            dialog.setTitleAndTip(getString(R.string.setting_trash_clear_ensure),
                    getString(R.string.base_string_cancel));
            dialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int listIndex) {
                    if (-20000 == listIndex) {
                        clearAllFinishedTasks();
                    }
                }
            });
            showDialog(dialog);
        }
    }

    /**
     * Tasks are soft-deleted by setting Removed, limited to rows that are finished, not expunged,
     * not already removed, not repeating and with Expire (in seconds) before the cutoff;
     * afterwards the whole unpaged finished list is reloaded into the adapter.
     */
    private void clearExpiredTasks(int expire) {
        String where = "Expunged=? AND Removed=? AND Finished=? AND RepeatType is NULL AND Expire<?";
        List<MainTask> tasks = DbUtils.findAllWhere(MainTask.class, where,
                new Object[]{false, false, true, expire});
        for (MainTask task : tasks) {
            task.setRemoved(true);
        }
        DbUtils.saveAll(tasks);

        adapter.setTasks(loadFinishedTasks());
    }

    private void clearAllFinishedTasks() {
        // Uses the same filter as clearExpiredTasks without the Expire bound, so every finished
        // non-repeating task is marked Removed.
        String where = "Expunged=? AND Removed=? AND Finished=? AND RepeatType is NULL";
        List<MainTask> tasks = DbUtils.findAllWhere(MainTask.class, where, new Boolean[]{false, false, true});
        for (MainTask task : tasks) {
            task.setRemoved(true);
        }
        DbUtils.saveAll(tasks);

        adapter.setTasks(null);
    }

    /**
     * Returns every matching finished task at once rather than one page.
     */
    public List<MainTask> loadFinishedTasks() {
        String where = "Expunged=? AND Removed=? AND Finished=? AND RepeatType is NULL";
        return DbUtils.findAllWhere(MainTask.class, where, new Boolean[]{false, false, true});
    }

    @Override
    public void onBackPressed() {
        // An open popup takes the back press, so the screen closes only on a second press.
        if (clearMenuPopup != null && clearMenuPopup.isShowing()) {
            clearMenuPopup.dismiss();
            return;
        }
        super.onBackPressed();
    }

    public void onTaskFinishedHook(MainTask task) {
    }

    public void onTaskEditHook(MainTask task) {
    }

    public void onTaskDeleteHook(MainTask task) {
    }
}
