/*
 * Shows tasks from HomeTaskAdapter as one uniform list: the count is just the number of items,
 * every row reports view type 1, and each bind goes straight to bindTask. bindTask pads the swipe
 * layout by 12 dp at top and bottom, sets the task background, and hands the task to the swipe
 * layout.
 */
package com.nortator.shuidilist.activity.setting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.kf5.sdk.im.keyboard.utils.EmoticonsKeyboardUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeTaskAdapter;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;
import skin.support.content.res.SkinCompatResources;

/**
 * Variant of HomeTaskAdapter that shows only task rows, with extra vertical padding.
 */

public class TaskListAdapter extends HomeTaskAdapter {
    public TaskListAdapter(Context context, TouchingSwipeStartLayout.SwipeStateListener<MainTask> listener) {
        super(context, listener);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public void onBindViewHolder(TaskHolder holder, int position) {
        bindTask(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Pages hold 30 tasks; the index of the next page to load.
     */
    public int getPageIndex() {
        // Integer division gives the next page: 65 tasks yield 2, and exactly 60 tasks also yield
        // 2.
        return getTaskCount() / 30;
    }

    @Override
    public void bindTask(TaskHolder holder, int position) {
        holder.swipeLayout.setPadding(0, EmoticonsKeyboardUtils.dip2px(context, 12), 0, EmoticonsKeyboardUtils.dip2px(context, 12));
        // The drawable is fetched through SkinCompatResources so it follows the active skin.
        holder.swipeLayout.setBackground(SkinCompatResources.getInstance().getDrawable(R.drawable.selector_home_task_background));
        MainTask task = getItem(position);
        holder.swipeLayout.setSwipeData(task);
    }
}
