/*
 * Shows removed tasks page by page in a swipeable list, lets each one be restored or erased for
 * good, and offers a menu action that erases all of them. setupLayoutManager loads the first page
 * and wires up the swipe handling; onLoadMore asks the repository for further pages until a short
 * page arrives. Each change goes to TaskRepository, then to a widget update broadcast, and then
 * the row or list is updated in the adapter. Recover and option-0 delete also mark tasks as
 * changed in AppPreferences.
 */
package com.nortator.shuidilist.activity.setting;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nortator.base.activity.RecyclerViewActivity;
import com.nortator.base.callback.IntListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeSwipeTouchListener;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.SingleOptionDialog;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.util.List;

/**
 * Swipe callbacks from the adapter arrive with plain Object items and are cast to MainTask. Only
 * swipe action, delete and modify lead to work; the rest reach empty handlers.
 */
public class ProfileRecycleActivity extends RecyclerViewActivity implements
        View.OnClickListener, TouchingSwipeStartLayout.SwipeStateListener {
    private TaskListAdapter adapter;
    private LinearLayout trashContainer;

    @Override
    public void onFinishClick(Object item) {
        onSwipeStart((MainTask) item);
    }

    @Override
    public void onSwipeAction(Object item, int option) {
        deleteTask((MainTask) item, option);
    }

    @Override
    public void onDelayClick(Object item) {
        ProfileRecycleActivity.this.onSwipeEnd((MainTask) item);
    }

    @Override
    public void onDeleteClick(Object item) {
        expungeSilently((MainTask) item);
    }

    @Override
    public void onTagClick(Object item) {
        onSwipeMiddle((MainTask) item);
    }

    @Override
    public void onDateClick(Object item) {
        onSwipeTop((MainTask) item);
    }

    @Override
    public void onModifyClick(Object item) {
        recoverTask((MainTask) item);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.setting_trash);
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_setting_recycle_bin, container, false);
        trashContainer = root.findViewById(R.id.base_linear);
        // The toolbar menu view becomes the clear-all button; its clicks go to onClick, which
        // reacts only to the base_menu id.
        menuView.setText(getResources().getString(R.string.setting_trash_clear));
        menuView.setVisibility(View.VISIBLE);
        menuView.setOnClickListener(this);
        // The base class's list view is inserted at index 0, so every view already in the inflated
        // layout, trashContainer included, is drawn above it in the FrameLayout.
        View layout = super.createContentView(inflater, root);
        root.addView(layout, 0);
        return root;
    }

    @Override
    public void setupLayoutManager(RecyclerView recyclerView) {
        super.setupLayoutManager(recyclerView);
        setupLoadMore(recyclerView);

        adapter = new TaskListAdapter(this, this);
        // The adapter starts with the first page; later pages come through onLoadMore using the
        // adapter's page index.
        adapter.setTasks(TaskRepository.getInstance().getFirstPageRemovedTasks());
        adapter.setModifyImage(R.drawable.ic_home_item_recovery);
        adapter.setShowBackground(false);
        // The swipe-end, tomorrow and done actions are switched off for trashed tasks.
        adapter.setSwipeEndEnable(false);
        adapter.setSwipeTomorrowEnable(false);
        adapter.setSwipeDoneVisible(false);
        recyclerView.setAdapter(adapter);
        HomeSwipeTouchListener touchListener = new HomeSwipeTouchListener(adapter);
        // One listener object serves both as the RecyclerView touch listener and as the
        // ItemTouchHelper callback, so both work against the same adapter; long press is turned
        // off.
        touchListener.setLongPressEnabled(false);
        recyclerView.addOnItemTouchListener(touchListener);
        new ItemTouchHelper(touchListener).attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean canLoadMore(int lastCompletePos) {
        // Loads more when the last fully visible position is one of the final two. With 30 rows,
        // position 28 gives 31 > 30 and loads, while position 27 gives 30 > 30 and does not. An
        // empty adapter never loads more.
        return adapter.getItemCount() > 0 && lastCompletePos + 3 > adapter.getItemCount();
    }

    @Override
    public void onLoadMore() {
        int pageIndex = adapter.getPageIndex();
        // Page index 0 is taken to mean nothing more to load, and loading ends at once.
        if (pageIndex == 0) {
            onLoadMoreFinished(true);
            return;
        }

        List<MainTask> tasks = TaskRepository.getInstance().getRemovedTasks(pageIndex);
        adapter.appendTasks(tasks);
        // a page holds 30 tasks; a shorter one is the last
        onLoadMoreFinished(tasks == null || tasks.size() < 30);
    }

    public void deleteTask(MainTask task, int option) {
        // Only option 0 erases; any other value leaves both the task and the list untouched.
        if (option == 0) {
            TaskRepository.getInstance().expungeTask(task);
            WidgetUpdater.sendUpdateBroadcast(this);
            AppPreferences.getInstance().markTaskChanged();
            adapter.removeTask(task);
        }
    }

    public void recoverTask(MainTask task) {
        TaskRepository.getInstance().restoreTask(task);
        // The restored task goes back into the calendar only when WRITE_CALENDAR is already
        // granted; without it that step is skipped and no permission is requested.
        if (AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
            CalendarSync.pushTaskToCalendar(this, task);
        }
        WidgetUpdater.sendUpdateBroadcast(this);
        AppPreferences.getInstance().markTaskChanged();

        showToast(R.string.setting_trash_recovery);
        adapter.removeTask(task);
    }

    public void expungeSilently(MainTask task) {
        // Same erase as deleteTask, but with no option check and without marking tasks changed in
        // AppPreferences.
        TaskRepository.getInstance().expungeTask(task);
        WidgetUpdater.sendUpdateBroadcast(this);
        adapter.removeTask(task);
    }

    /**
     * Left empty: finish, tag, date and delay swipes do nothing in the trash.
     */
    public void onSwipeTop(MainTask task) {
    }

    public void onSwipeMiddle(MainTask task) {
    }

    public void onSwipeEnd(MainTask task) {
    }

    public void onSwipeStart(MainTask task) {
    }

    @Override
    public void onEmptyChanged(boolean empty) {
        // Only ever shows the container, once the list is empty. A list with rows leaves it as it
        // was.
        if (empty && trashContainer.getVisibility() != View.VISIBLE) {
            trashContainer.setVisibility(View.VISIBLE);
        }
    }

    private void clearTrash() {
        // Queried from the database, not taken from the adapter, so removed tasks on pages not yet
        // loaded are erased too; tasks already expunged are left out.
        List<MainTask> allTasks = DbUtils.findAllWhere(MainTask.class,
                "Removed=? AND Expunged=?", new Boolean[]{true, false});
        TaskRepository.getInstance().expungeTasks(allTasks);
        WidgetUpdater.sendUpdateBroadcast(this);
        // Null empties the whole list in one step.
        adapter.setTasks(null);
    }

    @Override
    public void onClick(View v) {
        if (R.id.base_menu == v.getId()) {
            // clearTrash runs only from the dialog's dismiss callback, so nothing is erased unless
            // the user confirms.
            SingleOptionDialog dialog = new SingleOptionDialog();
            dialog.setTitleAndTip(getString(R.string.setting_trash_clear_ensure), getString(R.string.base_string_cancel));
            dialog.setDismissListener(new IntListener() {
                @Override
                public void onItemSelected(int position) {
                    // -20000: confirmed
                    if (-20000 == position) {
                        clearTrash();
                    }
                }
            });
            showDialog(dialog);
        }
    }
}
