/*
 * Runs at each app start: seeds sample tags and tasks on the first run, applies the notification
 * setting, widgets, locale and the first calendar sync, then routes onward. When
 * updateApplicationCode returns true for the current version code, a bundled video plays and
 * onCompletion moves on; otherwise home opens at once. On both paths the lock screen, if enabled,
 * is started after home so it sits on top, with shuidi_extra_return false so back cannot dismiss
 * it.
 */
package com.nortator.shuidilist.activity;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.VideoView;

import com.statusbar.util.StatusBarUtils;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.LocaleUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.activity.setting.LanguageSwitchActivity;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.reminder.RemindingService;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.util.List;

import skin.support.content.res.SkinCompatResources;

public class LaunchActivity extends BaseActivity
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppPreferences.getInstance().consumeFirstRun()) {
			createSampleTasks();
		}
		// The resident quick-add notification follows its setting at every start.
		if (AppPreferences.getInstance().isPreferNotificationState()) {
			Intent intent = new Intent(this, RemindingService.class);
			intent.setAction("com.nortator.shuidi.Reminder.NOTIFICATION");
			startService(intent);
		} else {
			NotificationManagerCompat.from(this).cancel(101);
		}
		WidgetUpdater.sendUpdateBroadcast(this);
		// Below Android N the saved language is applied to the application context on every start.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			LocaleUtils.setLocale(getApplicationContext(), AppPreferences.getInstance().getPreferredLanguage());
		}
		// The flag is set again at any start without calendar write permission, so a later start
		// after the permission is granted still runs the first sync.
		if (AppPreferences.getInstance().isFirstSyncWithCalendar()
				&& AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
			syncCalendarEvents();
		} else if (!AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
			// If the WRITE_CALENDAR permission is granted from settings, find a
			// way to sync the events.
			AppPreferences.getInstance().setFirstSyncWithCalendar(true);
		}
		if (AppPreferences.getInstance().updateApplicationCode(AppInfoUtils.getVersionCode(this))) {
			setContentView(R.layout.activity_launch);
			StatusBarUtils.setColor(this, SkinCompatResources.getInstance().getColor(R.color.base_status_bar));
			videoView = findViewById(R.id.base_content);
			videoView.setZOrderOnTop(true);
			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this);
			String path = "android.resource://" + getPackageName() + "/2131558401";
			videoView.setVideoURI(Uri.parse(path));
		} else {
			startActivity(new Intent(this, HomeIndexMainActivity.class));
			if (UserSession.getInstance().isApplicationLockEnabled()) {
				Intent intent = new Intent(this, ApplicationLockingActivity.class);
				intent.putExtra("shuidi_extra_return", false);
				startActivity(intent);
			}
			finish();
		}
	}

	/**
	 * Six sample tags and seven sample tasks, the first of each on top. The language screen gives
	 * them their texts, in the language the screens show.
	 */
	private void createSampleTasks() {
		TaskRepository repository = TaskRepository.getInstance();
		// Tag #i gets position 7 - i, so #1 gets 6 and #6 gets 1, putting #1 first.
		for (int i = 1; i <= 6; i++) {
			MainTag tag = repository.getOrCreateTag("#" + i);
			tag.setPosition(7 - i);
			tag.save();
		}
		for (int i = 1; i <= 7; i++) {
			// Tasks start with no text; i = 1 gets 7 in all three orderings and i = 7 gets 1.
			MainTask task = repository.createSimpleTask("", 0, null);
			task.setPosition(8 - i);
			task.setTagPosition(8 - i);
			task.setTagTimePosition(8 - i);
			task.save();
		}
		String language = getResources().getConfiguration().locale.getLanguage();
		// Any device language other than zh seeds the English texts.
		LanguageSwitchActivity.updateDatabaseLanguage("zh".equals(language) ? "zh" : "en");
	}

	/**
	 * Sync system calendar events.
	 */
	private void syncCalendarEvents() {
		// The sync runs on a background AsyncTask, so onCreate goes on to route without waiting
		// for it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// First push current alive tasks to calendar.
				List<MainTask> aliveTaskList = DbUtils.findAllWhere(MainTask.class,
						"Expunged=? AND Removed=? AND Expire>?", new Object[]{false, false, 0});
				for (MainTask mainTask : aliveTaskList) {
					// Times are in seconds: a task last modified at 1000 is pushed only once now
					// passes 4600, over an hour later, and only if it has no calendar event id
					// yet.
					if (mainTask.getCalendarLastModify() + 3600 < System.currentTimeMillis() / 1000
							&& mainTask.getEventId() == 0) {
						CalendarSync.pushTaskToCalendar(getApplicationContext(), mainTask);
					}
					mainTask.setCalendarLastModify((int) (System.currentTimeMillis() / 1000));
				}
				// Then import calendar events.
				CalendarSync.importCalendarEvents(getApplicationContext(),
						AppPreferences.getInstance().getCalendarAccountId());
				// Next time won't start again.
				AppPreferences.getInstance().setFirstSyncWithCalendar(false);
				return null;
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// videoView stays null on the path that goes straight to home, since only the video path
		// sets the layout.
		if (videoView != null) {
			videoView.stopPlayback();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is disabled on the launch screen.
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		startActivity(new Intent(this, HomeIndexMainActivity.class));
		// After an update the video plays with the app lock possibly on: the lock screen goes on top
		// of home here too.
		if (UserSession.getInstance().isApplicationLockEnabled()) {
			Intent intent = new Intent(this, ApplicationLockingActivity.class);
			intent.putExtra("shuidi_extra_return", false);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as the video is prepared; its end triggers onCompletion.
		mp.start();
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish fades this screen out with activity_alpha_out and no enter animation.
		overridePendingTransition(0, R.anim.activity_alpha_out);
	}
}
