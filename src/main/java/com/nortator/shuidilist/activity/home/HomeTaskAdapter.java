/*
 * Backs the home screen's RecyclerView with task rows, one shared header container and a fixed
 * blank footer, choosing the view type from the position alone. Each task row is a swipe layout
 * whose menu flags are copied from this adapter's fields when the row is created. Taps and swipe
 * actions on a row come back through the touching listener methods and are passed on as task
 * events to the listener given at construction. Each override that adds, removes or changes tasks
 * reports afterwards whether the list is empty. Drag moves first reorder the stored order through
 * the task repository, using the field selected by the move mode.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.kf5.sdk.im.keyboard.utils.EmoticonsKeyboardUtils;
import com.nortator.base.adapter.BaseAdapter;
import com.nortator.base.adapter.BaseViewHolder;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.HomePullSpaceView;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;
import skin.support.content.res.SkinCompatResources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeTaskAdapter extends BaseAdapter<MainTask, HomeTaskAdapter.TaskHolder> implements TouchingSwipeStartLayout.TouchingClickListener<MainTask> {

    /**
     * Receives task events and empty-state changes; it may be null, so every call on it is
     * guarded.
     */
    private TouchingSwipeStartLayout.SwipeStateListener<MainTask> listener;
    public Context context;

    private Map<String, Integer> positionMap = new HashMap<>();

    private int modifyImage = 0;

    private boolean swipeEndEnable = true;
    private boolean swipeStartEnable = true;
    private boolean swipeTomorrowEnable = true;
    private boolean swipeDoneVisible = true;
    private boolean showBackground = true;

    private boolean allLoaded;
    /**
     * 移动模式
     * 0:默认
     * 1:标签模式
     * 2:时光模式
     */
    private int moveMode = 0;

    public HomeTaskAdapter(Context context, TouchingSwipeStartLayout.SwipeStateListener<MainTask> listener) {
        super(context);
        this.listener = listener;
        this.context = context;
    }

    public boolean isAllLoaded() {
        return allLoaded;
    }

    public void setAllLoaded(boolean allLoaded) {
        this.allLoaded = allLoaded;
    }

    /**
     * The position indexes the item list directly; the old entry is removed before the new one is
     * inserted, so the list size stays the same.
     */
    public void updateTask(MainTask task, int position) {
        getItems().remove(position);
        getItems().add(position, task);
        notifyTaskChanged(task);
    }

    /**
     * Returns 0 for an empty list, otherwise the tag-time order value of the last item; the next
     * two methods do the same for the tag order and the plain order.
     */
    public int getLastTagTimePosition() {
        List<MainTask> list = getItems();
        if (list.size() == 0) return 0;
        return list.get(list.size() - 1).getTagTimePosition();
    }

    public int getLastTagPosition() {
        List<MainTask> list = getItems();
        if (list.size() == 0) return 0;
        return list.get(list.size() - 1).getTagPosition();
    }

    public int getLastPosition() {
        List<MainTask> list = getItems();
        if (list.size() == 0) return 0;
        return list.get(list.size() - 1).getPosition();
    }

    /**
     * Returns the size when no task is finished, so an all-open list of 5 gives 5.
     */
    public int findFirstFinishedIndex() {
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).isFinished()) return i;
        }
        return getItems().size();
    }



    /**
     * Counts everything from the first finished task to the end, so [open, open, done, done] gives
     * 4 - 2 = 2.
     */
    public int getFinishedCount() {
        return getItems().size() - findFirstFinishedIndex();
    }

    void moveToTop(MainTask task) {
        removeTask(task);
        insertTask(0, task);
    }

    /**
     * Finished tasks stay newest first: with finish times 50 and 30 already listed, a task
     * finishing at 40 goes in at the index of the 30 one. If no finished task is older, the task
     * is appended.
     */
    void insertByFinishTime(MainTask task) {

        // The task is removed first so that it never appears twice; this call and the insert each
        // report the empty state.
        removeTask(task);
        for (int i = 0; i < getItems().size(); i++) {
            MainTask itemTask = getItems().get(i);
            if (itemTask.isFinished() && itemTask.getFinishTime() < task.getFinishTime()) {
                insertTask(i, task);
                return;
            }
        }
        addTask(task);
    }

    @Override
    public void setData(List data) {
        // Each mutating override calls the base method first, so the empty flag is computed from
        // the updated list.
        super.setData(data);
        if (listener != null) {
            listener.onEmptyChanged(getItems().size() == 0);
        }
    }

    @Override
    public void insertList(int position, List data) {
        super.insertList(position, data);
        if (listener != null) {
            listener.onEmptyChanged(getItems().size() == 0);
        }
    }

    @Override
    public void addAll(List data) {
        super.addAll(data);
        if (listener != null) {
            listener.onEmptyChanged(getItems().size() == 0);
        }
    }

    @Override
    public void insertTask(int position, MainTask task) {
        super.insertTask(position, task);

        if (listener != null) {
            listener.onEmptyChanged(getItems().size() == 0);
        }
    }

    public void addTask(MainTask task) {
        super.addTask(task);
        if (listener != null) {
            listener.onEmptyChanged(getItems().size() == 0);
        }
    }

    public void removeTask(MainTask task) {
        super.removeTask(task);
        if (listener != null) {
            listener.onEmptyChanged(getItems().size() == 0);
        }
    }

    public void notifyTaskChanged(MainTask task) {
        super.notifyTaskChanged(task);
        if (listener != null) {
            listener.onEmptyChanged(getItems().size() == 0);
        }
    }

    /**
     * Read only in onCreateViewHolder, like the swipe setters below, so rows created before the
     * change keep their old settings.
     */
    public void setModifyImage(int resId) {
        this.modifyImage = resId;
    }

    public void setSwipeEndEnable(boolean swipeEndEnable) {
        this.swipeEndEnable = swipeEndEnable;
    }

    public void setSwipeTomorrowEnable(boolean swipeTomorrowEnable) {
        this.swipeTomorrowEnable = swipeTomorrowEnable;
    }

    public void setSwipeDoneVisible(boolean swipeDoneVisible) {
        this.swipeDoneVisible = swipeDoneVisible;
    }

    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    @Override
    public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 0 always wraps the same lazily built LinearLayout, which addHeaderView may also
        // create with identical settings.
        if (viewType == 0) {
            if (headerLayout == null) {
                headerLayout = new LinearLayout(getContext());
                headerLayout.setOrientation(LinearLayout.VERTICAL);
                headerLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            return new HeaderHolder(headerLayout);
        } else if (viewType == 2) {

            View view = new View(context);
            // The footer is an empty view 100dp tall that leaves blank space below the last task.
            int footerHeight = EmoticonsKeyboardUtils.dip2px(context, 100);
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));

            return new FooterHolder(view);
        } else {

            Resources resources = parent.getResources();

            // Both dimensions are negated, so the swipe layout receives negative pixel offsets.
            int endMenuLength = -resources.getDimensionPixelOffset(R.dimen.home_swipe_menu_length);
            int maxLength = -resources.getDimensionPixelOffset(R.dimen.home_swipe_max_length);

            HomeTouchingSwipeLayout baseLayout
                    = (HomeTouchingSwipeLayout) inflate(R.layout.adapter_home_task, parent, false);

            if (!showBackground) baseLayout.setBackgroundColor(Color.TRANSPARENT);

            baseLayout.setTouchingClickListener(this);

            // The three item views get a factor of 0, while the delay, modify and delete buttons
            // get 0.92, 0.64 and 0.36, in that order.
            baseLayout.addSwipeView(R.id.swipe_item_tip, 0f, endMenuLength, true);
            baseLayout.addSwipeView(R.id.swipe_item_date, 0f, endMenuLength, true);
            baseLayout.addSwipeView(R.id.swipe_item_image, 0f, endMenuLength, true);

            baseLayout.addSwipeView(R.id.adapter_swipe_delay, 0.92f, endMenuLength, true);
            baseLayout.addSwipeView(R.id.adapter_swipe_modify, 0.64f, endMenuLength, true);
            baseLayout.addSwipeView(R.id.adapter_swipe_delete, 0.36f, endMenuLength, true);

            baseLayout.bindSwipeItem(R.id.adapter_swipe_item, null);

            // Zero leaves the modify button with its default image.
            if (modifyImage != 0) {
                baseLayout.setButtonImage(R.id.adapter_swipe_modify, modifyImage);
            }

            baseLayout.setMaxLength(maxLength);

            baseLayout.setSwipeEndEnable(swipeEndEnable);
            baseLayout.setSwipeStartEnable(swipeStartEnable);
            baseLayout.setSwipeTomorrowEnable(swipeTomorrowEnable);
            baseLayout.setSwipeDoneVisible(swipeDoneVisible);

            return new TaskHolder(baseLayout);
        }
    }

    @Override
    public void onBindViewHolder(TaskHolder holder, int position) {

        // Header and footer holders have no swipe layout, so binding must stop before it is used.
        if (getHeaderCount() != 0 && position < getHeaderCount())
            return;

        if (position == getItemCount() - 1) // 最后的footer
            return;

        // Padding and background are set again on every bind, so a recycled row picks up the 12dp
        // spacing and the background from the skin that is active when it is bound.
        holder.swipeLayout.setPadding(0,
                EmoticonsKeyboardUtils.dip2px(context, 12),
                0,
                EmoticonsKeyboardUtils.dip2px(context, 12));

        holder.swipeLayout.setBackground(
                SkinCompatResources.getInstance().getDrawable(R.drawable.selector_home_task_background));

        MainTask task = getItem(position);
        holder.swipeLayout.setSwipeData(task);
    }

    /**
     * Header and footer views are not HomeTouchingSwipeLayout instances, so their swipeLayout
     * stays null.
     */
    public static class TaskHolder extends BaseViewHolder {

        public HomeTouchingSwipeLayout swipeLayout;

        TaskHolder(View itemView) {
            super(itemView);
            if (itemView instanceof HomeTouchingSwipeLayout)
                swipeLayout = (HomeTouchingSwipeLayout) itemView;
        }

        @Override
        public void setEditing(boolean editing) {
            itemView.setSelected(editing);
            swipeLayout.reset();
        }
    }

    /**
     * Header and footer holders make setEditing do nothing, which keeps it from calling reset on
     * their null swipeLayout.
     */
    private static class HeaderHolder extends TaskHolder {

        HeaderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setEditing(boolean editing) {

        }
    }

    private static class FooterHolder extends TaskHolder {

        FooterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setEditing(boolean editing) {

        }
    }

    /**
     * 0: header, 1: task, 2: footer
     */
    @Override
    public int getItemViewType(int position) {
        // With one header and an item count of 6, position 0 is the header, positions 1 to 4 are
        // tasks and position 5 is the footer.
        if (position < getHeaderCount()) return 0;
        else if (position >= getHeaderCount() && position < getItemCount() - 1)
            return 1;
        else return 2;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // The repository reorder runs before the base move, so it sees the list in its order
        // before the move.
        if (moveMode == 2) { //时光模式
            TaskRepository.getInstance().reorderTagTime(getItems(), fromPosition, toPosition);
        } else if (moveMode == 1) { //标签模式
            TaskRepository.getInstance().reorderTagPosition(getItems(), fromPosition, toPosition);
        } else { //默认模式

            // The default mode passes positions reduced by one, so a move from adapter position 3
            // to 1 reaches the repository as 2 to 0; the other two modes pass the positions
            // unchanged.
            TaskRepository.getInstance().reorderPosition(getItems(), fromPosition - 1, toPosition - 1);
        }
        super.onItemMove(fromPosition, toPosition);
    }

    @Override
    public void onTouchingClick(TouchingSwipeStartLayout startLayout, View view) {

        if (listener == null) return;

        // Only views tagged with a MainTask produce events; untagged views are ignored.
        if (view.getTag() == null) return;

        MainTask task = (MainTask) view.getTag();

        // Delete and modify reset the row with false, while delay, date and tag reset it with
        // true.
        if (R.id.adapter_swipe_delete == view.getId()) {

            listener.onDeleteClick(task);
            startLayout.resetPosition(false);

        } else if (R.id.adapter_swipe_modify == view.getId()) {

            listener.onModifyClick(task);
            startLayout.resetPosition(false);

        } else if (R.id.adapter_swipe_delay == view.getId()) {
            listener.onDelayClick(task);
            startLayout.resetPosition(true);

        } else if (R.id.swipe_item_date == view.getId()) {
            listener.onDateClick(task);
            startLayout.resetPosition(true);

        } else if (R.id.swipe_item_tip == view.getId()) {
            listener.onTagClick(task);
            startLayout.resetPosition(true);

        } else {
            // Any other tagged view counts as a finish tap and leaves the row position as it is.
            listener.onFinishClick(task);
        }
    }

    /**
     * Swipe actions are forwarded with their action code unchanged.
     */
    public void onTouchingItemClick(TouchingSwipeStartLayout swipeLayout, MainTask task, int action) {
        if (listener != null) {
            listener.onSwipeAction(task, action);
        }
    }

    /**
     * Values other than 1 and 2 fall through to the default order in onItemMove.
     */
    public void setMoveMode(int moveMode) {
        this.moveMode = moveMode;
    }

    @Override
    public boolean canDropOver(RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // A drop is allowed only when both the dragged row and the target row are enabled.
        return current.itemView.isEnabled() && target.itemView.isEnabled();
    }

    void removeItem(int position) {
        removeAt(position);
    }

    private LinearLayout headerLayout;

    /**
     * A null header adds nothing and triggers no refresh.
     */
    void addHeaderView(View header, RecyclerView recyclerView) {

        if (headerLayout == null) {
            headerLayout = new LinearLayout(getContext());
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (header != null) {
            try {
                headerLayout.addView(header);

                // A pull-space header is followed by an 18dp spacer.
                if (header instanceof HomePullSpaceView) {
                    Space topSpace = new Space(context);
                    topSpace.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            EmoticonsKeyboardUtils.dip2px(context, 18)));

                    headerLayout.addView(topSpace);
                }

            } catch (java.lang.RuntimeException e) {
                // If adding throws, for example because the view already has a parent, every child
                // is cleared and only this header is added back, so earlier headers and spacers
                // are dropped.
                headerLayout.removeAllViews();
                headerLayout.addView(header);
            }
            // A full refresh is requested because header changes are not tied to any single item
            // position.
            notifyDataSetChanged();
        }
    }
}
