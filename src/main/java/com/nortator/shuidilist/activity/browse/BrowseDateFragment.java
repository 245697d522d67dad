/*
 * Shows the tasks of one calendar day, given as a seconds timestamp in the fragment arguments, on
 * top of BrowseBaseFragment. onCreate rounds that timestamp down to local midnight and stores it
 * in dayStartTime. That value then drives the page query, the title, the default expiry of new
 * tasks, deleting the whole day and the scroll listener's paging. For unfinished repeating tasks,
 * finishing, deleting and other actions are refused while the stored row with the same Uuid
 * expires earlier than the instance shown. A created task that falls outside the day only brings a
 * toast, and an edited one is removed from the list after a short delay.
 */
package com.nortator.shuidilist.activity.browse;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.callback.IntListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.activity.home.HomeTaskAdapter;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.CustomOptionDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 功能说明：按日索引的数据浏览
 */
public class BrowseDateFragment extends BrowseBaseFragment {

    /**
     * Seconds since the epoch at local midnight of the browsed day; it is 0 until onCreate runs.
     */
    private int dayStartTime = 0;

    @Override
    public void onFinishClick(MainTask task) {
        toggleFinished(task);
    }

    @Override
    public void onDeleteClick(MainTask task) {
        deleteTask(task);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to 0 when the extra is missing, which gives midnight of the epoch day in the
        // local zone.
        int expireTime = getArguments().getInt("shuidi.Extra.DATE", 0);
        Calendar today = Calendar.getInstance(Locale.getDefault());
        // Multiplying by 1000L works in long arithmetic, so a large seconds value does not
        // overflow int. Milliseconds are already zero because the input is whole seconds, so only
        // second, minute and hour are cleared. For example, 14:30:15 local becomes 00:00:00 of the
        // same local day.
        today.setTimeInMillis(expireTime * 1000L);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        dayStartTime = (int) (today.getTimeInMillis() / 1000L);
    }

    @Override
    public @NonNull View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the parent builds the view.
        disableSyncViews();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = view.findViewById(R.id.base_title);
        titleView.setText(formatDateTitle());

        getAdapter().setMoveMode(2);
    }

    @Override
    protected List<MainTask> loadTasks(int offset) {
        // Queries by the day start and the offset the parent passes; more rows while scrolling
        // come from DateScrollListener.
        return TaskRepository.getInstance().getTasksForDate(dayStartTime, offset);
    }

    @Override
    protected void startEditTask(int position, String text) {
        // The list position becomes the request code, so the result comes back tagged with the
        // edited row's position.
        Intent intent=new Intent(getActivity(), CreateMainTaskActivity.class);
        intent.putExtra("shuidi.Extra.POSITION", 45);
        intent.putExtra("shuidi.Extra.TASK", text);
        startActivityForResult(intent, position);
    }

    @Override
    protected void startCreateActivity() {
        // Request code 600 identifies a new task, and its date extra is the default expiry, 8 h
        // after the day start.
        Intent intent=new Intent(getActivity(), CreateMainTaskActivity.class);
        intent.putExtra("shuidi.Extra.DATE", getDefaultExpire());
        intent.putExtra("shuidi.Extra.POSITION", 45);
        intent.putExtra("new_task_create_from", "browse");
        startActivityForResult(intent, 600);
    }

    @Override
    protected int getDefaultExpire() {
        // The day start plus 28,800 s (8 h), e.g. 86,400 becomes 115,200.
        // It is also sent as the date extra for new tasks.
        return dayStartTime + 28800;
    }

    @Override
    public void showOptionsDialog(CustomOptionDialog dialog) {
        // Only share and delete are offered, and this fragment is the listener; onItemSelected
        // compares the chosen value against these same string ids.
        List<Integer> items = new ArrayList<>();
        items.add(R.string.browse_list_share);
        items.add(R.string.browse_list_delete);

        dialog.setItems(items);
        dialog.setListener(this);
        super.showOptionsDialog(dialog);
    }

    @Override
    public void onItemSelected(int which) {
        if (R.string.browse_list_delete == which) {
            showDeleteListDialog(new IntListener() {
                @Override
                public void onItemSelected(int value) {
                    // Only -20000 from the confirmation dialog deletes: every task of this day is
                    // removed, the task flag is set and the screen closes.
                    if (-20000 == value) {
                        TaskRepository.getInstance().removeTasksOfDay(getActivity(), dayStartTime);
                        AppPreferences.getInstance().markTaskChanged();
                        showToast(R.string.delete_list_success);
                        getActivity().finish();
                    }
                }
            });
        } else if (R.string.browse_list_share == which) {
            pickShareTarget(formatDateTitle());
        }
    }

    // 重复日程：数据库中的实例早于当前实例时禁止操作
    @Override
    public void handleTaskAction(MainTask one, int action) {
        // Example: the stored row for this Uuid expires at 100 and the shown instance at 200, so
        // 100 < 200 and the action is refused. If the two are equal, the stored one is later, or
        // no row exists, the parent runs. Finished or non-repeating tasks skip the lookup.
        if (!TextUtils.isEmpty(one.getRepeatType()) && !one.isFinished()) {
            MainTask executionTask = DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{one.getUuid()});
            if (executionTask != null && executionTask.getExpire() < one.getExpire()) {
                showToast(R.string.calendar_forbiden_finish);
                return;
            }
        }
        super.handleTaskAction(one, action);
    }

    @Override
    public void browseByTag(MainTask one) {
        // Closes this day view after the parent has handled browsing by tag.
        super.browseByTag(one);
        getActivity().finish();
    }

    @Override
    public void deleteTask(MainTask one) {
        // Same guard as handleTaskAction, applied before deleting.
        if (!TextUtils.isEmpty(one.getRepeatType()) && !one.isFinished()) {
            MainTask executionTask = DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{one.getUuid()});
            if (executionTask != null && executionTask.getExpire() < one.getExpire()) {
                showToast(R.string.calendar_forbiden_finish);
                return;
            }
        }
        super.deleteTask(one);
    }

    @Override
    public void toggleFinished(MainTask one) {
        // Same guard again; when it refuses, the parent's override never runs, so neither change
        // flag is set.
        if (!TextUtils.isEmpty(one.getRepeatType()) && !one.isFinished()) {
            MainTask executionTask = DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{one.getUuid()});
            if (executionTask != null && executionTask.getExpire() < one.getExpire()) {
                showToast(R.string.calendar_forbiden_finish);
                return;
            }
        }
        super.toggleFinished(one);
    }

    @Override
    public RecyclerView.OnScrollListener createScrollListener(LinearLayoutManager manager) {
        return new DateScrollListener(manager, getAdapter(), dayStartTime);
    }

    @Override
    public void browseByExpire(MainTask one) {
    }

    private String formatDateTitle() {
        // Days in the current year use the browse_date_same_year pattern and all others use
        // browse_date_different_year; both are resource strings formatted with SimpleDateFormat in
        // the default locale.
        Calendar now = Calendar.getInstance(Locale.getDefault());

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dayStartTime * 1000L);

        if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
            String pattern = getString(R.string.browse_date_same_year);
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(date.getTimeInMillis()));
        }

        String pattern = getString(R.string.browse_date_different_year);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(date.getTimeInMillis()));
    }

    @Override
    protected void insertTask(final MainTask task, boolean created, int position) {
        // Both ends are inclusive, so an expiry at exactly the next midnight (start + 86,400)
        // still counts as this day. A created task outside the day only gets a toast.
        if (created && (task.getExpire() < dayStartTime || task.getExpire() > dayStartTime + 86400)) {
            showToast(R.string.browse_date_create_other);
        } else if (!created && (task.getExpire() < dayStartTime || task.getExpire() > dayStartTime + 86400)) {
            // 不属于当天的日程：延迟移除并提示
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getAdapter().removeTask(task);
                }
            }, 500);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.browse_date_update_other);
                }
            }, 800);
        } else {
            // Tasks that fall inside the day go through the parent's normal insertion.
            super.insertTask(task, created, position);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a granted write permission goes back to the share picker; a refusal ends here.
        if (requestCode == 10 && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pickShareTarget(formatDateTitle());
        }
    }

    /**
     * Loads more of the day when scrolling stops near the end. Unfinished pages are inserted
     * before the first finished row, and finished tasks are appended after them unless finished
     * tasks are hidden.
     */
    private static class DateScrollListener extends RecyclerView.OnScrollListener {

        private HomeTaskAdapter adapter;

        private LinearLayoutManager layoutManager;

        private int dayStartTime;

        DateScrollListener(LinearLayoutManager layoutManager, HomeTaskAdapter adapter, int dayStartTime) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
            this.dayStartTime = dayStartTime;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Nothing is loaded while the list is still moving or once everything is marked
            // loaded.
            if (newState != RecyclerView.SCROLL_STATE_IDLE || adapter.isAllLoaded()) {
                return;
            }
            // 判断界面是否可以加载更多
            if (layoutManager.findLastVisibleItemPosition() < adapter.getItemCount() - 2) {
                // Reached when one of the last two rows is not yet visible; for example, with 20
                // items the last visible position must be at least 18 for loading to go on.
                return;
            }
            List<MainTask> taskList;
            TaskRepository repository = TaskRepository.getInstance();
            // 确定插入位置
            int insertPosition = adapter.findFirstFinishedIndex();
            // The row just above the first finished one supplies the paging cursor through its tag
            // time position. If insertPosition is 0 or below there is no such row, so
            // repository.nextPosition() is used instead.
            MainTask referenceTask = insertPosition > 0 ? adapter.getItems().get(insertPosition - 1) : null;
            if (referenceTask != null) {
                taskList = repository.getPagedDayTasks(referenceTask.getTagTimePosition(), dayStartTime);
            } else {
                taskList = repository.getPagedDayTasks(repository.nextPosition(), dayStartTime);
            }
            if (taskList != null) {
                // A page of exactly 30 is taken as full, so the method stops and waits for the
                // next idle scroll; fewer than 30 falls through to the finished tasks.
                adapter.insertTasks(insertPosition, taskList);
                // 存在分页数据，直接中断返回
                if (taskList.size() == 30) {
                    return;
                }
            }
            // With finished tasks hidden, the list ends after the unfinished ones.
            boolean isValid = UserSession.getInstance().isFinishedHidden();
            if (isValid) {
                adapter.setAllLoaded(true);
                return;
            }
            // Finished tasks continue from the adapter's last tag time position.
            taskList = TaskRepository.getInstance().getFinishedDayTasks(adapter.getLastTagTimePosition(), dayStartTime);
            if (taskList != null) {
                adapter.appendTasks(taskList);
                // Example: 30 finished tasks leave loading open for another scroll, while 12 mark
                // the list complete; a null result also marks it complete.
                adapter.setAllLoaded(!(taskList.size() >= 30));
            } else {
                adapter.setAllLoaded(true);
            }
        }
    }
}
