/*
 * Checks what opens on launch and renders home for inspection. The launcher's video completion or
 * instant start is read from the started-activity queue, and home is then built from the intent it
 * was given. Home's visible texts are collected by a depth-first walk, and its decor view is drawn
 * into a Bitmap, which needs native graphics mode to hold real pixels. The lock tests share
 * firstRunThenLockOn(), which must run before the launch under test, and assertLockOverHome(),
 * which pops the two starts in reverse order.
 */
package com.nortator.shuidilist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.ApplicationLockingActivity;
import com.nortator.shuidilist.activity.LaunchActivity;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.database.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher plays its intro video on the first run, stores the sample tasks and opens
 * home when the video ends; later runs open home at once. Prints what home shows and saves
 * target/screenshots/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeStart {

    @Test
    public void theFirstRunOpensHomeWithTheSampleTasks() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        VideoView video = launch.findViewById(R.id.base_content);
        // Only the ending of the video URI is compared.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/2131558401"));
        // The completion listener is invoked directly, with no MediaPlayer, to stand in for the
        // video ending.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Intent home = shadowOf(launch).getNextStartedActivity();
        assertEquals(HomeIndexMainActivity.class.getName(), home.getComponent().getClassName());

        // Home is built with the very intent the launcher sent, so any extras it carries reach
        // home.
        HomeIndexMainActivity activity = Robolectric.buildActivity(HomeIndexMainActivity.class, home).setup().visible().get();
        // idle() runs everything already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        collectTexts(root, shown);
        System.out.println("Home shows: " + shown);
        // Both hint texts must be on screen, the second after the first in depth-first view order,
        // which follows row order.
        assertTrue(shown.contains("长按事项可排序"));
        assertTrue(shown.indexOf("向右划，完成此事项") > shown.indexOf("长按事项可排序"));

        // The bitmap takes the decor view's laid-out size, which exists because visible() above
        // attached and laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test run's working directory; mkdirs creates
        // target/screenshots when it is missing.
        File out = new File("target/screenshots/home.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        assertTrue(out.length() > 0);
    }

    /** After a first run, the app lock (feature 104) is switched on with a passcode. */
    private static void firstRunThenLockOn() {
        // A first launch marks the first run as done; the activities it started are left unread.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // The passcode and the enabled feature 104 are both stored before the next launch reads
        // them.
        AppPreferences.getInstance().setSecretWord("123456");
        UserSession.getInstance().saveMember(JSON.parseObject(
                "{\"features\":[{\"token\":\"in_funpin_shuidilist_104\",\"enabled\":1}]}"), RuntimeEnvironment.getApplication());
    }

    /** Started activities come back last first: the lock was started after home, so it is on top. */
    private static void assertLockOverHome(LaunchActivity launch) {
        assertEquals(ApplicationLockingActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertEquals(HomeIndexMainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        // The launcher must finish itself once it has started both.
        assertTrue(launch.isFinishing());
    }

    @Test
    public void laterRunsOpenHomeAtOnceWithTheLockScreenOnTop() {
        firstRunThenLockOn();
        assertLockOverHome(Robolectric.buildActivity(LaunchActivity.class).setup().get());
    }

    @Test
    public void afterAnUpdateTheVideoEndsWithTheLockScreenOverHome() {
        firstRunThenLockOn();
        // The stored version is not this one, as after an update, so the video plays again.
        AppPreferences.getInstance().updateApplicationCode(0);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf((VideoView) launch.findViewById(R.id.base_content)).getOnCompletionListener().onCompletion(null);
        assertLockOverHome(launch);
    }

    private static void collectTexts(View view, List<String> out) {
        // A hidden view, or one with no visible area on screen, is skipped together with all its
        // children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        // Empty texts are left out, and texts are added in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
