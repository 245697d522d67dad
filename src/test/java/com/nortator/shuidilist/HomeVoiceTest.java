/*
 * Tests voice entry from the home screen under Robolectric. Each test queues a recognition result
 * on SpeechUnderstander and long-presses the center plus view so that recording starts and ends.
 * It then checks the stored MainTask, the list titles, the scheduled alarm or the plus view
 * itself. setUp resets state through HomeScreen and grants audio recording before the activity
 * opens, and every test shares the resulting home field.
 */
package com.nortator.shuidilist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.iflytek.cloud.SpeechUnderstander;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.database.index.MainTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeVoiceTest {

    private HomeIndexMainActivity home;

    @Before
    public void setUp() {
        HomeScreen.fresh();
        // The grant comes before open(), because the tests only press the view and never answer a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home = HomeScreen.open();
    }

    /** Holds + past the long press, says the utterance (none when null) and lets go. */
    private void holdPlusAndSay(String resultJson) {
        // The result is queued before the press so it is waiting when recording ends; null queues
        // silence, as silenceMakesNoTask relies on.
        SpeechUnderstander.speak(resultJson);
        View plus = home.findViewById(R.id.base_center);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling 600 ms with the finger down goes past the long press; the UP event then carries
        // event time 600 and y 1270, far below the 10,10 where the press began.
        HomeScreen.idle(600);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 10, 1270, 0));
        HomeScreen.idle(500);
    }

    @Test
    public void anUtteranceWithoutATimeMakesASimpleTask() {
        holdPlusAndSay("{\"content\":\"Buy bread\"}");

        // An expire of 0 marks a task with no time set.
        assertEquals(0, HomeScreen.stored("Buy bread").getExpire());
        assertEquals("Buy bread", HomeScreen.titles(home).get(0));
    }

    @Test
    public void anUtteranceWithATimeMakesADatedTaskWithItsAlarm() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow's date is used so the spoken time lies in the future; with clock 09:30:00 the
        // expected instant is tomorrow at 09:30:00 local time.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(tomorrow.getTime());
        holdPlusAndSay("{\"content\":\"Dentist\",\"clock\":\"09:30:00\",\"date\":\"" + date + "\"}");

        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        MainTask dentist = HomeScreen.stored("Dentist");
        // expire is kept in whole seconds, so the calendar millis are divided by 1000, and the
        // alarm trigger is compared after multiplying back by 1000.
        assertEquals(tomorrow.getTimeInMillis() / 1000, dentist.getExpire());
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        assertEquals(dentist.getExpire() * 1000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aLongPressRightAfterHomeOpensRecords() {
        // Replaces the setUp activity with one built and shown just now, so the press lands right
        // after creation with no idling in between.
        home = Robolectric.buildActivity(HomeIndexMainActivity.class).setup().visible().get();
        holdPlusAndSay("{\"content\":\"Call mum\"}");

        assertEquals("Call mum", HomeScreen.titles(home).get(0));
    }

    @Test
    public void silenceMakesNoTask() {
        holdPlusAndSay(null);

        // Silence saves nothing, and the plus view is still visible afterwards.
        assertTrue(DbUtils.findAll(MainTask.class).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.base_center).getVisibility());
    }
}
