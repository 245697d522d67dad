/*
 * Trash screen listing deleted tasks taken from TaskRepository, where tasks can be restored,
 * deleted for good, or all cleared. Touch events from SwipeTouchCallback and the adapter arrive on
 * the Object-typed listener methods, which cast to MainTask and pass on to the task-typed methods.
 * Each change goes to the repository first and then removes the row from the adapter, and recover
 * and direction-0 delete also mark app data as changed. Further pages come from the adapter's page
 * number, and base_linear is revealed once loading reports complete.
 */
package com.nortator.shuidilist.setting;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nortator.base.activity.RecyclerViewActivity;
import com.nortator.base.callback.OnPerformListener;
import com.nortator.base.preference.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.home.MainTask;
import com.nortator.shuidilist.home.SwipeTouchCallback;
import com.nortator.shuidilist.home.TaskAdapter;
import com.nortator.shuidilist.home.TaskRepository;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;

import java.util.List;

public class ProfileRecycleActivity extends RecyclerViewActivity
        implements TouchingSwipeStartLayout.SwipeStartListener {

    private TaskAdapter adapter;
    /**
     * Revealed when loading completes and never hidden again here.
     */
    private LinearLayout linearLayout;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.activity_setting_recycle_bin, parent, false);
        linearLayout = (LinearLayout) layout.findViewById(R.id.base_linear);
        // Inserting at index 0 places the list below the frame's other children, so base_linear
        // draws on top of it.
        layout.addView(super.onCreateContentView(inflater, layout), 0);
        return layout;
    }

    @Override
    public void onSetupRecyclerView(RecyclerView recycler) {
        super.onSetupRecyclerView(recycler);
        attachLoadMore(recycler);

        adapter = new TaskAdapter(this, this);
        // The initial rows come straight from the repository; later pages are appended by
        // onLoadMore.
        adapter.setTasks(TaskRepository.getInstance().getDeletedTasks());
        adapter.setActionIcon(R.drawable.ic_home_item_recovery);
        // Checking, dragging, editing and expanding are all turned off, leaving swipe and the
        // recover action.
        adapter.setCheckable(false);
        adapter.setDraggable(false);
        adapter.setEditable(false);
        adapter.setExpandable(false);
        recycler.setAdapter(adapter);

        // The same callback serves as a touch listener and as the ItemTouchHelper callback; with
        // drag off, only swipes reach the list.
        final SwipeTouchCallback swipe = new SwipeTouchCallback(adapter);
        swipe.setDragEnabled(false);
        recycler.addOnItemTouchListener(swipe);
        new ItemTouchHelper(swipe).attachToRecyclerView(recycler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item from menu_recycle_bin opens a confirm dialog instead of clearing at once.
        if (R.id.base_menu_item == item.getItemId()) {
            final ClearTrashDialog dialog = new ClearTrashDialog();
            dialog.setButtonText(getString(R.string.setting_trash_clear_ensure),
                     getString(R.string.base_string_cancel));
            dialog.setOnPerformListener(new OnPerformListener() {
                @Override
                public void onPerform(int code) {
                    // -20000 is reported when the clearing is confirmed
                    if (-20000 == code) clearTrash();
                }
            });
            showFragmentDialog(dialog);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recycle_bin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean shouldLoadMore(int lastVisibleItem) {
        final int totalItemCount = adapter.getItemCount();
        // Same threshold as elsewhere: with 30 rows, positions 28 and 29 trigger loading.
        return totalItemCount > 0 && lastVisibleItem + 3 > totalItemCount;
    }

    @Override
    public void onLoadMore() {
        int page = adapter.getPage();
        // Still on page 0 the first page holds everything: flagged complete, nothing more to load.
        if (page == 0) {
            setLoadingComplete(true);
            return;
        }

        // Rows from the requested page are appended after the current ones.
        List<MainTask> lists = TaskRepository.getInstance().loadDeletedTasks(page);
        adapter.addTasks(lists);
        // fewer than 30 results means there is nothing more to load
        setLoadingComplete(lists == null || lists.size() < 30);
    }

    @Override
    public void onLoadingComplete(boolean complete) {
        // Only a completed load reveals base_linear, and the visibility check avoids setting it
        // again.
        if (complete && linearLayout.getVisibility() != View.VISIBLE) {
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves, dismissals, selections and left/right swipes are accepted but do nothing on this
     * screen.
     */
    public void onTaskMoved(MainTask task) {
    }

    public void onTaskDismissed(MainTask task) {
    }

    public void onTaskSelected(MainTask task) {
    }

    public void deleteTask(MainTask task, int direction) {
        // Only direction 0 deletes; a swipe in any other direction leaves the task in place.
        if (direction != 0) return;

        // The change is flagged before the repository delete, so the flag is set even if the
        // delete fails.
        AppPreferences.getInstance().markDataChanged();
        TaskRepository.getInstance().deleteTask(task);
        adapter.removeTask(task);
    }

    /**
     * Restores the task out of the trash, confirms with a toast, and drops its row here.
     */
    public void recoverTask(MainTask task) {
        AppPreferences.getInstance().markDataChanged();
        TaskRepository.getInstance().recoverTask(task);
        showToast(R.string.setting_trash_recovery);
        adapter.removeTask(task);
    }

    /**
     * Undo deletes the task in the repository and removes its row, like a direction-0 swipe but
     * without marking data changed.
     */
    public void undoDeleteTask(MainTask task) {
        TaskRepository.getInstance().deleteTask(task);
        adapter.removeTask(task);
    }

    public void onTaskSwipedLeft(MainTask task) {
    }

    public void onTaskSwipedRight(MainTask task) {
    }

    /**
     * Only the tasks the adapter currently holds are deleted, so deleted tasks on pages not yet
     * loaded are not part of this call.
     */
    private void clearTrash() {
        TaskRepository.getInstance().deleteTasks(adapter.getTasks());
        adapter.setTasks(null);
    }

    /**
     * Each Object-typed callback casts to MainTask, so any other object throws ClassCastException.
     */
    @Override
    public void onSwipedRight(Object obj) {
        onTaskSwipedRight((MainTask) obj);
    }

    @Override
    public void onSwipedLeft(Object obj) {
        onTaskSwipedLeft((MainTask) obj);
    }

    @Override
    public void onItemSwiped(Object obj, int direction) {
        deleteTask((MainTask) obj, direction);
    }

    @Override
    public void onItemUndo(Object obj) {
        undoDeleteTask((MainTask) obj);
    }

    @Override
    public void onItemDismissed(Object obj) {
        onTaskDismissed((MainTask) obj);
    }

    @Override
    public void onItemSelected(Object obj) {
        onTaskSelected((MainTask) obj);
    }

    @Override
    public void onItemRecover(Object obj) {
        recoverTask((MainTask) obj);
    }

    @Override
    public void onItemMoved(Object obj) {
        onTaskMoved((MainTask) obj);
    }
}
