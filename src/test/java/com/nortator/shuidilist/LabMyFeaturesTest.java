/*
 * Tests the member's own lab features through ProfileLaboratoryActivity and
 * ProfileFunctionActivity. Each test signs up a LabMember owning the features it needs, opens a
 * feature page from the list, then drives its switch, dialogs, lock screen, skin rows or calendar
 * sync. Server switches are awaited on UserSession with LabMember.waitFor, and local settings are
 * read back from AppPreferences. The lock tests run ApplicationLockingActivity themselves and hand
 * its result back to the page. The skin tests run DownloadSkinService after a first load fails, so
 * the skin files are in place for the next attempt.
 */
package com.nortator.shuidilist;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.ApplicationLockingActivity;
import com.nortator.shuidilist.activity.calendar.CalendarAuthorizationDialog;
import com.nortator.shuidilist.activity.personal.PersonLaboratoryActivity;
import com.nortator.shuidilist.activity.setting.DownloadSkinService;
import com.nortator.shuidilist.activity.setting.NightModeTimeDialog;
import com.nortator.shuidilist.activity.setting.ProfileFunctionActivity;
import com.nortator.shuidilist.activity.setting.ProfileLaboratoryActivity;
import com.nortator.shuidilist.database.MemberData;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.dialog.LockTimeDialog;
import com.nortator.shuidilist.widget.NumberPickerView;
import com.nortator.shuidilist.widget.SecretEditorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.List;

import skin.support.SkinCompatManager;
import skin.support.content.res.SkinCompatResources;
import skin.support.utils.SkinFileUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My lab features: the list, switching on the server, app lock, lock delay, night mode, skins, calendar. */
@RunWith(RobolectricTestRunner.class)
public class LabMyFeaturesTest {

    /**
     * The prefix of feature tokens; the feature id is appended to it, as in the page data.
     */
    private static final String LAB = "in_funpin_shuidilist_";

    /** Opens a feature's page from the list of my features, as the member does. */
    private static ProfileFunctionActivity openFromList(int fid) {
        ProfileLaboratoryActivity list = Robolectric.setupActivity(ProfileLaboratoryActivity.class);
        ListView listView = list.findViewById(R.id.base_recycler);
        // The loop bound comes from UserSession, so the list is expected to hold the session's
        // features; clicking the matching row's image starts the feature page.
        for (int i = 0; i < UserSession.getInstance().getFeaturesList().size(); i++) {
            MemberData.FeaturesList feature = (MemberData.FeaturesList) listView.getAdapter().getItem(i);
            if (feature.getFid() == fid) {
                // A fresh row is built from the adapter and clicked directly.
                listView.getAdapter().getView(i, null, listView).findViewById(R.id.adapter_image).performClick();
            }
        }
        // Only the last started activity is opened; if no row had the fid, nothing was started and
        // the intent is null.
        return open(shadowOf(list).getNextStartedActivity());
    }

    private static ProfileFunctionActivity open(Intent intent) {
        return Robolectric.buildActivity(ProfileFunctionActivity.class, intent).setup().get();
    }

    private static void toggle(Activity activity) {
        activity.findViewById(R.id.base_enable).performClick();
    }

    private static boolean checked(Activity activity) {
        return ((Checkable) activity.findViewById(R.id.base_enable)).isChecked();
    }

    /**
     * The skin tests grant both storage permissions before the page loads or downloads any skin.
     */
    private static void storage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void theListShowsMyFeaturesAndOpensTheirPages() throws Exception {
        ProfileLaboratoryActivity empty = Robolectric.setupActivity(ProfileLaboratoryActivity.class);
        // A member with no features sees the empty view, and a press on the title ends the list
        // with RESULT_OK.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.base_empty).getVisibility());
        empty.findViewById(R.id.base_title).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());

        new LabMember(105);
        ProfileLaboratoryActivity list = Robolectric.setupActivity(ProfileLaboratoryActivity.class);
        ListView listView = list.findViewById(R.id.base_recycler);
        View row = listView.getAdapter().getView(0, null, listView);
        // An owned, enabled feature's row shows the enabled tip, and its page opens with the
        // switch on.
        assertEquals(list.getString(R.string.laboratory_function_enable), ((TextView) row.findViewById(R.id.adapter_tip)).getText().toString());
        row.findViewById(R.id.adapter_image).performClick();
        ProfileFunctionActivity page = open(shadowOf(list).getNextStartedActivity());
        assertTrue(checked(page));

        page.findViewById(R.id.base_menu).performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(PersonLaboratoryActivity.class.getName(), detail.getComponent().getClassName());
        // The menu opens the feature's store page with the bare view URL, without the clientid
        // query that the store adds.
        assertEquals(String.format(ApiConfig.featureViewUrl, 105), detail.getStringExtra("com.Shuidi.URL"));
    }

    @Test
    public void hidingFinishedTasksIsSwitchedOnTheServer() throws Exception {
        new LabMember(101);
        ProfileFunctionActivity page = openFromList(101);
        toggle(page);
        LabMember.waitFor(() -> !UserSession.getInstance().hasFeature101());
        // Switching 101 off also sets the task-changed flag, which consumeTaskChanged reads and
        // clears.
        assertTrue(AppPreferences.getInstance().consumeTaskChanged());
        toggle(page);
        LabMember.waitFor(() -> UserSession.getInstance().hasFeature101());
        assertTrue(checked(page));
    }

    @Test
    public void aFeatureTheMemberDoesNotOwnCannotBeSwitchedOn() throws Exception {
        new LabMember(107);
        // A feature page for night mode, which the member does not own.
        ProfileFunctionActivity page = open(new Intent(RuntimeEnvironment.getApplication(), ProfileFunctionActivity.class)
                .putExtra("shuidi.Extra.TASK", "{\"fid\":106,\"token\":\"" + LAB + "106\",\"name\":\"Night\",\"enabled\":0}"));
        toggle(page);
        // The switch flips on at once and turns back off only after the server refuses feature
        // 106, which the member does not own.
        assertTrue(checked(page));
        LabMember.waitFor(() -> !checked(page));
        assertFalse(UserSession.getInstance().hasFeature106());
    }

    private static ApplicationLockingActivity lockScreen(ShadowActivity.IntentForResult started, String... codes) {
        assertEquals(ApplicationLockingActivity.class.getName(), started.intent.getComponent().getClassName());
        ApplicationLockingActivity lock = Robolectric.buildActivity(ApplicationLockingActivity.class, started.intent).setup().get();
        for (String code : codes) {
            ((SecretEditorLayout) lock.findViewById(R.id.base_text)).getEditor().setText(code);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        return lock;
    }

    @Test
    public void theAppLockIsSetOnTheLockScreenThenSwitchedOnTheServer() throws Exception {
        LabMember member = new LabMember(104);
        // The member owns 104, but it is switched off on the server first so the toggle turns the
        // lock on; refresh brings the session in line.
        LabMember.post(ApiConfig.switchFeatureUrl, "token", member.token, "fid", "104", "enable", "0");
        member.refresh();
        AppPreferences.getInstance().setSecretWord("111111");
        ProfileFunctionActivity page = openFromList(104);
        toggle(page);
        // Turning the lock on clears the old secret word at once, before any new code is entered.
        assertEquals("", AppPreferences.getInstance().getSecretWord());
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // Request code 5 sets a new code; turning the lock off instead uses 6 with
        // shuidi_extra_lock set.
        assertEquals(5, started.requestCode);
        // The same six-digit code entered twice sets and confirms it; lockScreen idles 600 ms
        // after each entry.
        ApplicationLockingActivity lock = lockScreen(started, "246810", "246810");
        shadowOf(page).receiveResult(started.intent, shadowOf(lock).getResultCode(), null);
        LabMember.waitFor(() -> UserSession.getInstance().isApplicationLockEnabled());

        // Four seconds of idling lets the lock change go out as the widget.Action.LOCK.CHANGED
        // broadcast.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent changed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("widget.Action.LOCK.CHANGED", changed.getAction());
    }

    @Test
    public void backingOutOfTheLockScreenPutsTheSwitchBack() throws Exception {
        LabMember member = new LabMember(104);
        LabMember.post(ApiConfig.switchFeatureUrl, "token", member.token, "fid", "104", "enable", "0");
        member.refresh();
        ProfileFunctionActivity page = openFromList(104);
        toggle(page);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        ApplicationLockingActivity lock = lockScreen(started);
        // Backing out gives the page a result without a new code, and the page turns the switch
        // back off.
        lock.onBackPressed();
        shadowOf(page).receiveResult(started.intent, shadowOf(lock).getResultCode(), null);
        assertFalse(checked(page));
    }

    @Test
    public void turningTheLockOffWithAWrongCodeLeavesItOn() throws Exception {
        LabMember member = new LabMember(104);
        // Here 104 stays enabled, so the toggle asks for the current code in order to turn the
        // lock off.
        AppPreferences.getInstance().setSecretWord("135790");
        ProfileFunctionActivity page = openFromList(104);
        toggle(page);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(6, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("shuidi_extra_lock", false));
        ApplicationLockingActivity lock = lockScreen(started, "000000");
        // A wrong code keeps the lock screen open rather than finishing it.
        assertFalse(lock.isFinishing());
        lock.onBackPressed();
        shadowOf(page).receiveResult(started.intent, shadowOf(lock).getResultCode(), null);
        shadowOf(getMainLooper()).idle();
        // Refreshing from the server shows the lock is still on there, not only on the page.
        member.refresh();
        assertTrue(UserSession.getInstance().isApplicationLockEnabled());
        assertEquals("135790", AppPreferences.getInstance().getSecretWord());
        assertTrue(checked(page));
    }

    @Test
    public void theLockDelayIsChosenInItsDialog() throws Exception {
        new LabMember(104);
        ProfileFunctionActivity page = openFromList(104);
        page.findViewById(R.id.base_content).performClick();
        LockTimeDialog dialog = LabMember.shown(page, LockTimeDialog.class);
        ((NumberPickerView) dialog.getView().findViewById(R.id.base_time)).setValue(2);
        dialog.getView().findViewById(R.id.adapter_right).performClick();
        assertEquals(300000, AppPreferences.getInstance().getIntevalTime());
        assertEquals(page.getResources().getStringArray(R.array.dialog_lock_show)[2],
                ((TextView) page.findViewById(R.id.base_tip)).getText().toString());
    }

    /** Runs the skin download that a failed load started, and waits for the files. */
    private static void downloadSkins() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadSkinService.class.getName(), intent.getComponent().getClassName());
        // The service is created and its command run directly, because Robolectric only records
        // started services; startCommand passes no flags and start id 1.
        Robolectric.buildIntentService(DownloadSkinService.class, intent).create().startCommand(0, 1);
        File folder = new File(SkinFileUtils.getSkinDir(RuntimeEnvironment.getApplication()));
        // Polls every 10 ms, for up to five seconds, until both skin files exist.
        LabMember.waitFor(() -> new File(folder, "night.skin").exists() && new File(folder, "12.skin").exists());
    }

    private static void setNightTime(ProfileFunctionActivity page, int row, int hour, int minute) {
        // Opens the time dialog for that row and sets the hour and minute pickers; the confirm
        // view then saves them.
        page.findViewById(row).performClick();
        NightModeTimeDialog dialog = LabMember.shown(page, NightModeTimeDialog.class);
        ((NumberPickerView) dialog.getView().findViewById(R.id.home_create_date)).setValue(hour);
        ((NumberPickerView) dialog.getView().findViewById(R.id.home_create_date_minute)).setValue(minute);
        dialog.getView().findViewById(R.id.home_create_date_confirm).performClick();
    }

    @Test
    public void nightModeKeepsItsTimesAndLoadsTheNightSkinInsideThem() throws Exception {
        storage();
        new LabMember(106);
        ProfileFunctionActivity page = openFromList(106);
        setNightTime(page, R.id.night_starttime, 0, 0);
        setNightTime(page, R.id.night_endtime, 23, 59);
        // Times are stored as hour times 100 plus minute, so 00:00 becomes 0 and 23:59 becomes
        // 2359; this window covers the whole day, so night mode applies right away.
        assertEquals(0, AppPreferences.getInstance().getNightModeStart());
        assertEquals(2359, AppPreferences.getInstance().getNightModeEnd());
        assertEquals("23:59", ((TextView) page.findViewById(R.id.base_time)).getText().toString());
        // The night skin file is missing, so loading fails with a toast and starts the download.
        assertEquals(page.getString(R.string.lab_night_skin_load_failed), LabMember.toast());

        downloadSkins();
        // Setting the end time again retries the load now that night.skin exists.
        setNightTime(page, R.id.night_endtime, 23, 59);
        assertEquals("night.skin", SkinCompatManager.getInstance().getCurSkinName());
        assertEquals(Color.parseColor("#1E1E1E"), SkinCompatResources.getInstance().getColor(R.color.base_status_bar));
    }

    private static View skinRow(ProfileFunctionActivity page, int position) {
        RecyclerView list = page.findViewById(R.id.base_recycler);
        // Measured and laid out by hand at 720 by 4000 px so row 5 is bound;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void skinsAreLoadedWithinTheMembersFeatureOnly() throws Exception {
        storage();
        new LabMember(107);
        ProfileFunctionActivity page = openFromList(107);
        skinRow(page, 2).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // The first tap on row 2 fails and starts the download, as night mode did.
        assertEquals(page.getString(R.string.lab_skin_load_failed), LabMember.toast());
        downloadSkins();

        skinRow(page, 2).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("2.skin", SkinCompatManager.getInstance().getCurSkinName());
        assertEquals("2.skin", AppPreferences.getInstance().getCurrentSkinType());
        // Row 2 is now the current skin in both the manager and the preferences, and its right
        // view is enabled.
        assertTrue(skinRow(page, 2).findViewById(R.id.base_right).isEnabled());

        // Row 5 needs feature 108.
        View locked = skinRow(page, 5);
        // Row 5 is disabled and tapping it changes nothing: the lab skin type stays 2 and 2.skin
        // stays current.
        assertFalse(locked.findViewById(R.id.base_text).isEnabled());
        locked.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, AppPreferences.getInstance().getLabSkinType());
        assertEquals("2.skin", SkinCompatManager.getInstance().getCurSkinName());
    }

    @Test
    public void aLockedSkinRowsHolderServesAnOpenRowAgain() throws Exception {
        new LabMember(107);
        ProfileFunctionActivity page = openFromList(107);
        View locked = skinRow(page, 5);
        RecyclerView list = page.findViewById(R.id.base_recycler);
        // Scrolling hands the holder of locked row 5 to row 1, which feature 107 opens.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(locked), 1);
        // Binding has to reset the enabled state that the locked row set, or row 1 would show as
        // disabled.
        assertTrue(locked.isEnabled());
    }

    @Test
    public void withTheSkinFeatureOffTheFirstRowsShowLocked() throws Exception {
        LabMember member = new LabMember(107);
        LabMember.post(ApiConfig.switchFeatureUrl, "token", member.token, "fid", "107", "enable", "0");
        member.refresh();
        // With 107 switched off on the server, even row 1 shows its color name but is disabled.
        View row = skinRow(openFromList(107), 1);
        assertEquals(row.getContext().getString(R.string.lab_skin_color_1), ((TextView) row.findViewById(R.id.base_text)).getText().toString());
        assertFalse(row.isEnabled());
    }

    @Test
    public void calendarSyncAsksForTheCalendarThenSyncsOnceAndShowsItsSwitch() throws Exception {
        // Registers a calendar provider under the com.android.calendar authority, so the sync has
        // a calendar store to write into.
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        // AsyncTasks run inline on the calling thread, so the sync finishes inside the permission
        // callback.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentValues phone = new ContentValues();
        phone.put(CalendarContract.Calendars.NAME, "Phone");
        // A calendar named Phone is inserted for the sync to find.
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, phone);
        MainTask task = new MainTask();
        task.setTitle("Dentist");
        // expire is in seconds, one day ahead, so the task has a time to place on the calendar.
        task.setExpire((int) (System.currentTimeMillis() / 1000L) + 86400);
        task.save();

        new LabMember(110);
        ProfileFunctionActivity page = openFromList(110);
        View row = page.findViewById(R.id.base_cover);
        // The calendar switch row stays hidden until calendar access is granted.
        assertEquals(View.INVISIBLE, row.getVisibility());
        // 1500 ms of idling lets the authorization dialog appear before its confirm view is
        // pressed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        LabMember.shown(page, CalendarAuthorizationDialog.class).getView().findViewById(R.id.dialog_ensure).performClick();
        // Confirming asks for calendar permissions with request code 5554.
        assertEquals(5554, shadowOf(page).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Robolectric does not answer permission requests by itself, so the test grants both
        // permissions and then delivers the result.
        page.onRequestPermissionsResult(5554, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, row.getVisibility());
        // The first sync put the task on the app's calendar, and took nothing back twice.
        assertFalse(AppPreferences.getInstance().isFirstSyncWithCalendar());
        List<MainTask> tasks = DbUtils.findAll(MainTask.class);
        assertEquals(1, tasks.size());
        // The single task now has a positive event id, and no second copy was created.
        assertTrue(tasks.get(0).getEventId() > 0);

        // Tapping the now-visible row turns on the system calendar display, enables the image view
        // and sets the calendar-changed flag.
        row.performClick();
        assertTrue(AppPreferences.getInstance().isLaboratorySystemCalendarShow());
        assertTrue(page.findViewById(R.id.base_image).isEnabled());
        assertTrue(AppPreferences.getInstance().consumeCalendarChanged());
    }
}
