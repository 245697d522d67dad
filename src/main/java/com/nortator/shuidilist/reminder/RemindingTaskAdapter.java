/*
 * Shows reminder tasks as rows, each with a title, a due time, a check view and a delay view.
 * onBindViewHolder fills each row from its MainTask and stores the task as the tag of both action
 * views. The one ItemChildClickListener passed to setOnItemChildClickListener handles clicks on
 * both views, and the clicked view carries its task. insertTask and replaceTask change the item
 * list in place and notify only the row they touch.
 */
package com.nortator.shuidilist.reminder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.adapter.BaseViewHolder;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;

import java.util.List;

/**
 * The rows of the reminder page: a check that completes the task and a button that delays it.
 */
public class RemindingTaskAdapter extends BaseRecyclerAdapter<MainTask, RemindingTaskAdapter.TaskHolder> {

    private ItemChildClickListener<MainTask> listener;

    public RemindingTaskAdapter(Context context) {
        super(context);
    }

    /**
     * The listener is attached during binding, so it must be set before rows are bound. Rows bound
     * earlier keep the old listener until they are bound again.
     */
    public void setOnItemChildClickListener(ItemChildClickListener<MainTask> listener) {
        this.listener = listener;
    }

    public List<MainTask> getTasks() {
        return getItems();
    }

    public void addTask(MainTask task) {
        addItem(task);
    }

    /**
     * index may run from 0 to the current size; the list throws outside that range.
     */
    public void insertTask(int index, MainTask task) {
        getItems().add(index, task);
        notifyItemInserted(index);
    }

    public void replaceTask(MainTask task, MainTask newTask) {
        // indexOf matches by equals. If task is not in the list it returns -1, and set then
        // throws.
        int index = getItems().indexOf(task);
        getItems().set(index, newTask);
        notifyItemChanged(index);
    }

    @Override
    public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskHolder(inflate(R.layout.adapter_reminding_task, parent, false));
    }

    @Override
    public void onBindViewHolder(TaskHolder holder, int position) {
        MainTask task = getItem(position);
        holder.titleView.setText(task.getTitle());
        // getExpire() is in seconds. Multiplying by 1000L makes the product a long, so 1700000000
        // becomes 1700000000000 ms without int overflow.
        holder.timeView.setText(TaskRepository.getInstance().formatDueDate(getContext(), task.getExpire() * 1000L));
        holder.checkView.setSelected(task.isFinished());
        holder.checkView.setTag(task);
        holder.delayView.setTag(task);
        // INVISIBLE rather than GONE keeps the delay view's space, so finished rows and open rows
        // line up.
        holder.delayView.setVisibility(task.isFinished() ? View.INVISIBLE : View.VISIBLE);
        holder.checkView.setOnClickListener(listener);
        holder.delayView.setOnClickListener(listener);
    }

    static class TaskHolder extends BaseViewHolder {

        TextView titleView, timeView;
        View checkView, delayView;

        TaskHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.adapter_title);
            timeView = itemView.findViewById(R.id.adapter_right);
            checkView = itemView.findViewById(R.id.adapter_image);
            delayView = itemView.findViewById(R.id.adapter_swipe_delay);
        }
    }
}
