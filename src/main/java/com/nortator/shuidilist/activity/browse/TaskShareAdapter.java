/*
 * Binds tasks into share rows for ShareDialog's list. Each row shows the title, plus the tag when
 * it is non-empty and a due date with an icon when expire is positive. onCreateViewHolder and
 * onBindViewHolder pass the work to inflateItemView and bindItem, casting to ShareViewHolder.
 * Every row is therefore a ShareViewHolder, and every item must be a MainTask.
 */
package com.nortator.shuidilist.activity.browse;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;

class TaskShareAdapter extends BaseRecyclerAdapter {

    /**
     * Holds one row's four views, looked up once when the holder is created rather than on every
     * bind.
     */
    static class ShareViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView tagText;
        private TextView expireText;
        private ImageView expireIcon;

        ShareViewHolder(View itemRootView) {
            super(itemRootView);

            titleText = itemRootView.findViewById(R.id.umeng_share_title);
            tagText = itemRootView.findViewById(R.id.umeng_share_tip);
            expireText = itemRootView.findViewById(R.id.umeng_share_text);
            expireIcon = itemRootView.findViewById(R.id.umeng_share_image);
        }
    }

    TaskShareAdapter(Context context) {
        super(context);
    }

    public ShareViewHolder inflateItemView(ViewGroup parent, int viewType) {
        return new ShareViewHolder(inflateView(R.layout.adapter_share_task_item, parent, false));
    }

    public void bindItem(ShareViewHolder holder, int position) {
        // The cast requires the adapter's data to be a list of MainTask, as ShareDialog sets it.
        MainTask itemData = (MainTask) getItem(position);

        holder.titleText.setText(itemData.getTitle());

        // TextUtils.isEmpty covers both null and "". When the tag is shown, it appears as stored,
        // including its "#".
        if(!TextUtils.isEmpty(itemData.getTagName())) {
            holder.tagText.setVisibility(View.VISIBLE);
            holder.tagText.setText(itemData.getTagName());
        } else {
            holder.tagText.setVisibility(View.GONE);
        }

        // expire is in seconds and is multiplied by 1000L into milliseconds. The long literal
        // makes the product a long, so a value like 1,700,000,000 seconds does not overflow int.
        if(itemData.getExpire() > 0) {
            holder.expireIcon.setVisibility(View.VISIBLE);
            // A calendar unit of 0 selects the once drawable, and any other value selects the
            // circle drawable.
            holder.expireIcon.setImageResource(itemData.getCalendarUnit() == 0?
                    R.drawable.selector_share_create_task_once:
                    R.drawable.selector_share_create_task_circle);
            holder.expireText.setVisibility(View.VISIBLE);
            holder.expireText.setText(TaskRepository.getInstance().formatDueDate(
                    this.getContext(),
                    itemData.getExpire() * 1000L));
        } else {
            // Both views are hidden explicitly because RecyclerView reuses holders. Otherwise a
            // recycled row would keep the previous task's date.
            holder.expireIcon.setVisibility(View.GONE);
            holder.expireText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ShareViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

}
