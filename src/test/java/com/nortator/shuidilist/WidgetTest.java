/*
 * Covers the home-screen widget under Robolectric: its configuration screen, the rows its
 * RemoteViews factory builds, completing from a row, locking, the tag filter, button wiring,
 * disabling, and quick add by text or voice. Widgets are placed through the shadow
 * AppWidgetManager. Each widget's WidgetConfig is saved under the key shuidi_widget_config plus
 * the widget id, which is how the provider and the factory find its theme, transparency and tag.
 * Tasks are made through TaskRepository and read back through DbUtils. Broadcasts are either sent
 * and drained by idling the main looper, or handed straight to a fresh provider with the
 * application context.
 */
package com.nortator.shuidilist;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.SpeechUnderstander;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.database.index.WidgetConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import layout.CustomAppWidgetProvider;
import layout.CustomWidgetActivity;
import layout.CustomWidgetSelectTagActivity;
import layout.CustomWidgetSettingActivity;
import layout.CustomWidgetUpdateService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget: configuring, its rows, completing from a row, the tag filter and quick add. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Shared TaskRepository singleton used by every test to create tags and tasks.
     */
    private final TaskRepository repository = TaskRepository.getInstance();
    /**
     * The application and its widget manager are fetched before each test, since each test gets a
     * fresh Robolectric application.
     */
    private Application app;
    private AppWidgetManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
    }

    /**
     * Returns an expiry in epoch seconds, now plus the given hours; for example, 2 adds 7200
     * seconds. The cast to int matches expiries stored in seconds.
     */
    private static int inHours(int hours) {
        return (int) (System.currentTimeMillis() / 1000L) + hours * 3600;
    }

    /**
     * Places a widget bound to the provider and saves its config directly: white theme, alpha 100,
     * and the given tag. An empty tag means no filter, so rows show every tag. The new widget id
     * is returned for lookups.
     */
    private int placeWidget(String selectTag) {
        int id = shadowOf(manager).createWidget(CustomAppWidgetProvider.class, R.layout.widget_index_layout);
        WidgetConfig config = new WidgetConfig();
        config.setKey("shuidi_widget_config" + id);
        config.setType("customWidget");
        config.setTheme("white");
        config.setAlpa(100);
        config.setSelectTag(selectTag);
        config.save();
        return id;
    }

    /**
     * Finds a widget's config by the same key that placing and configuring use; the result is null
     * if none was saved.
     */
    private static WidgetConfig config(int id) {
        return DbUtils.findFirst(WidgetConfig.class, "Key=?", new Object[]{"shuidi_widget_config" + id});
    }

    /**
     * Builds the update service and asks it for the factory of one widget id. onCreate loads the
     * rows, so the returned factory is ready to count. Later data changes need onDataSetChanged.
     */
    private RemoteViewsService.RemoteViewsFactory rows(int id) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(CustomWidgetUpdateService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        return factory;
    }

    /**
     * Inflates each row's RemoteViews into a throwaway FrameLayout parent to read its title, in
     * row order.
     */
    private List<String> titles(RemoteViewsService.RemoteViewsFactory factory) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            titles.add(text(factory.getViewAt(i).apply(app, new FrameLayout(app)), R.id.adapter_title));
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sends the provider's FINISH action with the task as JSON and drains the looper so the
     * provider has handled it on return. A task carrying only its uuid is enough to dismiss a tip
     * row, as the rows test shows.
     */
    private void tapRowCheck(MainTask task) {
        app.sendBroadcast(new Intent(app, CustomAppWidgetProvider.class).setAction("widget.Action.FINISH")
                .putExtra("shuidi.Extra.TASK", JSON.toJSONString(task)));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Robolectric keeps placed widgets per context and would hand an activity's broadcast to the
     * provider with the activity's context; as on a device, the provider gets it here with the
     * context that placed the widget, and the queued copy is dropped.
     */
    private Intent deliverLastBroadcast() {
        // The broadcast of interest is the newest one sent, so it is taken from the end of the
        // list.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        ((ShadowPausedMessageQueue) Shadow.extract(getMainLooper().getQueue())).reset();
        // A fresh provider receives the intent with the application context, which is the context
        // that placed the widgets. Resetting the queue first drops every pending main-looper
        // message, not only this broadcast's queued copy.
        new CustomAppWidgetProvider().onReceive(app, intent);
        return intent;
    }

    /**
     * Lists alarms scheduled through the AlarmManager of the given context.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Re-reads a task by uuid, because the object passed in is not updated when the provider
     * changes the stored row.
     */
    private static MainTask stored(MainTask task) {
        return DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()});
    }

    /**
     * Turns off the three tip rows, so row counts and indices in a test cover only tasks.
     */
    private void disableTips() {
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.disableWidgetTipsText();
        preferences.disableWidgetTipsVoice();
        preferences.disableWidgetTipsFinish();
    }

    @Test
    public void configuringSavesTheThemeAndTransparency() {
        int id = shadowOf(manager).createWidget(CustomAppWidgetProvider.class, R.layout.widget_index_layout);
        Intent intent = new Intent(app, CustomWidgetSettingActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        CustomWidgetSettingActivity activity = Robolectric.buildActivity(CustomWidgetSettingActivity.class, intent).setup().get();
        // base_right switches the theme to black; the seek bar's progress is shown as a
        // percentage.
        activity.findViewById(R.id.base_right).performClick();
        ((SeekBar) activity.findViewById(R.id.base_bottom)).setProgress(40);
        assertEquals("40%", text(activity.getWindow().getDecorView(), R.id.base_tip));
        // Confirming saves the config and broadcasts the update carrying the widget id as
        // config_widgetID.
        activity.findViewById(R.id.base_ensure).performClick();
        assertEquals(id, deliverLastBroadcast().getIntExtra("config_widgetID", 0));

        WidgetConfig config = config(id);
        assertEquals("black", config.getTheme());
        assertEquals(40, config.getAlpa());
        // No tag was chosen, so the empty tag is saved and the title reads the all-tags label.
        assertEquals("", config.getSelectTag());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("所有", text(widget, R.id.base_title));
        // Transparency scales the black background's alpha: 40 percent of 255 is 102, which is
        // 0x66, giving #66000000.
        assertEquals(Color.parseColor("#66000000"),
                ((ColorDrawable) widget.findViewById(R.id.base_container).getBackground()).getColor());
    }

    @Test
    public void rowsListUnfinishedTasksAfterTheTipsAndTheirCheckCompletesThem() {
        int id = placeWidget("");
        MainTask report = repository.createSimpleTask("Write report", inHours(2), repository.getOrCreateTag("#work"));
        repository.createSimpleTask("Water plants", 0, null);
        repository.finishTask(repository.createSimpleTask("Old", 0, null));

        RemoteViewsService.RemoteViewsFactory factory = rows(id);
        // Three tip rows plus the two unfinished tasks make five. The finished Old task is left
        // out.
        assertEquals(5, factory.getCount());
        assertEquals(app.getString(R.string.widget_tip_editor), titles(factory).get(0));
        // The last row is the timed, tagged task: it shows its tag, and its content is visible
        // because the app is not locked.
        View row = factory.getViewAt(4).apply(app, new FrameLayout(app));
        assertEquals("#work", text(row, R.id.adapter_tip));
        assertEquals(View.VISIBLE, row.findViewById(R.id.adapter_content).getVisibility());

        // Completing from a row marks the stored task finished and shows the done toast.
        tapRowCheck(report);
        assertTrue(stored(report).isFinished());
        assertEquals(app.getString(R.string.widget_task_done), ShadowToast.getTextOfLatestToast());
        // A tip row is dismissed by its fixed uuid rather than by a stored task.
        MainTask tip = new MainTask();
        tip.setUuid("custom_uuid_tip_editor");
        tapRowCheck(tip);
        // The factory keeps its old rows until onDataSetChanged. After reloading, two tips remain
        // plus Water plants, making three, with Water plants last.
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount());
        assertEquals("Water plants", titles(factory).get(2));
    }

    @Test
    public void aRepeatingTaskCompletedFromTheWidgetMovesToItsNextTime() {
        // The task was due an hour ago and repeats with unit 16 and the rule built for that unit
        // and expiry.
        int expire = inHours(-1);
        MainTask daily = repository.createTaskWithCalendarUnit("Stretch", expire, null, 16,
                repository.buildRRule(16, expire));
        tapRowCheck(daily);
        MainTask after = stored(daily);
        // Completing a repeating task keeps it and moves its expiry one day forward, from expire
        // to expire + 86400, about 23 hours from now. One alarm is scheduled for that next time.
        assertEquals(expire + 24 * 3600, after.getExpire());
        assertEquals(1, alarms(app).size());
    }

    @Test
    public void aLockedAppHidesTheWidgetsContent() {
        // A member whose feature list enables this token, plus a secret word, puts the app in the
        // locked state that the widget checks.
        UserSession.getInstance().saveMember(JSONObject.parseObject(
                "{\"features\":[{\"token\":\"in_funpin_shuidilist_104\",\"enabled\":1}]}"), app);
        AppPreferences.getInstance().setSecretWord("135790");
        int id = placeWidget("");
        disableTips();
        repository.createSimpleTask("Secret plan", 0, null);

        RemoteViewsService.RemoteViewsFactory factory = rows(id);
        // While locked, a row keeps its place but its content is invisible.
        assertEquals(View.INVISIBLE, factory.getViewAt(0).apply(app, new FrameLayout(app))
                .findViewById(R.id.adapter_content).getVisibility());
        // After the lock-changed broadcast the provider redraws the widget with its base_tip
        // visible.
        app.sendBroadcast(new Intent(app, CustomAppWidgetProvider.class).setAction("widget.Action.LOCK.CHANGED"));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.base_tip).getVisibility());
    }

    @Test
    public void theTagFilterNarrowsTheRows() {
        int id = placeWidget("");
        disableTips();
        repository.createSimpleTask("Write report", 0, repository.getOrCreateTag("#work"));
        repository.createSimpleTask("Buy bread", 0, repository.getOrCreateTag("#home"));
        repository.getOrCreateTag("#garden");

        Intent intent = new Intent(app, CustomWidgetSelectTagActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        CustomWidgetSelectTagActivity activity = Robolectric.buildActivity(CustomWidgetSelectTagActivity.class, intent)
                .setup().visible().get();
        RecyclerView recycler = activity.findViewById(R.id.base_recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // The picker starts with the all-tags entry, followed by every tag. That is four entries,
        // the three tags included, even though #garden has no task.
        assertEquals("#所有", text(recycler.getChildAt(0), R.id.base_content));
        assertEquals(4, recycler.getAdapter().getItemCount());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if ("#home".equals(text(recycler.getChildAt(i), R.id.base_content))) {
                // The tag rows are searched by text, so the test does not depend on the order the
                // tags are listed in.
                recycler.getChildAt(i).performClick();
            }
        }
        // Picking a tag saves it, finishes the picker and broadcasts TAG.CHANGED for the provider
        // to redraw.
        assertEquals("widget.Action.TAG.CHANGED", deliverLastBroadcast().getAction());

        assertEquals("#home", config(id).getSelectTag());
        assertTrue(activity.isFinishing());
        // The widget title shows the tag without its leading #, and the rows keep only tasks
        // carrying that tag.
        assertEquals("home", text(shadowOf(manager).getViewFor(id), R.id.base_title));
        List<String> titles = titles(rows(id));
        assertEquals(1, titles.size());
        assertEquals("Buy bread", titles.get(0));

        // Switching the saved tag to one with no tasks and tips off leaves no rows at all.
        WidgetConfig config = config(id);
        config.setSelectTag("#garden");
        config.save();
        assertEquals(0, rows(id).getCount());
    }

    @Test
    public void aTagChangeKeepsTheWidgetsThemeAndButtons() {
        // A host that lays the widget out anew from the last views it was sent, as after a restart.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = placeWidget("#home");
        WidgetConfig config = config(id);
        config.setTheme("black");
        config.save();
        // This broadcast carries the widget id under the plain key id, unlike the other widget
        // intents.
        new CustomAppWidgetProvider().onReceive(app, new Intent("widget.Action.TAG.CHANGED").putExtra("id", id));

        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("home", text(widget, R.id.base_title));
        // Alpha 100 means fully opaque: 100 percent of 255 is 0xFF, so the black theme draws pure
        // black.
        assertEquals(Color.BLACK, ((ColorDrawable) widget.findViewById(R.id.base_container).getBackground()).getColor());
        // The redraw must resend the whole widget including its click wiring, because the host
        // rebuilds from the last views it received.
        assertTrue(widget.findViewById(R.id.base_right).hasOnClickListeners());
    }

    @Test
    public void eachWidgetsButtonOpensItsOwnWidget() {
        int first = placeWidget("");
        int second = placeWidget("#work");
        // One update call redraws both widgets, and each button's intent must carry its own
        // widget's id.
        new CustomAppWidgetProvider().onUpdate(app, manager, new int[]{first, second});
        shadowOf(manager).getViewFor(first).findViewById(R.id.base_right).performClick();
        assertEquals(first, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void disablingTheLastWidgetRemovesTheConfigs() {
        placeWidget("");
        placeWidget("#work");
        // When the last widget goes, every saved widget config is deleted, whichever tag it held.
        new CustomAppWidgetProvider().onDisabled(app);
        assertEquals(0, DbUtils.findAll(WidgetConfig.class).size());
    }

    @Test
    public void quickAddFromTextMakesATaskWithoutAnAlarmWhenItHasNoTime() {
        // The EDITOR action opens quick add as a text editor.
        Intent intent = new Intent(app, CustomWidgetActivity.class).putExtra("widget.Custom.ACTION", "widget.Action.EDITOR");
        CustomWidgetActivity activity = Robolectric.buildActivity(CustomWidgetActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.home_create_editor_input)).setText("Pay rent");
        // base_enable saves the typed task and closes the screen.
        activity.findViewById(R.id.base_enable).performClick();

        MainTask task = DbUtils.findFirst(MainTask.class, "Title=?", new Object[]{"Pay rent"});
        // A task with no time chosen is saved with expiry 0, and no alarm is scheduled for it.
        assertEquals(0, task.getExpire());
        assertTrue(activity.isFinishing());
        assertTrue(alarms(activity).isEmpty());
    }

    @Test
    public void aRecreatedQuickAddScreenKeepsItsOneEditor() {
        Intent intent = new Intent(app, CustomWidgetActivity.class).putExtra("widget.Custom.ACTION", "widget.Action.EDITOR");
        ActivityController<CustomWidgetActivity> controller = Robolectric.buildActivity(CustomWidgetActivity.class, intent).setup();
        // The editor asks for the keyboard 600 ms after it opens.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // After recreation the screen still holds exactly one fragment in base_frame, and
        // getFragment returns that same instance.
        controller.recreate();
        assertEquals(1, BrowseListTest.framed(controller.get()));
        assertSame(controller.get().getSupportFragmentManager().findFragmentById(R.id.base_frame), controller.get().getFragment());
    }

    @Test
    public void quickAddWithTomorrowGetsTomorrowMorningAndAnAlarm() {
        Intent intent = new Intent(app, CustomWidgetActivity.class).putExtra("widget.Custom.ACTION", "widget.Action.EDITOR");
        CustomWidgetActivity activity = Robolectric.buildActivity(CustomWidgetActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.home_create_editor_input)).setText("Call the plumber");
        // The tomorrow menu sets the expiry to tomorrow morning, converted from milliseconds to
        // the seconds the task stores, and an alarm is scheduled.
        activity.findViewById(R.id.home_create_menu_tomorrow).performClick();
        activity.findViewById(R.id.base_enable).performClick();

        MainTask task = DbUtils.findFirst(MainTask.class, "Title=?", new Object[]{"Call the plumber"});
        assertEquals(ApiConfig.getTomorrowMorning() / 1000L, task.getExpire());
        assertEquals(1, alarms(activity).size());
    }

    @Test
    public void quickAddByVoiceMakesTheSpokenTask() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Calendar tomorrow = Calendar.getInstance(Locale.getDefault());
        tomorrow.add(Calendar.DATE, 1);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(tomorrow.getTime());
        // Queues the recognizer's reply: the spoken content, a clock time, and tomorrow's date in
        // yyyy-MM-dd.
        SpeechUnderstander.speak("{\"content\":\"Call the bank\",\"clock\":\"18:30:00\",\"date\":\"" + date + "\"}");
        Intent intent = new Intent(app, CustomWidgetActivity.class).putExtra("widget.Custom.ACTION", "widget.Action.RECORD");
        CustomWidgetActivity activity = Robolectric.buildActivity(CustomWidgetActivity.class, intent).setup().get();
        // Idling lets the screen start listening. base_right ends the recording, and the extra 100
        // ms lets the queued reply arrive and the task be saved.
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.base_right).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        MainTask task = DbUtils.findFirst(MainTask.class, "Title=?", new Object[]{"Call the bank"});
        // The expected time is tomorrow at 18:30:00. The calendar still holds the current
        // milliseconds, but dividing by 1000 drops them, so the seconds match the stored expiry.
        tomorrow.set(Calendar.HOUR_OF_DAY, 18);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        assertEquals(tomorrow.getTimeInMillis() / 1000L, task.getExpire());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheRecorderByBackEndsItsRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, CustomWidgetActivity.class).putExtra("widget.Custom.ACTION", "widget.Action.RECORD");
        ActivityController<CustomWidgetActivity> recorder = Robolectric.buildActivity(CustomWidgetActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        // The recorder fragment keeps its recognizer in the private field understander, which is
        // read reflectively to watch its state.
        SpeechUnderstander understander = ReflectionHelpers.getField(recorder.get().getFragment(), "understander");
        assertTrue(understander.isUnderstanding());
        // Pressing back and then running the lifecycle to destroy must leave the recognizer no
        // longer understanding.
        recorder.get().onBackPressed();
        recorder.pause().stop().destroy();
        assertFalse(understander.isUnderstanding());
    }
}
