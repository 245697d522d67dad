/*
 * Shows search results as a mixed list of MainTag and MainTask rows and highlights the activity's
 * keyword in each title. getItemViewType maps tags to type 0 and tasks to type 1.
 * onCreateViewHolder builds a plain row for type 0 and a HomeTouchingSwipeLayout with menu buttons
 * for type 1, and onBindViewHolder fills either kind by casting the item. The adapter registers
 * itself as each swipe row's click listener, so button taps and swipe releases come back through
 * onTouchingClick and onTouchingItemClick and go on to the SwipeStateListener. The constructor
 * casts the context to HomeSearchActivity, so the adapter must be created with that activity.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.adapter.BaseViewHolder;
import com.nortator.base.util.SpanUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;

import skin.support.content.res.SkinCompatResources;

/**
 * 搜索结果适配器
 */

class SearchResultAdapter extends BaseRecyclerAdapter implements TouchingSwipeStartLayout.TouchingClickListener<MainTask> {
    /**
     * Receives the delete, modify, delay, date, tag, finish and swipe-action callbacks; when it is
     * null, both touch callbacks return without doing anything.
     */
    private TouchingSwipeStartLayout.SwipeStateListener<MainTask> swipeListener;
    /**
     * Supplies the search keyword for highlighting on every bind, so the highlight follows the
     * keyword at bind time.
     */
    private HomeSearchActivity activity;
    private Context context;
    private static class TagViewHolder extends BaseViewHolder {
        RelativeLayout contentLayout;
        ImageView image;
        TextView dateText;
        TextView tipText;
        TextView titleText;
        ImageView typeImage;
        TagViewHolder(View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.rl_search_item);
            image = itemView.findViewById(R.id.swipe_item_image);
            dateText = itemView.findViewById(R.id.swipe_item_date);
            tipText = itemView.findViewById(R.id.swipe_item_tip);
            titleText = itemView.findViewById(R.id.swipe_item_title);
            typeImage = itemView.findViewById(R.id.swipe_item_type);
        }
    }
    private static class TaskViewHolder extends BaseViewHolder {

        HomeTouchingSwipeLayout swipeLayout;
        TextView titleText;

        @Override
        public void setSelectedState(boolean selected) {
            itemView.setSelected(selected);
            swipeLayout.reset();
        }

        TaskViewHolder(View itemView) {
            super(itemView);
            // Fields are filled only when the row view is a HomeTouchingSwipeLayout; otherwise
            // they stay null.
            if (itemView instanceof HomeTouchingSwipeLayout) {
                swipeLayout = (HomeTouchingSwipeLayout) itemView;
                titleText = itemView.findViewById(R.id.swipe_item_title);
            }
        }
    }

    /**
     * These flags are read only in onCreateViewHolder, so a task row keeps the values it was
     * created with.
     */
    private int modifyButtonImage = 0;
    private boolean swipeEndEnabled = true;
    private boolean swipeStartEnabled = true;
    private boolean swipeTomorrowEnabled = true;
    private boolean swipeDoneVisible = true;
    private boolean showBackground = true;

    SearchResultAdapter(Context context, TouchingSwipeStartLayout.SwipeStateListener<MainTask> swipeListener) {
        super(context);
        this.swipeListener = swipeListener;
        this.context = context;
        this.activity = (HomeSearchActivity) context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            Resources res = parent.getResources();
            // Both dimensions are negated, so the swipe layout receives negative pixel offsets:
            // the menu length for each swipe view and the larger maximum length for setMaxLength.
            int toMenuLength = -res.getDimensionPixelOffset(R.dimen.home_swipe_menu_length);
            int toEndLength = -res.getDimensionPixelOffset(R.dimen.home_swipe_max_length);

            HomeTouchingSwipeLayout swipeLayout = (HomeTouchingSwipeLayout) inflate(R.layout.adapter_home_task, parent, false);
            // The row drops its own background when showBackground is false.
            if(!showBackground) {
                swipeLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            swipeLayout.setTouchingClickListener(this);
            // The tip, date and image views register with 0 as their second argument, and the
            // delay, modify and delete buttons with 0.92, 0.64 and 0.36; all six use the same menu
            // offset.
            swipeLayout.addSwipeView(R.id.swipe_item_tip, 0, toMenuLength, true);
            swipeLayout.addSwipeView(R.id.swipe_item_date, 0, toMenuLength, true);
            swipeLayout.addSwipeView(R.id.swipe_item_image, 0, toMenuLength, true);
            swipeLayout.addSwipeView(R.id.adapter_swipe_delay, 0.92f, toMenuLength, true);
            swipeLayout.addSwipeView(R.id.adapter_swipe_modify, 0.64f, toMenuLength, true);
            swipeLayout.addSwipeView(R.id.adapter_swipe_delete, 0.36f, toMenuLength, true);
            swipeLayout.bindSwipeItem(R.id.adapter_swipe_item, null);
            // An image of 0 leaves the modify button as the layout defines it.
            if (modifyButtonImage != 0) {
                swipeLayout.setButtonImage(R.id.adapter_swipe_modify, modifyButtonImage);
            }
            swipeLayout.setMaxLength(toEndLength);
            swipeLayout.setSwipeEndEnable(swipeEndEnabled);
            swipeLayout.setSwipeStartEnable(swipeStartEnabled);
            swipeLayout.setSwipeTomorrowEnable(swipeTomorrowEnabled);
            swipeLayout.setSwipeDoneVisible(swipeDoneVisible);
            return new TaskViewHolder(swipeLayout);
        } else {
            RelativeLayout layout = (RelativeLayout) inflate(R.layout.adapter_home_task_item, parent, false);
            return new TagViewHolder(layout);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Object data = getItem(position);
        if (data instanceof MainTag) {
            final TagViewHolder tagHolder = (TagViewHolder) holder;
            final MainTag tag = (MainTag) data;
            tagHolder.image.setImageResource(R.drawable.selector_home_create_tag_enable);
            tagHolder.image.setVisibility(View.VISIBLE);
            // substring(1) drops the first character, so a name "#work" is shown as "work"; an
            // empty name would throw StringIndexOutOfBoundsException.
            String tagName = tag.getTagName().substring(1, tag.getTagName().length());
            // The highlight starts where the keyword first occurs in the shown name and spans the
            // keyword's length; for keyword "or" in "work", it starts at 1 with length 2.
            CharSequence ss = SpanUtils.highlight(tagName, tagName.indexOf(activity.getKeyword()), activity.getKeyword().length());
            tagHolder.titleText.setText(ss);
            tagHolder.titleText.setTextColor(SkinCompatResources.getInstance().getColor(R.color.base_text));
            tagHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap opens BrowseMainTaskActivity with the full tag name under
                    // "shuidi.Extra.TAG", including the first character that the displayed text
                    // drops.
                    if(SearchResultAdapter.this.context instanceof HomeSearchActivity) {
                        HomeSearchActivity activity = (HomeSearchActivity) SearchResultAdapter.this.context;
                        Intent intent = new Intent(activity, BrowseMainTaskActivity.class);
                        intent.putExtra("shuidi.Extra.TAG", tag.getTagName());
                        activity.startActivity(intent);
                    }
                }
            });
        } else if (data instanceof MainTask) {
            TaskViewHolder taskHolder = (TaskViewHolder) holder;
            MainTask task = (MainTask) data;
            // A recycled row gets the task at its current position, so later callbacks from that
            // row refer to the newly bound task.
            taskHolder.swipeLayout.setSwipeData(task);
            String taskTitle = task.getTitle();
            // Here the search runs over the whole title, with no character removed.
            CharSequence ss = SpanUtils.highlight(taskTitle, taskTitle.indexOf(activity.getKeyword()), activity.getKeyword().length());
            taskHolder.titleText.setText(ss);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object data = getItem(position);
        if (data instanceof MainTag) {
            return 0;
        } else if (data instanceof MainTask) {
            return 1;
        }
        // Any other item falls back to the base type; onCreateViewHolder builds a tag row for
        // every type other than 1.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public Object getItem(int i) {
        return super.getItem(i);
    }

    @Override
    public void onTouchingClick(TouchingSwipeStartLayout swipeLayout, View v) {
        // The tapped view's tag must hold the MainTask; taps on untagged views are ignored.
        if(swipeListener==null || v.getTag()==null) {
            return;
        }
        final MainTask data = (MainTask) v.getTag();
        // Delete and modify reset the row with false, while delay, date and tag taps reset it with
        // true.
        if(R.id.adapter_swipe_delete == v.getId()) {
            swipeListener.onDeleteClick(data);
            swipeLayout.resetPosition(false);
        } else if(R.id.adapter_swipe_modify == v.getId()) {
            swipeListener.onModifyClick(data);
            swipeLayout.resetPosition(false);
        } else if(R.id.adapter_swipe_delay == v.getId()) {
            swipeListener.onDelayClick(data);
            swipeLayout.resetPosition(true);
        } else if(R.id.swipe_item_date == v.getId()) {
            swipeListener.onDateClick(data);
            swipeLayout.resetPosition(true);
        } else if(R.id.swipe_item_tip == v.getId()) {
            swipeListener.onTagClick(data);
            swipeLayout.resetPosition(true);
        } else {
            // Any other tagged view counts as finishing the task, and the row's position is left
            // as it is.
            swipeListener.onFinishClick(data);
        }
    }

    @Override
    public void onTouchingItemClick(TouchingSwipeStartLayout swipeLayout, MainTask data, int action) {
        // A swipe release is forwarded with its action only when a listener is set.
        if(swipeListener==null) {
            return;
        }
        swipeListener.onSwipeAction(data, action);
    }
}
