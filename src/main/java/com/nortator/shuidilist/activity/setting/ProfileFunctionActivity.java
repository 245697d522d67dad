/*
 * Shows the settings page for one lab feature, which arrives as JSON in the "shuidi.Extra.TASK"
 * extra, and builds extra rows according to the feature's token: skin colours, lock timing,
 * syncing to the system calendar, or night-mode hours. Switch changes go either to the server
 * through switchFeatureUrl or, for the lock feature, through ApplicationLockingActivity first and
 * then setFunctionEnabled from onActivityResult. After a success, the server's answer is copied
 * into UserSession and mLaboratory, which later switch events are compared against. Calendar and
 * storage permission results come back through onRequestPermissionsResult and the EasyPermissions
 * callbacks, and night-mode changes end in applyNightMode.
 */
package com.nortator.shuidilist.activity.setting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.callback.ValueListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.ApplicationLockingActivity;
import com.nortator.shuidilist.activity.calendar.CalendarAuthorizationDialog;
import com.nortator.shuidilist.activity.personal.PersonLaboratoryActivity;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.person.Laboratory;
import com.nortator.shuidilist.dialog.LockTimeDialog;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import layout.CustomAppWidgetProvider;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import skin.support.SkinCompatManager;

public class ProfileFunctionActivity extends NavigateActivity implements View.OnClickListener, CompoundButton
	.OnCheckedChangeListener, EasyPermissions.PermissionCallbacks {

	/**
	 * Parsed once in createContentView. Its enabled flag is the last state the server confirmed,
	 * so onCheckedChanged can ignore switch changes that only restore it.
	 */
	private Laboratory mLaboratory;
	private SwitchCompat enableSwitch;
	/**
	 * Cleared only while setFunctionEnabled puts the switch back after a failure, so that this
	 * change cannot reach the lock-screen branch of onCheckedChanged.
	 */
	private boolean listenerEnabled = true;
	private TextView lockTimeText; // 离开软件时加锁到下次手动加锁的时间

	/**
	 * Holds the calendar row or the night-mode row, depending on the token.
	 * onRequestPermissionsResult reveals it only when it is INVISIBLE, which only the calendar row
	 * can be.
	 */
	private View syncItemView;
	private ImageView syncImage;

	/**
	 * Set only for the night-mode token; the night-time dialogs write into them.
	 */
	private TextView startTimeText;
	private TextView endTimeText;

	/**
	 * Finishes and returns null when the extra is missing or empty. Every later branch relies on
	 * mLaboratory being non-null.
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		String featureJson = getIntent().getStringExtra("shuidi.Extra.TASK");
		if (TextUtils.isEmpty(featureJson)) {
			finish();
			return null;
		}
		mLaboratory = JSON.parseObject(featureJson, Laboratory.class);
		setTitle(mLaboratory.getName());
		// The skin tokens return early with only the colour list, so enableSwitch and the other
		// views stay null for them.
		if (mLaboratory.getToken().equals("in_funpin_shuidilist_107") || mLaboratory.getToken().equals("in_funpin_shuidilist_108")) {  // 换肤实验显示颜色选择
			View contentView = inflater.inflate(R.layout.activity_change_skin, container, false);
			RecyclerView recyclerView = contentView.findViewById(R.id.base_recycler);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			recyclerView.setAdapter(new SkinColorAdapter(this));
			return contentView;
		}
		View contentView = inflater.inflate(R.layout.activity_function_set, container, false);
		TextView titleText = contentView.findViewById(R.id.base_title);
		titleText.setText(mLaboratory.getName());
		enableSwitch = contentView.findViewById(R.id.base_enable);
		// Reflects the stored state before the listener is attached, so this first setChecked does
		// not fire onCheckedChanged.
		enableSwitch.setChecked(mLaboratory.getEnabled() == 1);
		enableSwitch.setOnCheckedChangeListener(this);
		if (mLaboratory.getToken().equals("in_funpin_shuidilist_104")) {  // 手动加锁
			contentView.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
			View infoView = inflater.inflate(R.layout.item_function_lock_setting, (LinearLayout) contentView, false);
			((LinearLayout) contentView).addView(infoView);

			lockTimeText = infoView.findViewById(R.id.base_tip);
			// Each of the five listed stored values maps to the matching entry of
			// dialog_lock_show, and any other value shows the sixth entry. For example, a stored
			// 300000 shows opArray[2].
			long intevalTime = AppPreferences.getInstance().getIntevalTime();
			String[] opArray = getResources().getStringArray(R.array.dialog_lock_show);
			if (intevalTime == 0) {
				lockTimeText.setText(opArray[0]);
			} else if (intevalTime == 60000) {
				lockTimeText.setText(opArray[1]);
			} else if (intevalTime == 300000) {
				lockTimeText.setText(opArray[2]);
			} else if (intevalTime == 900000) {
				lockTimeText.setText(opArray[3]);
			} else if (intevalTime == 3600000) {
				lockTimeText.setText(opArray[4]);
			} else {
				lockTimeText.setText(opArray[5]);
			}
			infoView.findViewById(R.id.base_content).setOnClickListener(this);
		}

		// The row is added even without calendar write permission, but kept INVISIBLE so it still
		// takes space until a grant in onRequestPermissionsResult reveals it.
		if (mLaboratory.getToken().equals("in_funpin_shuidilist_100")
			|| mLaboratory.getToken().equals("in_funpin_shuidilist_110")) {  // 同步应用到系统日历
			syncItemView = inflater.inflate(R.layout.item_function_sync_calendar_setting, (LinearLayout) contentView, false);
			syncItemView.findViewById(R.id.base_cover).setOnClickListener(this);
			syncImage = syncItemView.findViewById(R.id.base_image);
			// 没有日历写权限时隐藏日历设置项
			if (!AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
				syncItemView.setVisibility(View.INVISIBLE);
			}
			boolean enabled = AppPreferences.getInstance().isLaboratorySystemCalendarShow();
			syncImage.setEnabled(enabled);
			((LinearLayout) contentView).addView(syncItemView);

			// If read or write access is missing, the explanation dialog opens after a 1500 ms
			// delay. Its -20000 result either shows the deny toast, when the system asks for a
			// rationale, or asks for both calendar permissions under code 5554.
			if (!EasyPermissions.hasPermissions(this,
				new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR})) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						final CalendarAuthorizationDialog commonTipsDialog = new CalendarAuthorizationDialog();
						commonTipsDialog.setListener(new IntListener() {
							@Override
							public void onItemSelected(int message) {
								if (message == -20000) {
									if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileFunctionActivity.this,
										Manifest.permission.WRITE_CALENDAR)) {
										showToast(R.string.laboratory_calendar_deny);
									} else {
										// No explanation needed, we can request the permission.
										ActivityCompat.requestPermissions(ProfileFunctionActivity.this,
											new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
											5554);
									}
								}
							}
						});
						showDialog(commonTipsDialog);
					}
				}, 1500);
			}
		}

		// Reuses syncItemView for the night-mode row. No branch above matches this token, so the
		// calendar row is never overwritten.
		if (mLaboratory.getToken().equals("in_funpin_shuidilist_106")) {  // 夜间模式
			contentView.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
			syncItemView = inflater.inflate(R.layout.item_function_night_mode_setting, (LinearLayout) contentView, false);
			syncItemView.findViewById(R.id.night_starttime).setOnClickListener(this);
			syncItemView.findViewById(R.id.night_endtime).setOnClickListener(this);
			startTimeText = syncItemView.findViewById(R.id.base_tip);
			endTimeText = syncItemView.findViewById(R.id.base_time);
			// Shows the stored hour and minute strings exactly as saved, joined with ":".
			startTimeText.setText(AppPreferences.getInstance().getNightModeStartHour() + ":" + AppPreferences.getInstance().getNightModeStartMinute());
			endTimeText.setText(AppPreferences.getInstance().getNightModeEndHour() + ":" + AppPreferences.getInstance().getNightModeEndMinute());
			((LinearLayout) contentView).addView(syncItemView);
		}
		// Every token except the skin ones ends here and shows the information menu, which onClick
		// handles through base_menu.
		menuView.setText(getResources().getString(R.string.laboratory_function_information));
		menuView.setVisibility(View.VISIBLE);
		menuView.setOnClickListener(this);
		return contentView;
	}

	/**
	 * The first check also filters out programmatic reverts. Restoring the switch to the confirmed
	 * state gives isChecked equal to the stored flag, so the method returns.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
		// 当初始状态与设置状态是相同的话，返回不处理
		if (isChecked == (mLaboratory.getEnabled() == 1)) {
			return;
		}
		// The lock feature never reaches the server from here. It starts
		// ApplicationLockingActivity with request 5 to enable or 6 to disable, and
		// onActivityResult finishes the change.
		if ("in_funpin_shuidilist_104".equals(mLaboratory.getToken()) && listenerEnabled) {
			if (isChecked) {
				// The secret word is emptied before the lock screen opens for enabling, so a new
				// one can be set there.
				AppPreferences.getInstance().setSecretWord("");
				Intent intent = new Intent(ProfileFunctionActivity.this, ApplicationLockingActivity.class);
				intent.putExtra("shuidi_extra_return", true);
				startActivityForResult(intent, 5);
			} else {
				Intent intent = new Intent(ProfileFunctionActivity.this, ApplicationLockingActivity.class);
				intent.putExtra("shuidi_extra_return", true);
				intent.putExtra("shuidi_extra_lock", true);
				startActivityForResult(intent, 6);
			}
			return;
		}
		// All other tokens post enable (1 or 0) and fid directly. Local state changes only on a
		// successful response.
		RequestParams params = ApiConfig.createParams(this);
		params.addFormDataPart("enable", isChecked ? 1 : 0);
		params.addFormDataPart("fid", mLaboratory.getFid());
		HttpRequest.post(ApiConfig.switchFeatureUrl, params, new JsonRequestCallback("启用、停用实验室某项功能") {
			@Override
			public void onJsonParsed(JSONObject jsonObject) {
				if (ApiConfig.isSuccess(jsonObject)) {
					// Session, local copy and, where they apply, the task-changed mark and the
					// skin are updated only after the server accepts.
					UserSession.getInstance().setFeatureEnabled(mLaboratory, isChecked);
					mLaboratory.setEnabled(isChecked ? 1 : 0);
					if ("in_funpin_shuidilist_101".equals(mLaboratory.getToken())) {
						AppPreferences.getInstance().markTaskChanged();
					}
					// Turning night mode on runs the time-window check. Turning it off restores
					// the saved skin, but only if the night skin is the one loaded.
					if ("in_funpin_shuidilist_106".equals(mLaboratory.getToken())) {
						if (isChecked) {
							applyNightMode();
						} else if ("night.skin".equals(SkinCompatManager.getInstance().getCurSkinName())) {
							SkinCompatManager.getInstance().loadSkin(AppPreferences.getInstance().getCurrentSkinType());
						}
					}

				} else {
					// On failure the switch goes back to the old state, which re-enters
					// onCheckedChanged and stops at its first check.
					enableSwitch.setChecked(!isChecked);
				}
			}
		});
	}

	/**
	 * Each branch returns, and clicks on any unmatched view do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (R.id.base_menu == view.getId()) {
			// With an empty long description, the feature page opens, built from featureViewUrl
			// formatted with the fid, together with this feature's JSON. Otherwise the activity
			// just closes.
			if (TextUtils.isEmpty(mLaboratory.getLong_desc())) {
				String url = String.format(ApiConfig.featureViewUrl, mLaboratory.getFid());
				Intent infoIntent = new Intent(this, PersonLaboratoryActivity.class);
				infoIntent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(mLaboratory));
				infoIntent.putExtra("com.Shuidi.URL", url);
				startActivity(infoIntent);
			} else {
				finish();
			}
			return;
		} else if (R.id.base_content == view.getId()) {
			// Only the -20000 result is applied. The chosen label is shown, then matched back to
			// its stored value, so the six array entries and the six values must stay in the same
			// order.
			final LockTimeDialog lockDialog = new LockTimeDialog();
			lockDialog.setListener(new IntListener() {
				@Override
				public void onItemSelected(int message) {
					if (message == -20000) {
						String[] opArray = getResources().getStringArray(R.array.dialog_lock_show);
						String option = lockDialog.getSelectedOption();
						lockTimeText.setText(option);
						if (option.equals(opArray[0])) {
							AppPreferences.getInstance().setIntevalTime(0);
						} else if (option.equals(opArray[1])) {
							AppPreferences.getInstance().setIntevalTime(60000);
						} else if (option.equals(opArray[2])) {
							AppPreferences.getInstance().setIntevalTime(300000);
						} else if (option.equals(opArray[3])) {
							AppPreferences.getInstance().setIntevalTime(900000);
						} else if (option.equals(opArray[4])) {
							AppPreferences.getInstance().setIntevalTime(3600000);
						} else if (option.equals(opArray[5])) {
							AppPreferences.getInstance().setIntevalTime(14400000);
						}
					}
				}
			});
			showDialog(lockDialog);
			return;
		} else if (R.id.base_cover == view.getId()) {
			// syncImage is non-null only for the calendar tokens. Its enabled state is the on/off
			// flag, and it is saved inverted before the view is flipped.
			if (syncImage != null) {
				// After the flag changes, tasks and calendar are both marked changed and the
				// widget is told to refresh.
				AppPreferences.getInstance().setLaboratorySystemCalendarShow(!syncImage.isEnabled());
				syncImage.setEnabled(!syncImage.isEnabled());
				AppPreferences.getInstance().markTaskChanged();
				AppPreferences.getInstance().markCalendarChanged();
				WidgetUpdater.sendUpdateBroadcast(this);
			}
			return;
		} else if (R.id.night_starttime == view.getId()) {
			// The start and end dialogs differ only in which preferences and which label they
			// update. Both then run applyNightMode so the current skin matches the new window.
			NightModeTimeDialog nightModeTimeDialog = new NightModeTimeDialog();
			nightModeTimeDialog.setListener(new ValueListener<String[]>() {
				@Override
				public void update(int code, String[] values) {
					if (code == -20000) {
						AppPreferences.getInstance().setNightModeStartHour(values[0]);
						AppPreferences.getInstance().setNightModeStartMinute(values[1]);
						// The comparable time is the joined digit strings. For example, "22" and
						// "30" store 2230, the same form that applyNightMode builds for the
						// current time.
						AppPreferences.getInstance().setNightModeStart(Integer.parseInt(values[0] + values[1]));
						startTimeText.setText(values[0] + ":" + values[1]);
						applyNightMode();
					}
				}
			});
			nightModeTimeDialog.setTime(AppPreferences.getInstance().getNightModeStartHour(), AppPreferences.getInstance().getNightModeStartMinute());
			showDialog(nightModeTimeDialog);
			return;
		} else if (R.id.night_endtime == view.getId()) {
			NightModeTimeDialog nightModeTimeDialog = new NightModeTimeDialog();
			nightModeTimeDialog.setListener(new ValueListener<String[]>() {
				@Override
				public void update(int code, String[] values) {
					if (code == -20000) {
						AppPreferences.getInstance().setNightModeEndHour(values[0]);
						AppPreferences.getInstance().setNightModeEndMinute(values[1]);
						AppPreferences.getInstance().setNightModeEnd(Integer.parseInt(values[0] + values[1]));
						endTimeText.setText(values[0] + ":" + values[1]);
						applyNightMode();
					}
				}
			});
			nightModeTimeDialog.setTime(AppPreferences.getInstance().getNightModeEndHour(), AppPreferences.getInstance().getNightModeEndMinute());
			showDialog(nightModeTimeDialog);
			return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only these request and result pairs reach the server; any other result of the lock screen
		// puts the switch back, which re-enters onCheckedChanged and returns at its first check.
		if (requestCode == 5 && resultCode == 2) {
			setFunctionEnabled(true);
		} else if (requestCode == 6 && resultCode == 5) {
			setFunctionEnabled(false);
		} else if (requestCode == 5 || requestCode == 6) {
			enableSwitch.setChecked(requestCode == 6);
		}
	}

	/**
	 * 启用、停用某个功能
	 *
	 * @param enable true表示启用，false表示停用
	 */
	public void setFunctionEnabled(final boolean enable) {
		// Runs only from onActivityResult, after the lock screen returned the expected result. On
		// success the widget provider gets the lock-changed broadcast after 4000 ms.
		RequestParams params = ApiConfig.createParams(this);
		params.addFormDataPart("enable", enable ? 1 : 0);
		params.addFormDataPart("fid", mLaboratory.getFid());
		HttpRequest.post(ApiConfig.switchFeatureUrl, params, new JsonRequestCallback("启用、停用实验室某项功能") {
			@Override
			public void onJsonParsed(JSONObject jsonObject) {
				if (ApiConfig.isSuccess(jsonObject)) {
					UserSession.getInstance().setFeatureEnabled(mLaboratory, enable);
					mLaboratory.setEnabled(enable ? 1 : 0);
					// 延迟通知桌面小部件锁定状态已改变
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(ProfileFunctionActivity.this, CustomAppWidgetProvider.class);
							intent.setAction("widget.Action.LOCK.CHANGED");
							sendBroadcast(intent);
						}
					}, 4000);
				} else {
					// The stored flag is still the old state, so the revert would already stop at
					// the first check in onCheckedChanged. The flag keeps it out of the lock
					// branch either way.
					listenerEnabled = false;
					enableSwitch.setChecked(!enable);
					listenerEnabled = true;
				}
			}
		});
	}

	/**
	 * Runs once, after the first calendar grant. It pushes tasks to the calendar off the main
	 * thread, imports calendar events for the saved account, and then clears the first-sync flag.
	 */
	private void syncCalendarTasks() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Selects tasks that are not expunged, not removed, with an expire value above 0,
				// and either unfinished or finished without a repeat type.
				List<MainTask> tasks = DbUtils.findAllWhere(MainTask.class,
					"Expunged=? AND Removed=? AND Expire>? AND (Finished=? OR (Finished=? AND RepeatType is NULL))",
					new Object[]{false, false, 0, false, true});
				Iterator<MainTask> iterator = tasks.iterator();
				while (iterator.hasNext()) {
					MainTask task = iterator.next();
					// A task is pushed only if it has no event id and its last calendar change is
					// more than 3600 seconds older than now. For example, 1000 + 3600 < 5000
					// passes.
					if (task.getCalendarLastModify() + 3600 < System.currentTimeMillis() / 1000 && task
						.getEventId() == 0) {
						CalendarSync.pushTaskToCalendar(getApplicationContext(), task);
					}
					// Every selected task gets the current time in seconds, whether or not it was
					// pushed.
					task.setCalendarLastModify((int) (System.currentTimeMillis() / 1000));
				}
				CalendarSync.importCalendarEvents(getApplicationContext(), AppPreferences.getInstance().getCalendarAccountId());
				AppPreferences.getInstance().setFirstSyncWithCalendar(false);
				return null;
			}
		}.execute();
	}

	/**
	 * Code 5554 is the calendar request made from the explanation dialog. The first grant result
	 * decides whether the row is revealed and the first sync runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 5554) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (syncItemView != null && syncItemView.getVisibility() == View.INVISIBLE) {
					syncItemView.setVisibility(View.VISIBLE);
				}
				if (AppPreferences.getInstance().isFirstSyncWithCalendar()) {
					syncCalendarTasks();
				}
			} else {
				showToast(R.string.laboratory_calendar_deny);
			}
		} else {
			// Codes other than 5554 are handed to EasyPermissions with this activity as the callback.
			EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		}
	}

	/**
	 * 根据设置的时间判断是否应用夜间模式
	 */
	private void applyNightMode() {
		// Builds the current time as hour digits followed by two minute digits. At 7:05, "5" has
		// one character and no leading zero, so it becomes "05" and the time is 705. At 7:00, "0"
		// becomes "00", giving 700.
		Calendar current = Calendar.getInstance(Locale.getDefault());
		String minute = "" + current.get(Calendar.MINUTE); //获取当前分钟
		if ((minute.length() < 2 && !minute.startsWith("0")) || minute.equals("0")) { //判断是否为正常分钟时间
			minute = "0" + minute;
		}
		String hour = current.get(Calendar.HOUR_OF_DAY) + ""; //获取当前小时
		if (hour.length() == 2 && hour.startsWith("0")) {  //判断是否为正常小时时间
			hour = hour.substring(1, 2);
		}
		String theTimeNow = hour + minute; //现在的时间
		boolean sunTimeEnableKids = false;  //白天状态
		boolean nightTimeEnableKids = false;  //夜间状态

		// When end is not below start, the window lies within one day. Night is applied only when
		// start <= now <= end, because night needs now >= start and day is set once now > end.
		if (AppPreferences.getInstance().getNightModeEnd() >= AppPreferences.getInstance().getNightModeStart()) {
			sunTimeEnableKids = Integer.parseInt(theTimeNow) > AppPreferences.getInstance().getNightModeEnd() ? true : false;
			nightTimeEnableKids = Integer.parseInt(theTimeNow) >= AppPreferences.getInstance().getNightModeStart() ? true : false;
		} else if (Integer.parseInt(theTimeNow) >= AppPreferences.getInstance().getNightModeStart() &&
			Integer.parseInt(theTimeNow) <= 2359 || Integer.parseInt(theTimeNow) >= 0 &&
			Integer.parseInt (theTimeNow) <= AppPreferences.getInstance ().getNightModeEnd()) {
			// When end is below start, the window crosses midnight. With start 2230 and end 700,
			// now 2300 or 600 is night and 1200 is day.
			nightTimeEnableKids = true;
		} else {
			sunTimeEnableKids = true;
		}
		// 先判断是否已经有存储权限
		String[] params = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		// From Android M on, missing storage access is requested under code 10089 and no skin is
		// changed in this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EasyPermissions.hasPermissions(this, params)) {
			EasyPermissions.requestPermissions(this, "夜间模式加载需要存储权限，是否允许?",
				10089, params);
		} else {
			// The night skin loads only if the session has the night feature, now is inside the
			// window, and the night skin is not already the current one.
			if (UserSession.getInstance().hasFeature106() && nightTimeEnableKids && !sunTimeEnableKids) { // 处于夜间时段时切换到夜间皮肤
				if (!"night.skin".equals(SkinCompatManager.getInstance().getCurSkinName())) {
					SkinCompatManager.getInstance().loadSkin("night.skin", new SkinCompatManager.SkinLoaderListener() {
						@Override
						public void onStart() {

						}

						@Override
						public void onFailed(String message) {
							// A failed load starts DownloadSkinService and tells the user.
							startService(new Intent(ProfileFunctionActivity.this, DownloadSkinService.class));
							showToast(getResources().getString(R.string.lab_night_skin_load_failed));
						}

						@Override
						public void onSuccess() {

						}
					});
				}
			} else {
				// Outside the window, or without the feature, the saved skin is restored only if
				// the night skin is the one loaded.
				if ("night.skin".equals(SkinCompatManager.getInstance().getCurSkinName())) {
					SkinCompatManager.getInstance().loadSkin(AppPreferences.getInstance().getCurrentSkinType());  // 还原到颜色前
				}
			}
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		// Acts only on code 10089, and only when one of the given permissions is permanently denied.
		if (requestCode == 10089 && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).setTitle("申请权限").setRationale("皮肤包加载需要存储权限，点击确定修改应用程序权限").build().show();
		}
	}

	/**
	 * Nothing happens when storage is granted, so the skin is applied only on the next call to
	 * applyNightMode.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
	}
}
