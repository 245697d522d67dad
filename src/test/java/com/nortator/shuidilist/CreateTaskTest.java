/*
 * Drives CreateMainTaskActivity under Robolectric through its create, date-picker, voice and edit
 * flows, then checks the MainTask rows it saves, the result it returns and whether it finishes.
 * Each test launches the activity through start, which builds and sets it up and then advances the
 * main looper by one second so posted work runs. The type, click and pickDate helpers fill fields
 * and press buttons, and each click is followed by a short idle. Saved rows are read back through
 * DbUtils, and expected times come from at, which gives whole seconds since the epoch. Tests that
 * need a calendar event call phoneCalendar before starting the activity.
 */
package com.nortator.shuidilist;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.android.providers.calendar.CalendarProvider;
import com.iflytek.cloud.SpeechUnderstander;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.activity.create.CreateUnderstandFragment;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.CreateTagAdapter;
import com.nortator.shuidilist.widget.NumberPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task editor: create, date and repeat, voice, edit. */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskTest {

    /**
     * The Robolectric application, shared by the intents, the content resolver and the permission
     * shadows below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private CreateMainTaskActivity start(Intent intent) {
        // Binds the intent to CreateMainTaskActivity, so callers can pass a bare intent or one
        // carrying only extras; setup() then creates, starts and resumes the activity.
        CreateMainTaskActivity activity = Robolectric.buildActivity(CreateMainTaskActivity.class,
                intent.setClass(app, CreateMainTaskActivity.class)).setup().get();
        // Advances the paused main looper by one second so work the activity posts during start-up
        // has run before the test touches its views.
        idle(1000);
        return activity;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task due within that span, delayed
        // ones included.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // The 100 ms idle afterwards lets posted handlers settle before the next step reads the
        // views.
        activity.findViewById(id).performClick();
        idle(100);
    }

    private static List<MainTask> tasks() {
        // Tests take get(0) as the task just saved, which holds while only one row exists.
        return DbUtils.findAll(MainTask.class);
    }

    /** A phone calendar, with the app allowed to write to it. */
    private void phoneCalendar() {
        // Registers CalendarProvider under the com.android.calendar authority so CalendarContract
        // URIs resolve inside the test.
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        ContentValues phone = new ContentValues();
        phone.put(CalendarContract.Calendars.NAME, "Phone");
        // One calendar named Phone gives the app a calendar to add events to; the checks on
        // getEventId() > 0 depend on it.
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, phone);
        // Grants both calendar permissions up front, so the activity's permission checks pass
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Test
    public void plusCreatesTaggedTaskForTodayAndReturnsIt() {
        // The calendar must exist before start so the saved task can get an event id.
        phoneCalendar();
        CreateMainTaskActivity activity = start(new Intent());

        type(activity, R.id.home_create_editor_input, "Buy milk");
        // The tag menu reveals the auto-complete tag field that the next line types into.
        click(activity, R.id.home_create_menu_tag);
        type(activity, R.id.home_create_editor_auto, "#shop");
        // The today preset sets the expire to the next whole hour of today, the value
        // ApiConfig.getNextHourToday gives.
        click(activity, R.id.home_create_menu_today);
        click(activity, R.id.base_enable);

        MainTask task = tasks().get(0);
        assertEquals("Buy milk", task.getTitle());
        assertEquals("#shop", task.getTagName());
        // Expire is stored in seconds, so the calendar's millisecond time is divided by 1000.
        assertEquals(ApiConfig.getNextHourToday().getTimeInMillis() / 1000L, task.getExpire());
        assertTrue(task.getEventId() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the saved task as fastjson text under shuidi.Extra.TASK;
        // parsing it back and matching the uuid shows that the returned task is the stored one.
        MainTask returned = JSON.parseObject(shadowOf(activity).getResultIntent().getStringExtra("shuidi.Extra.TASK"), MainTask.class);
        assertEquals(task.getUuid(), returned.getUuid());
        // Saving also broadcasts widget.Action.UPDATE, and it is the first broadcast the app sends
        // in this test.
        assertEquals("widget.Action.UPDATE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
    }

    private static void pickDate(Activity activity, int dayIndex, int hour, int minute, int unitIndex) {
        // Opens the date panel, sets its four pickers directly and confirms. In these tests day
        // index 181, 182 and 183 land one, two and three days from today, as the assertions
        // against at show.
        click(activity, R.id.home_create_menu_select);
        ((NumberPickerView) activity.findViewById(R.id.home_create_date)).setValue(dayIndex);
        ((NumberPickerView) activity.findViewById(R.id.home_create_date_hour)).setValue(hour);
        ((NumberPickerView) activity.findViewById(R.id.home_create_date_minute)).setValue(minute);
        ((NumberPickerView) activity.findViewById(R.id.home_create_date_unity)).setValue(unitIndex);
        click(activity, R.id.home_create_date_confirm);
    }

    private static int at(int daysFromToday, int hour, int minute) {
        // Uses the default time zone. A negative daysFromToday gives a past day; for example,
        // at(2, 7, 45) is two days ahead at 07:45:00, in whole seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    private static void clickInDialog(Activity activity, int id) {
        // Finds the showing dialog by scanning the support fragments for a DialogFragment that has
        // a view, then clicks the view with that id inside it; if no dialog is showing, nothing is
        // clicked.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null) {
                fragment.getView().findViewById(id).performClick();
            }
        }
        idle(100);
    }

    @Test
    public void tagFieldCompletesFromStoredTagsLoneHashIsNoTagTomorrowPreset() {
        // Two stored tags for the auto-complete adapter to match against.
        TaskRepository.getInstance().getOrCreateTag("#work");
        TaskRepository.getInstance().getOrCreateTag("#home");
        CreateMainTaskActivity activity = start(new Intent());
        type(activity, R.id.home_create_editor_input, "Call Anna");
        click(activity, R.id.home_create_menu_tag);
        AutoCompleteTextView tags = activity.findViewById(R.id.home_create_editor_auto);
        // Opening the tag field pre-fills a lone #.
        assertEquals("#", tags.getText().toString());
        tags.setText("#wo");
        CreateTagAdapter adapter = (CreateTagAdapter) tags.getAdapter();
        // For #wo the adapter reports two entries, with #work at index 1.
        assertEquals(2, adapter.getCount());
        assertEquals("#work", adapter.getTagAt(1).getTagName());

        // A bare # counts as no tag, so the saved task's tag name is null.
        tags.setText("#");
        click(activity, R.id.home_create_menu_tomorrow);
        click(activity, R.id.base_enable);
        MainTask task = tasks().get(0);
        assertNull(task.getTagName());
        // getTomorrowMorning is in milliseconds, hence the division to match the stored seconds.
        assertEquals(ApiConfig.getTomorrowMorning() / 1000L, task.getExpire());
    }

    @Test
    public void pickedDateTimeAndRepeatUnitAreSaved() {
        CreateMainTaskActivity activity = start(new Intent());
        type(activity, R.id.home_create_editor_input, "Swim");
        // Day index 182 at 07:45 with unit index 2; the assertions tie these to two days ahead,
        // calendar unit 8192 and a weekly RRULE.
        pickDate(activity, 182, 7, 45, 2);
        // After confirming, the base_bottom view is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.base_bottom).getVisibility());
        click(activity, R.id.base_enable);
        MainTask task = tasks().get(0);
        assertEquals(at(2, 7, 45), task.getExpire());
        assertEquals(8192, task.getCalendarUnit());
        assertTrue(task.getRepeatType().startsWith("RRULE:FREQ=WEEKLY"));
    }

    @Test
    public void emptyTitleIsRefused() {
        CreateMainTaskActivity activity = start(new Intent());
        // A title of only whitespace counts as empty: no row is saved and the activity stays open.
        type(activity, R.id.home_create_editor_input, "   ");
        click(activity, R.id.base_enable);
        assertTrue(tasks().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void voiceFillsTitleAndTime() {
        // The recording permission lets the enable button start voice input without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the after-analysis action on, the understood speech fills the editor for review
        // instead of being saved.
        AppPreferences.getInstance().setAfterAnalysisAction(true);
        CreateMainTaskActivity activity = start(new Intent());
        // With an empty title, the enable button opens voice input, shown by base_cover becoming
        // visible.
        click(activity, R.id.base_enable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.base_cover).getVisibility());
        // The content becomes the title, and clock with date CURRENT_DAY becomes today at 18:30.
        SpeechUnderstander.speak("{\"content\":\"Call mom\",\"clock\":\"18:30:00\",\"date\":\"CURRENT_DAY\"}");
        click(activity, R.id.home_create_menu_finish);
        assertEquals("Call mom", ((EditText) activity.findViewById(R.id.home_create_editor_input)).getText().toString());
        // The time field keeps the chosen time, in seconds, as its view tag.
        assertEquals(at(0, 18, 30), activity.findViewById(R.id.home_create_editor_time).getTag());
        assertTrue(tasks().isEmpty());
    }

    @Test
    public void voiceSavesAtOnceWithoutEditAfterAnalysis() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the action off, the understood speech is saved at once.
        AppPreferences.getInstance().setAfterAnalysisAction(false);
        CreateMainTaskActivity activity = start(new Intent());
        click(activity, R.id.base_enable);
        ((CreateUnderstandFragment) activity.getFragment()).onEndOfSpeech();
        // Ending the speech alone does not close the activity; it waits for the result.
        assertFalse(activity.isFinishing());
        SpeechUnderstander.speak("{\"content\":\"Call mom\",\"clock\":\"18:30:00\",\"date\":\"CURRENT_DAY\"}");
        click(activity, R.id.home_create_menu_finish);
        MainTask task = tasks().get(0);
        assertEquals("Call mom", task.getTitle());
        assertEquals(at(0, 18, 30), task.getExpire());
        assertTrue(activity.isFinishing());
    }

    private CreateMainTaskActivity edit(MainTask task) {
        // Opens the editor on an existing task by passing it as fastjson text in the same extra
        // the activity returns its result in.
        return start(new Intent().putExtra("shuidi.Extra.TASK", JSON.toJSONString(task)));
    }

    @Test
    public void modifySwipeEditsTheTask() {
        // Tomorrow at 09:00 with no tag.
        MainTask task = TaskRepository.getInstance().createSimpleTask("Read", at(1, 9, 0), null);
        CreateMainTaskActivity activity = edit(task);
        assertEquals("Read", ((EditText) activity.findViewById(R.id.home_create_editor_input)).getText().toString());
        type(activity, R.id.home_create_editor_input, "Read a book");
        // Day index 183 at 20:00 with unit index 0; the stored time shows it lands three days
        // ahead and replaces the earlier time.
        pickDate(activity, 183, 20, 0, 0);
        click(activity, R.id.base_enable);
        MainTask stored = tasks().get(0);
        assertEquals("Read a book", stored.getTitle());
        assertEquals(at(3, 20, 0), stored.getExpire());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** Opens the date panel of that task's editor, confirms it untouched and saves; the stored time. */
    private int confirmedUntouched(int expire) {
        MainTask task = TaskRepository.getInstance().createSimpleTask("Old", expire, null);
        CreateMainTaskActivity activity = edit(task);
        // Opening and confirming the date panel without moving the pickers must not shift the
        // stored day, even for a day the pickers start from today.
        click(activity, R.id.home_create_menu_select);
        click(activity, R.id.home_create_date_confirm);
        click(activity, R.id.base_enable);
        // Reads the row back by uuid, so the result is that task's stored time.
        return DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()}).getExpire();
    }

    @Test
    public void aPastDayIsKeptThroughTheDatePanel() {
        // Yesterday, and a day 200 days back, must both come back unchanged.
        assertEquals(at(-1, 10, 0), confirmedUntouched(at(-1, 10, 0)));
        assertEquals(at(-200, 9, 0), confirmedUntouched(at(-200, 9, 0)));
    }

    @Test
    public void repeatWithNewDateCanChangeThisOneOnly() {
        phoneCalendar();
        TaskRepository repository = TaskRepository.getInstance();
        // A repeating task starting tomorrow at 08:00, with calendar unit 16 and the rule
        // buildRRule makes for that unit and time.
        MainTask task = repository.createTaskWithCalendarUnit("Run", at(1, 8, 0), null, 16, repository.buildRRule(16, at(1, 8, 0)));
        CreateMainTaskActivity activity = edit(task);
        // Moves the time to 10:00 on day index 181, one day ahead, with unit index 1.
        pickDate(activity, 181, 10, 0, 1);
        click(activity, R.id.base_enable);
        // dialog_top chooses to change only this occurrence: the series row moves to its next
        // date, two days ahead at 08:00, and a new non-repeating row takes the new time with its
        // own calendar event.
        clickInDialog(activity, R.id.dialog_top);
        MainTask series = DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()});
        assertEquals(at(2, 8, 0), series.getExpire());
        // The one-off row is the only row with a different uuid.
        MainTask single = DbUtils.findFirst(MainTask.class, "Uuid<>?", new Object[]{task.getUuid()});
        assertEquals(at(1, 10, 0), single.getExpire());
        assertEquals(0, single.getCalendarUnit());
        assertTrue(single.getEventId() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void repeatWithNewUnitAsksBeforeChangingAll() {
        TaskRepository repository = TaskRepository.getInstance();
        MainTask task = repository.createTaskWithCalendarUnit("Run", at(1, 8, 0), null, 16, repository.buildRRule(16, at(1, 8, 0)));
        CreateMainTaskActivity activity = edit(task);
        pickDate(activity, 181, 8, 0, 3);
        click(activity, R.id.base_enable);
        // Changing the repeat unit asks first, so the activity stays open until the dialog is
        // answered.
        assertFalse(activity.isFinishing());
        // Here dialog_top applies the change to the whole series: one row remains, with unit 8 and
        // a monthly rule.
        clickInDialog(activity, R.id.dialog_top);
        MainTask stored = tasks().get(0);
        assertEquals(1, tasks().size());
        assertEquals(8, stored.getCalendarUnit());
        assertTrue(stored.getRepeatType().startsWith("RRULE:FREQ=MONTHLY"));
        assertTrue(activity.isFinishing());
    }
}
