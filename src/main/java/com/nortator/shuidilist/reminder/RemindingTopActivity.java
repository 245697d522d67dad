/*
 * Shows due reminder tasks over the lock screen, parsed from JSON extras, and lets the user
 * complete, reopen or delay each one. onCreate parses the first task, wires the adapter's child
 * clicks and starts vibration and sound. onNewIntent puts later tasks at the top of the same list.
 * Completing a task updates the repository, calendar, widget and finishedTaskIds, and closes the
 * page 1.5 s after every shown row is finished. Delaying goes through RemindDelayDialog and
 * finishWithMessage, which reschedules the task and closes the page at once.
 */
package com.nortator.shuidilist.reminder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.alibaba.fastjson.JSON;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.SoundPlayer;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Task reminder page shown over the lock screen.
 *
 */
public class RemindingTopActivity extends BaseActivity implements
    View.OnClickListener {

    private RemindingTaskAdapter taskAdapter;
    /**
     * UUIDs of tasks finished on this page. Its size is compared with the adapter's item count, so
     * it must grow and shrink in step with completions and reopens.
     */
    private List<String> finishedTaskIds = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    /**
     * Background loader for the long sound, kept so that a new play or onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Void> soundTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are added before the content is set, so the page turns the screen on and shows
        // above the keyguard; onPause removes them.
        addWindowFlags(getWindow());
        setContentView(R.layout.activity_reminding_top);
        String jsonTask = getIntent().getStringExtra("com.nortator.shuidi.Reminding.TASK");
        // Without task JSON there is nothing to show, so the page closes before any view setup and
        // taskAdapter stays null.
        if (TextUtils.isEmpty(jsonTask)) {
            finish();
            return;
        }
        findViewById(R.id.base_cancel).setOnClickListener(this);
        findViewById(R.id.base_empty).setOnClickListener(this);

        // task is only one
        taskAdapter = new RemindingTaskAdapter(this);
        // The alarm payload carries the whole task as JSON, so the row shows the task as it was
        // when the alarm was scheduled, not a fresh database read.
        MainTask mainTask = JSON.parseObject(jsonTask, MainTask.class);
        taskAdapter.addTask(mainTask);
        taskAdapter.setOnItemChildClickListener(new ItemChildClickListener<MainTask>() {
            @Override
            public void onItemChildClick(MainTask task, View v) {
                // The check image toggles completion, and the swipe delay button opens the delay
                // options.
                if (v.getId() == R.id.adapter_image) {
                    completeTask(task);
                    return;
                }
                if (v.getId() == R.id.adapter_swipe_delay) {
                    showDelayOptions(task);
                    return;
                }
            }
        });
        RecyclerView recycler = findViewById(R.id.base_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(taskAdapter);

        playReminderSound();

        // refresh the list of tasks
        WidgetUpdater.sendUpdateBroadcast(this);
    }

    /**
     * Matches each delay dialog option against the codes its onClick reports. The -10000 close
     * code matches none of them, so closing the dialog changes nothing.
     */
    private void showDelayOptions(final MainTask task) {
        RemindDelayDialog dialog = new RemindDelayDialog();
        dialog.setLayoutResId(R.layout.dialog_remind_delay);
        dialog.setTopText(getResources().getString(R.string.remind_delay_10minute));
        dialog.setCenterText(getResources().getString(R.string.remind_delay_30minute));
        dialog.setBottomText(getResources().getString(R.string.remind_delay_tomorrow));
        dialog.setOptionListener(new IntListener() {
            @Override
            public void onItemSelected(int optionIndex) {
                if (optionIndex == -20000) {
                    // 10 minutes
                    task.setExpire(task.getExpire() + 10 * 60);
                    task.save();
                    finishWithMessage(task, R.string.remind_delay_10minute_done);
                    return;
                }
                if (optionIndex == -30000) {
                    // 30 minutes
                    task.setExpire(task.getExpire() + 30 * 60);
                    task.save();
                    finishWithMessage(task, R.string.remind_delay_30minute_done);
                    return;
                }
                if (optionIndex == -12300) {
                    // The tomorrow option hands the expire change to the repository instead of
                    // adding seconds here.
                    TaskRepository.getInstance().setExpireToNow(task);
                    finishWithMessage(task, R.string.remind_delay_tomorrow_done);
                }
            }
        });
        showDialog(dialog);
    }

    /**
     * Refreshes the row, reschedules the alarm for the new expire, notifies the widget and
     * preferences, and updates the calendar event only with WRITE_CALENDAR permission. The page
     * then closes, even if other tasks remain in the list.
     */
    private void finishWithMessage(MainTask task, @StringRes int message) {
        taskAdapter.notifyItemChanged(taskAdapter.getTasks().indexOf(task));
        TaskRepository.getInstance().scheduleTaskAlarm(this, task);

        // refresh the list of tasks
        WidgetUpdater.sendUpdateBroadcast(this);
        AppPreferences.getInstanceWithContext(this).markTaskChanged();
        showToast(message);
        if (AppInfoUtils.hasPermission(RemindingTopActivity.this, Manifest.permission.WRITE_CALENDAR)) {
            CalendarSync.updateCalendarEvent(this, task);
        }

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later reminder arrives here when this page is already open and is placed at the top of
        // the list. An empty extra is ignored.
        String jsonTask = intent.getStringExtra("com.nortator.shuidi.Reminding.TASK");
        if (!TextUtils.isEmpty(jsonTask)) {
            MainTask mainTask = JSON.parseObject(jsonTask, MainTask.class);
            taskAdapter.insertTask(0, mainTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final View topContainer = findViewById(R.id.base_linear);
        // Slides the container up from one own height below (Y goes from 1 to 0 of its height)
        // over 300 ms. This happens only while it is not yet visible, so it runs once rather than
        // on every resume.
        if (topContainer.getVisibility() != View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
            animation.setInterpolator(new AccelerateInterpolator(1.5f));
            animation.setDuration(300);
            topContainer.setVisibility(View.VISIBLE);
            topContainer.setAnimation(animation);
        }
    }

    @Override
    protected void onPause() {
        // After a pause the page no longer turns the screen on or shows over the lock screen.
        clearWindowFlags(getWindow());
        super.onPause();
    }

    /**
     * Toggles a task. A finished task is reopened; a repeating task gets a finished copy while the
     * original moves to its next occurrence; a one-off task is finished. Each completion adds the
     * UUID to finishedTaskIds, and once that count equals the adapter's row count the page closes
     * after 1500 ms.
     */
    public void completeTask(MainTask task) {
        // refresh the list of tasks
        WidgetUpdater.sendUpdateBroadcast(this);
        AppPreferences.getInstanceWithContext(this).markTaskChanged();

        // Reopening puts the task back into the calendar and removes its id, so the close count
        // drops again.
        if (task.isFinished()) {
            // set a task from finished to unfinished
            TaskRepository.getInstance().reopenTask(task);
            if (AppInfoUtils.hasPermission(RemindingTopActivity.this, Manifest.permission.WRITE_CALENDAR)) {
                CalendarSync.pushTaskToCalendar(this, task);
            }
            taskAdapter.notifyItemChanged(taskAdapter.getTasks().indexOf(task));
            finishedTaskIds.remove(task.getUuid());
            return;
        }
        if (!TextUtils.isEmpty(task.getRepeatType())) {
            // set a repeat task to finished
            MainTask finishedTask = TaskRepository.getInstance().createFinishedCopy(task);

            // The copy is made before advanceRepeatTask so it keeps the current occurrence's data,
            // and it then takes the original's row in the list.
            TaskRepository.getInstance().advanceRepeatTask(task);
            taskAdapter.replaceTask(task, finishedTask);
        } else {
            TaskRepository.getInstance().finishTask(task);

            if (AppInfoUtils.hasPermission(RemindingTopActivity.this, Manifest.permission.WRITE_CALENDAR)) {
                // Only a task with a positive event id has a calendar event to remove.
                if(task.getEventId() > 0) {
                    CalendarSync.removeTaskFromCalendar(this, task);
                }
            }

            taskAdapter.notifyItemChanged(taskAdapter.getTasks().indexOf(task));
        }
        // With two rows, the first completion makes the size 1 and the page stays open; the second
        // makes it 2 and schedules the close.
        finishedTaskIds.add(task.getUuid());

        if (finishedTaskIds.size() == taskAdapter.getItemCount()) {
            // The 1.5 s delay leaves the updated row visible for a moment before the page closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1500);
        }
    }

    /**
     * Both the cancel button and the empty area close the page.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Gives the next screen no enter animation and fades this page out with
        // activity_alpha_out.
        overridePendingTransition(0, R.anim.activity_alpha_out);
    }

    private void addWindowFlags(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private void clearWindowFlags(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @SuppressLint("StaticFieldLeak")
    private void playReminderSound() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(3000);
        if (AppPreferences.getInstance().getRemindTimes() < 3) {
            SoundPlayer.getInstance().load(this, AppPreferences.getInstance().getRemindType() +
                AppPreferences.getInstance().getRemindTimes() + ".mp3");
        } else {
            // Any earlier sound task still running is cancelled before a new one is created.
            if (soundTask != null && !soundTask.isCancelled()) {
                soundTask.cancel(true);
            }
            soundTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    AssetManager assetManager = getAssets();
                    try {
                        AssetFileDescriptor fd = assetManager.openFd(
                            AppPreferences.getInstance().getRemindType() + "5.mp3");
                        // The player is created on first use and reset if it is already playing.
                        if (mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                        }
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.reset();
                        }
                        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        // The player is released once playback ends.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            soundTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and cancels the sound loader so that nothing keeps playing after the
        // page is gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (soundTask != null && !soundTask.isCancelled()) {
            soundTask.cancel(true);
            soundTask = null;
        }
    }
}
