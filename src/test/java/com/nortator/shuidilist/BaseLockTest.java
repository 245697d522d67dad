/*
 * Robolectric tests that drive ApplicationLockingActivity through its UI. start builds the
 * activity with the "shuidi_extra_return" extra, and type puts a code into the SecretEditorLayout
 * editor and lets the main looper run. The tests then check titles, tips, stored preferences,
 * result codes and whether the activity finishes.
 */
package com.nortator.shuidilist;

import android.content.Intent;
import android.widget.TextView;

import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.ApplicationLockingActivity;
import com.nortator.shuidilist.widget.SecretEditorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app lock screen: setting a passcode, unlocking, and back. */
@RunWith(RobolectricTestRunner.class)
public class BaseLockTest {

    private ApplicationLockingActivity start(boolean canReturn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationLockingActivity.class)
                .putExtra("shuidi_extra_return", canReturn);
        // setup() takes the activity through create, start and resume, so its views exist when it
        // returns.
        return Robolectric.buildActivity(ApplicationLockingActivity.class, intent).setup().get();
    }

    private static void type(ApplicationLockingActivity activity, String code) {
        SecretEditorLayout editor = activity.findViewById(R.id.base_text);
        editor.getEditor().setText(code);
        // Runs any main-thread work queued within 600 ms of the text change; without this the
        // assertions would still see the old state.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String text(ApplicationLockingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sameCodeTwiceIsStored() {
        ApplicationLockingActivity activity = start(false);
        type(activity, "246810");
        assertEquals(activity.getString(R.string.laboratory_function_secret_hint_again), text(activity, R.id.base_title));
        assertFalse(activity.isFinishing());
        type(activity, "246810");
        assertEquals("246810", AppPreferences.getInstance().getSecretWord());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mismatchedSecondCodeStartsSetupOver() {
        ApplicationLockingActivity activity = start(false);
        type(activity, "111111");
        type(activity, "222222");
        assertFalse(activity.isFinishing());
        assertEquals("", AppPreferences.getInstance().getSecretWord());
        assertEquals(activity.getString(R.string.laboratory_function_secret_different), text(activity, R.id.base_tip));
        assertEquals(activity.getString(R.string.laboratory_function_secret_hint), text(activity, R.id.base_title));
        type(activity, "333333");
        type(activity, "333333");
        assertEquals("333333", AppPreferences.getInstance().getSecretWord());
    }

    @Test
    public void wrongCodeIsRefusedRightCodeUnlocks() {
        // With a code already stored, the screen opens to unlock rather than to set a code.
        AppPreferences.getInstance().setSecretWord("135790");
        ApplicationLockingActivity activity = start(false);
        type(activity, "135791");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.laboratory_function_secret_error), text(activity, R.id.base_tip));
        // Taken before the right code is entered, so the recorded unlock time can be checked to be
        // no earlier than this.
        long before = System.currentTimeMillis();
        type(activity, "135790");
        // Unlocking returns result 5, finishes, and leaves the stored code as it was.
        assertEquals(5, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(AppPreferences.getInstance().getUnlockTime() >= before);
        assertEquals("135790", AppPreferences.getInstance().getSecretWord());
    }

    @Test
    public void backOnlyLeavesWhenAllowed() {
        ApplicationLockingActivity locked = start(false);
        locked.onBackPressed();
        assertFalse(locked.isFinishing());
        ApplicationLockingActivity free = start(true);
        free.onBackPressed();
        assertTrue(free.isFinishing());
    }
}
