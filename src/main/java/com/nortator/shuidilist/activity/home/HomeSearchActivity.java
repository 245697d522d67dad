/*
 * Runs a search screen over tags and tasks. It opens fully transparent and becomes visible only
 * when the "com.searchview_visible" broadcast arrives. While the input is empty it shows tag
 * chips; each edit starts an AsyncTask that streams matching tags and tasks into
 * SearchResultAdapter, and cancels any search still running. Swipe and click callbacks from the
 * list change tasks through TaskRepository, keep alarms and the system calendar in step, send
 * "com.search_task_changed", and then update the adapter. Closing always finishes with RESULT_OK;
 * a modify click also returns the task's position and its JSON.
 */
package com.nortator.shuidilist.activity.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.kf5.sdk.im.keyboard.utils.EmoticonsKeyboardUtils;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.callback.ValueListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.KeyboardUtils;
import com.nortator.base.util.SoundPlayer;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.ThreeOptionDialog;
import com.nortator.shuidilist.widget.FlowLayout;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;
import com.nortator.shuidilist.widget.WidgetUpdater;
import com.statusbar.util.StatusBarUtils;

import java.util.List;

import skin.support.content.res.SkinCompatResources;

/**
 * Serves as its own text watcher, click listener and adapter swipe listener, so every input event
 * and list action is handled in this class.
 */
public class HomeSearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener, TouchingSwipeStartLayout.SwipeStateListener<MainTask> {
    /**
     * Stays null until the first onResume loads it; after that, being non-null marks the chips as
     * already shown.
     */
    private List<MainTag> tags;
    private FlowLayout tagLayout;
    private ImageView clearButton;
    private TextView cancelButton;
    private AppCompatEditText searchInput;
    private SearchResultAdapter taskAdapter;
    private RecyclerView recyclerView;
    private HomeSwipeTouchListener swipeTouchListener;
    /**
     * Registered in onCreate and unregistered in onDestroy, so both calls must stay paired.
     */
    private OnVisibleBroadcast visibleReceiver;
    /**
     * Keyword of the most recent search; it is written on the UI thread in onPreExecute, not when
     * the search is requested.
     */
    private String keyword = "";
    /**
     * The only search that is tracked; starting a new one cancels this one first.
     */
    private AsyncTask<String, Object, Void> searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_alpha_in, 0);
        setContentView(R.layout.activity_home_search);
        StatusBarUtils.setColor(this, SkinCompatResources.getInstance().getColor(R.color.base_status_bar));

        initViews();

        // Alpha 0 hides the whole window until OnVisibleBroadcast sets it to 1; dimAmount 0 keeps
        // the screen behind from being dimmed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0f;
        lp.alpha = 0f;
        getWindow().setAttributes(lp);

        visibleReceiver = new OnVisibleBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.searchview_visible");
        registerReceiver(visibleReceiver, filter);

        AppPreferences.getInstance().markFromSearchChangeHome();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.base_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Adds 15dp below every row, plus 15dp above the first row (see ItemSpacingDecoration).
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(EmoticonsKeyboardUtils.dip2px(this, 15));
        // Index -1 appends this decoration after any existing ones.
        recyclerView.addItemDecoration(decoration, -1);

        taskAdapter = new SearchResultAdapter(this, this);
        recyclerView.setAdapter(taskAdapter);

        // One object is registered both as a raw item touch listener and as the ItemTouchHelper
        // callback, so both see gestures on taskAdapter's rows.
        swipeTouchListener = new HomeSwipeTouchListener(taskAdapter);
        recyclerView.addOnItemTouchListener(swipeTouchListener);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeTouchListener);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        searchInput = findViewById(R.id.base_display);
        tagLayout = findViewById(R.id.base_content);
        // Tapping the tag area's background closes the search (see the base_content branch in
        // onClick).
        tagLayout.setOnClickListener(this);
        clearButton = findViewById(R.id.base_image);
        clearButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.base_cancel);
        cancelButton.setOnClickListener(this);
        // Added last because onTextChanged uses clearButton, tagLayout and recyclerView, which
        // must already be assigned.
        searchInput.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because of short-circuiting, consumeTagsDeleted is called only once tags are loaded; the
        // first resume goes to loadTags instead.
        if (tags != null && AppPreferences.getInstance().consumeTagsDeleted()) {
            reloadTags();
        }

        if (tags == null) {
            loadTags();
        }
    }

    /**
     * Unlike loadTags, this removes the existing chips first, otherwise the refreshed tags would
     * be appended after the old ones.
     */
    private void reloadTags() {
        tags = TaskRepository.getInstance().getTagsByPosition(30);
        tagLayout.removeAllViews();
        showTags(tags);
    }

    private void loadTags() {
        tags = TaskRepository.getInstance().getTagsByPosition(30);
        showTags(tags);
    }

    /**
     * A null or empty list adds nothing. All chips share one LayoutParams: 6dp left and right
     * margins, 5px top and bottom.
     */
    public void showTags(List<MainTag> items) {
        if (items != null && items.size() > 0) {
            FlowLayout.MarginLayoutParams lp = new FlowLayout.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = EmoticonsKeyboardUtils.dip2px(this, 6);
            lp.rightMargin = EmoticonsKeyboardUtils.dip2px(this, 6);
            lp.topMargin = 5;
            lp.bottomMargin = 5;

            for (MainTag tag : items) {
                View item = View.inflate(this, R.layout.item_home_search_tag, null);
                TextView textview = item.findViewById(R.id.base_text);
                textview.setText(tag.getTagName());

                tagLayout.addView(item, lp);

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the tag name back from the chip, so the item layout's root must be
                        // a LinearLayout with the TextView at child index 0.
                        LinearLayout parent = (LinearLayout) v;
                        String name = ((TextView) parent.getChildAt(0)).getText().toString();
                        Intent intent = new Intent(HomeSearchActivity.this, BrowseMainTaskActivity.class);
                        intent.putExtra("shuidi.Extra.TAG", name);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.base_image == v.getId()) {
            //清空内容
            searchInput.setText("");
        } else if (R.id.base_cancel == v.getId()) {
            //返回
            closeSearch();
        } else if (R.id.base_content == v.getId()) {
            closeSearch();
        }
    }

    /**
     * Hides the keyboard, then waits 100ms before finishing with RESULT_OK, no data and a
     * fade-out.
     */
    private void closeSearch() {
        KeyboardUtils.hideSoftInput(this, searchInput);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(0, R.anim.activity_alpha_out);
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        // Back goes through closeSearch so it returns the same result and uses the same animation.
        closeSearch();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text shows the chips and hides the results; non-empty text does the reverse. The
        // visibility checks only skip redundant sets.
        if (s.length() == 0) {
            clearButton.setVisibility(View.INVISIBLE);
            tagLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            if (clearButton.getVisibility() == View.INVISIBLE) {
                clearButton.setVisibility(View.VISIBLE);
            }

            if (tagLayout.getVisibility() == View.VISIBLE) {
                tagLayout.setVisibility(View.INVISIBLE);
            }

            if (recyclerView.getVisibility() == View.INVISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit, clearing included. An empty keyword matches every item because
        // String.contains("") is true, so the adapter still fills while the list is hidden.
        search(s.toString());
    }

    public class OnVisibleBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reveals the content and sets window alpha to 1, undoing the transparent start from
            // onCreate. 200ms later it opens the keyboard and shows the chips.
            HomeSearchActivity.this.findViewById(R.id.ll_container).setVisibility(View.VISIBLE);

            /*背景色*/
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0;
            lp.alpha = 1f;
            getWindow().setAttributes(lp);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showSoftInput(HomeSearchActivity.this, searchInput);
                    tagLayout.setVisibility(View.VISIBLE);
                }
            }, 200);
        }
    }

    public String getKeyword() {
        return keyword;
    }

    private void search(String keyword) {
        final String finalKeyword = keyword;

        // A new keyword cancels the search before it, so none of its late items are added.
        if (searchTask != null) {
            // cancel(false) does not interrupt the old doInBackground, which finishes its loops;
            // the isCancelled check in onProgressUpdate is what throws its items away.
            searchTask.cancel(false);
        }
        searchTask = new AsyncTask<String, Object, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Done on the UI thread before the background work starts, so results for the new
                // keyword always start from an empty adapter.
                HomeSearchActivity.this.keyword = finalKeyword;
                taskAdapter.setData(null);
            }

            @Override
            protected Void doInBackground(String... strings) {
                String keyword = strings[0];

                // Every stored tag is read here; only the name match below filters them.
                List<MainTag> tags = DbUtils.findAll(MainTag.class);

                List<MainTask> tasks;
                // Four query variants. hasFeature101 adds Finished=false, and a hidden system
                // calendar adds IsFromCalendar=false; all are sorted by Position descending.
                // Example: with the feature on and the calendar hidden, only unfinished,
                // non-calendar tasks are scanned.
                if (UserSession.getInstance().hasFeature101()) {
                    // 系统日历是否展示,如果展示,则包含日历任务,否则不包含
                    if (AppPreferences.getInstance().isLaboratorySystemCalendarShow()) {
                        tasks = DbUtils.findAllWhereOrdered(MainTask.class, "Expunged=? AND Removed=? AND Finished=?",
                                new Boolean[]{false, false, false}, "Position desc");
                    } else {
                        tasks = DbUtils.findAllWhereOrdered(MainTask.class, "Expunged=? AND Removed=? AND Finished=? AND IsFromCalendar=?",
                                new Boolean[]{false, false, false, false}, "Position desc");
                    }
                } else {
                    // IsFromCalendar==false的含义：返回的数据不包括日历任务
                    if (AppPreferences.getInstance().isLaboratorySystemCalendarShow()) {
                        tasks = DbUtils.findAllWhereOrdered(MainTask.class, "Expunged=? AND Removed=?",
                                new Boolean[]{false, false}, "Position desc");
                    } else {
                        tasks = DbUtils.findAllWhereOrdered(MainTask.class, "Expunged=? AND Removed=? AND IsFromCalendar=?",
                                new Boolean[]{false, false, false}, "Position desc");
                    }

                }

                // Tags are published before tasks, so matching tags come first, followed by tasks
                // in Position order. Matching is a case-sensitive substring test, so "buy" does
                // not match "Buy milk". Each publishProgress call carries one item.
                for (MainTag tag : tags) {
                    if (tag.getTagName().contains(keyword)) {
                        publishProgress(tag);
                    }
                }

                for (MainTask task : tasks) {
                    if (task.getTitle().contains(keyword)) {
                        publishProgress(task);
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // Drops items that arrive from a search that has been replaced.
                if (isCancelled()) {
                    return;
                }
                Object o = values[0];
                taskAdapter.addItem(o);
                // Each item triggers a full refresh of the list rather than a single-row insert.
                taskAdapter.notifyDataSetChanged();
            }
        }.execute(keyword);
    }

    @Override
    public void onEmptyChanged(boolean empty) {

    }

    @Override
    public void onSwipeAction(MainTask task, int action) {
        // Action 1 toggles completion through onFinishClick; any other action deletes, using the
        // same steps as onDeleteClick.
        if (1 == action) {
            onFinishClick(task);
        } else {
            // Repeating tasks go to the dialog instead of being removed at once.
            if (!TextUtils.isEmpty(task.getRepeatType())) {
                showRepeatDialog(task);
            } else {
                if (task.getExpire() != 0) {
                    TaskRepository.getInstance().cancelTaskAlarm(this, task);
                }

                TaskRepository.getInstance().removeTask(task);

                // The calendar event is removed only with WRITE_CALENDAR granted and a positive
                // event id.
                if (AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
                    if (task.getEventId() > 0) {
                        CalendarSync.removeTaskFromCalendar(getApplicationContext(), task);
                    }
                }
                broadcastChange();
                taskAdapter.removeItem(task);
            }
        }
    }

    private void showRepeatDialog(final MainTask task) {
        final ValueListener<MainTask> callback = new ValueListener<MainTask>() {

            @Override
            public void update(int type, MainTask value) {
                // Type -10000 only redraws the list and leaves the task unchanged.
                if (type == -10000) {
                    taskAdapter.notifyDataSetChanged();
                    return;
                }
                // The flag is true only for type -20000. A true result keeps the task, refreshes
                // its row and the widget; a false result drops the task from the list.
                boolean advanced = TaskRepository.getInstance()
                        .skipOrRemoveTask(getApplicationContext(), value, type == -20000);
                if (advanced) {
                    WidgetUpdater.sendUpdateBroadcast(HomeSearchActivity.this);

                    int position = taskAdapter.getData().indexOf(value);
                    taskAdapter.notifyItemChanged(position);
                } else {
                    taskAdapter.removeItem(value);
                }
            }
        };
        callback.setValue(task);

        ThreeOptionDialog dialog = new ThreeOptionDialog();
        Resources res = getResources();
        dialog.setTitle(res.getString(R.string.repeat_delete_option_title));
        dialog.setTopText(res.getString(R.string.repeat_delete_option_positive));
        dialog.setCenterText(res.getString(R.string.repeat_delete_option_negative));
        dialog.setListener(callback);
        showDialog(dialog);
    }

    @Override
    public void onDateClick(MainTask task) {
        // expire is in seconds (the row view multiplies it by 1000). Only a positive value opens
        // the date view, and it is passed as-is.
        int expire = task.getExpire();
        if (expire > 0) {
            Intent intent = new Intent(this, BrowseMainTaskActivity.class);
            intent.putExtra("shuidi.Extra.DATE", expire);
            startActivity(intent);
        }
    }

    @Override
    public void onTagClick(MainTask task) {
        // A task with no tag does nothing here.
        String tag = task.getTagName();
        if (!TextUtils.isEmpty(tag)) {
            Intent intent = new Intent(this, BrowseMainTaskActivity.class);
            intent.putExtra("shuidi.Extra.TAG", tag);
            startActivity(intent);
        }
    }

    /**
     * The task is not edited here. Its index in the search results and its fastjson string are
     * returned to the caller, then the screen fades out.
     */
    @Override
    public void onModifyClick(MainTask task) {
        int position = taskAdapter.getData().indexOf(task);
        String data = JSON.toJSONString(task);
        Intent intent = new Intent();
        intent.putExtra("position", position);
        intent.putExtra("data", data);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, R.anim.activity_alpha_out);
    }

    @Override
    public void onDeleteClick(MainTask task) {
        // Same steps as a non-finish swipe in onSwipeAction; keep the two in sync.
        if (!TextUtils.isEmpty(task.getRepeatType())) {
            showRepeatDialog(task);
        } else {
            if (task.getExpire() != 0) {
                TaskRepository.getInstance().cancelTaskAlarm(this, task);
            }
            TaskRepository.getInstance().removeTask(task);
            if (AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
                if (task.getEventId() > 0) {
                    CalendarSync.removeTaskFromCalendar(getApplicationContext(), task);
                }
            }
            broadcastChange();
            taskAdapter.removeItem(task);
        }
    }

    @Override
    public void onDelayClick(MainTask task) {
        // Moves the due time to now. Unlike delete, the calendar update needs only the permission
        // and does not check the event id.
        TaskRepository.getInstance().setExpireToNow(task);
        if (AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
            CalendarSync.updateCalendarEvent(this, task);
        }
        broadcastChange();
        int position = taskAdapter.getData().indexOf(task);
        taskAdapter.notifyItemChanged(position);
    }

    /**
     * Three paths. A repeating, unfinished task whose next occurrence is soon is advanced and
     * stays in the list with its alarm rescheduled. A finished task is reopened. Otherwise the
     * task is finished: its calendar event is removed, its alarm cancelled, and the sound
     * optionally loaded.
     */
    @Override
    public void onFinishClick(MainTask task) {
        TaskRepository taskRepository = TaskRepository.getInstance();
        boolean repeated = !TextUtils.isEmpty(task.getRepeatType());
        boolean finished = task.isFinished();
        // Short-circuiting means isNextOccurrenceSoon is evaluated only for unfinished repeating
        // tasks.
        if (repeated && !finished && taskRepository.isNextOccurrenceSoon(task, this)) {
            TaskRepository.getInstance().advanceRepeatTask(task);
            int position = taskAdapter.getData().indexOf(task);
            taskAdapter.notifyItemChanged(position);
            taskRepository.scheduleTaskAlarm(this, task);
            broadcastChange();
            return;
        }

        if (finished) {
            taskRepository.reopenTask(task);
            if (AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
                // On reopening, only non-repeating tasks are pushed to the calendar.
                if(TextUtils.isEmpty(task.getRepeatType())){
                    CalendarSync.pushTaskToCalendar(this, task);
                }
            }
            taskAdapter.notifyItemChanged(taskAdapter.getData().indexOf(task));
            taskRepository.scheduleTaskAlarm(this, task);
            broadcastChange();
        } else {
            taskRepository.finishTask(task);
            if (AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
                if (task.getEventId() > 0) {
                    CalendarSync.removeTaskFromCalendar(this, task);
                }
            }
            taskAdapter.notifyItemChanged(taskAdapter.getData().indexOf(task));
            taskRepository.cancelTaskAlarm(this, task);
            broadcastChange();

            if (AppPreferences.getInstance().isClickVoiceShow()) {
                // 完成任务响一下
                String soundPath = AppPreferences.getInstance().getTaskDoneVoice();
                SoundPlayer.getInstance().load(this, soundPath);
            }

            // Matches the hasFeature101 queries, which list only unfinished tasks, so a newly
            // finished task leaves the results.
            if (UserSession.getInstance().hasFeature101()) {
                taskAdapter.removeItem(task);
            }
        }
    }

    private void broadcastChange() {
        // Carries no extras; listeners learn only that something changed.
        Intent intent = new Intent("com.search_task_changed");
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(visibleReceiver);
    }

    private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing = 0;

        ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = spacing;

            // The first row also gets top spacing, so it sits 15dp below the list's top edge.
            if (parent.getChildPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }
}
