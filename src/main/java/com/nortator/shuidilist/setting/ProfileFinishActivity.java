/*
 * Lists finished tasks from the repository with checking, sorting and swiping turned off, drawn
 * under an empty-state view and an edit mask in one frame. Adapter item callbacks are cast to
 * MainTask and forwarded to handlers that delete, un-finish or edit a task; each handler shows the
 * empty view when the last row goes. Editing fades the mask in and opens the create screen with
 * the task as JSON and its list position as the request code. onActivityResult then fades the mask
 * out and writes the edited task back at that position. Further pages load as scrolling nears the
 * end.
 */
package com.nortator.shuidilist.setting;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.nortator.base.activity.RecyclerViewActivity;
import com.nortator.base.callback.AnimationEndListener;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.create.HomeCreateActivity;
import com.nortator.shuidilist.home.MainTask;
import com.nortator.shuidilist.home.SwipeTouchCallback;
import com.nortator.shuidilist.home.TaskAdapter;
import com.nortator.shuidilist.home.TaskRepository;
import com.nortator.shuidilist.stats.TaskStatistics;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;

import java.util.List;

public class ProfileFinishActivity extends RecyclerViewActivity implements TouchingSwipeStartLayout.SwipeStartListener {
    private TaskAdapter taskAdapter;
    private LinearLayout emptyView;
    /**
     * Faded in by startEditTask and set to GONE only when the fade-out started in onActivityResult
     * ends.
     */
    private View emptyHint; // 编辑任务时显示的遮罩
    /**
     * Both animations are created on first use and reused afterwards.
     */
    private AlphaAnimation fadeOutAnimation;
    private AlphaAnimation fadeInAnimation;

    @Override
    public void onItemComplete(Object object) {
        completeTask((MainTask) object);
    }

    @Override
    public void onItemResult(Object object, int resultCode) {
        handleTaskResult((MainTask) object, resultCode);
    }

    @Override
    public void onItemSwipeRight(Object object) {
        onSwipeRight((MainTask) object);
    }

    @Override
    public void onItemDelete(Object object) {
        deleteTask((MainTask) object);
    }

    @Override
    public void onItemSwipeEnd(Object object) {
        onSwipeEnd((MainTask) object);
    }

    @Override
    public void onItemSwipeStart(Object object) {
        onSwipeStart((MainTask) object);
    }

    @Override
    public void onItemEdit(Object object) {
        startEditTask((MainTask) object);
    }

    @Override
    public void onItemSwipeLeft(Object object) {
        onSwipeLeft((MainTask) object);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        FrameLayout contentView = (FrameLayout) inflater.inflate(R.layout_2.activity_setting_finish_box, parent, false);
        emptyView = (LinearLayout) contentView.findViewById(R.id.base_linear);
        emptyHint = contentView.findViewById(R.id.base_empty);

        // Inserting at index 0 puts the list beneath the empty view and the mask already in the
        // frame, so those two draw on top of it.
        contentView.addView(super.onCreateContentView(inflater, contentView), 0);

        return contentView;
    }

    @Override
    public void onRecyclerViewCreated(RecyclerView recyclerView) {
        super.onRecyclerViewCreated(recyclerView);
        taskAdapter = new TaskAdapter(this, this);
        taskAdapter.setTasks(TaskRepository.getInstance().getFinishedTasks());
        taskAdapter.setCheckable(false);
        taskAdapter.setSortable(false);
        recyclerView.setAdapter(taskAdapter);
        // Runs only after the adapter is set, because the override reads taskAdapter to decide
        // whether to show the empty view.
        onContentCreated(recyclerView);

        SwipeTouchCallback touchHelper = new SwipeTouchCallback(taskAdapter);
        // Swiping is off, but the same callback still serves as item touch listener and
        // ItemTouchHelper callback.
        touchHelper.setSwipeEnabled(false);
        recyclerView.addOnItemTouchListener(touchHelper);
        ItemTouchHelper helper = new ItemTouchHelper(touchHelper);
        helper.attachToRecyclerView(recyclerView);
    }


    @Override
    protected void onContentCreated(View emptyView) {
        super.onContentCreated(emptyView);

        if (taskAdapter.getItemCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldLoadMore(int lastPosition) {
        // Asks for more once the last position is within three of the end. With 30 items, position
        // 28 gives 31 > 30 and loads, while 26 gives 29 and does not. An empty list never loads.
        return taskAdapter.getItemCount() > 0 && (lastPosition + 3 > taskAdapter.getItemCount());
    }

    @Override
    public void loadMore() {
        // The data count is the offset of the next page in the repository.
        int start = taskAdapter.getDataCount();

        if (start == 0) {
            setLoadFinished(true);
        }
        List<MainTask> list = TaskRepository.getInstance().loadFinishedTasks(start);
        taskAdapter.appendTasks(list);

        // A null page or one shorter than 30 marks the end; a full page of 30 lets another load
        // follow.
        setLoadFinished(list == null || list.size() < 30);
    }


    /**
     * 处理任务
     *
     * @param object
     * @param resultCode
     */
    public void handleTaskResult(MainTask object, int resultCode) {
        // Result 1 completes the task and result 0 deletes it; other codes do nothing. This delete
        // path also marks preferences changed, which deleteTask does not.
        if (1 == resultCode) {
            completeTask(object);
        } else if (resultCode == 0) {
            AppPreferences.getInstance().markChanged();
            TaskRepository.getInstance().deleteTask(object);
            taskAdapter.removeTask(object);
            if (taskAdapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void startEditTask(MainTask object) {
        if (fadeInAnimation == null) {
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(300L);
        }

        emptyHint.setVisibility(View.VISIBLE);
        emptyHint.startAnimation(fadeInAnimation);

        // The row's position becomes the request code, which is how onActivityResult knows which
        // row to replace. indexOf gives -1 for a task not in the list.
        int position = taskAdapter.getTasks().indexOf(object);
        Intent intent = new Intent(this, HomeCreateActivity.class);
        intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(object));
        intent.putExtra("shuidi.Extra.POSITION", 45);
        startActivityForResult(intent, position);
    }

    public void deleteTask(MainTask object) {
        TaskRepository.getInstance().deleteTask(object);
        taskAdapter.removeTask(object);
        if (taskAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void completeTask(MainTask object) {
        AppPreferences.getInstance().markChanged();
        // toggleFinished flips the finished state, so the task leaves this list of finished tasks.
        TaskRepository.getInstance().toggleFinished(object);
        taskAdapter.removeTask(object);
        if (taskAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showEmptyIfNeeded(boolean isManual) {
        // Only a manual request shows the empty view; this method never hides it.
        if (isManual && emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The swipe callbacks do nothing on this screen.
     */
    public void onSwipeStart(MainTask object) {

    }

    public void onSwipeEnd(MainTask object) {

    }

    public void onSwipeLeft(MainTask object) {

    }

    public void onSwipeRight(MainTask object) {

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (fadeOutAnimation == null) {
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    emptyHint.setVisibility(View.GONE);
                }
            });
            fadeOutAnimation.setDuration(300L);
        }

        // The mask fades out on every result, including a cancel.
        emptyHint.startAnimation(fadeOutAnimation);

        // Only a successful result with data is parsed. The task is recorded for statistics and
        // replaced at the position carried in requestCode.
        if (resultCode == RESULT_OK && data != null) {
            String taskString = data.getStringExtra("shuidi.Extra.TASK");
            MainTask task = JSON.parseObject(taskString, MainTask.class);
            TaskStatistics.recordEdit(task);
            taskAdapter.updateTask(task, requestCode);
        }
    }
}
