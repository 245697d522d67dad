/*
 * Drives the personal centre's server-backed screens under Robolectric: the coins history with its
 * paging, the check-in card's share, credit and gallery save, the check-in picture rule and the
 * poem pages. Before each test, signUp registers a new member with the local AppServer over OkHttp
 * and saves it in UserSession, so every screen opens logged in. The static helpers are also used
 * by the other test classes. waitFor pumps the main looper until a condition holds, and find
 * searches the view tree depth-first. layout gives the window a fixed 480 by 800 frame, so
 * RecyclerView rows exist and can be inspected.
 */
package com.nortator.shuidilist;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.personal.WealthGoldActivity;
import com.nortator.shuidilist.activity.punchin.PunchinFragment;
import com.nortator.shuidilist.activity.punchin.PunchinInActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.server.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal centre's jobs that go through the app server (the stand-in on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalAccountTest {

    /**
     * Counts sign-ups for the whole JVM run, so each member gets a distinct email. It is static
     * because JUnit creates a new instance for every test, and an instance field would restart at
     * zero each time.
     */
    private static int accounts;

    /** A new member signed up on the server and kept by the session, as after an email login. */
    @Before
    public void signUp() throws Exception {
        // The server has to be up before the sign-up request, so it is started before every test.
        AppServer.start();
        // The prefix increment makes the first sign-up use suffix 1 and the second use suffix 2,
        // so repeated runs in one JVM never reuse an email.
        Request request = new Request.Builder().url(ApiConfig.signupUrl).post(new FormBody.Builder()
                .add("email", "personal" + (++accounts) + "@mail.example").add("pass", "secret1").build()).build();
        // The call blocks on the test thread until the server answers. The member record is the
        // response's "data" object.
        JSONObject member = JSON.parseObject(new OkHttpClient().newCall(request).execute().body().string());
        // Saving the member is what logs the session in, and the guarded screens check that before
        // loading.
        UserSession.getInstance().saveMember(member.getJSONObject("data"), RuntimeEnvironment.getApplication());
    }

    /**
     * Polls for at most five seconds. The main looper is idled before every check, so callbacks
     * posted by background network work get to run. The 10 ms sleep between checks gives those
     * threads time to progress.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.call(); shadowOf(Looper.getMainLooper()).idle()) {
            // The deadline is only checked after the condition was false, so a condition that
            // becomes true on the last pass still passes.
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Returns null when no toast has been shown. Otherwise the toast's view is cast to TextView,
     * so a toast with any other kind of view would throw ClassCastException.
     */
    static String latestToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Pre-order search: the view itself wins if it matches, otherwise the first match among its
     * children in index order. The loop condition tests instanceof first, so a plain View ends the
     * loop at once.
     */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Lays the screen out at once, as the first frame would. */
    static void layout(Activity activity) {
        // Measures with exact specs and then lays out from (0,0) to (480,800). Without this the
        // RecyclerView has created no children, and getChildAt would return null.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /**
     * Throws NullPointerException if the id is not in the activity's view tree.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void coinsHistoryShowsTheTotalAndTheRecordsAndLinksToHowToEarn() throws Exception {
        final Activity activity = Robolectric.setupActivity(WealthGoldActivity.class);
        final RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // Two items means the header plus the single sign-up record, which exist only once the
        // server's answer has reached the adapter.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        layout(activity);

        assertEquals(activity.getString(R.string.setting_wealth_gold_count, 1),
                ((TextView) list.getChildAt(0).findViewById(R.id.adapter_tip)).getText().toString());
        assertEquals(activity.getString(R.string.setting_wealth_income_signup),
                ((TextView) list.getChildAt(1).findViewById(R.id.adapter_top)).getText().toString());
        // The record amount is shown with a sign, so the sign-up reward of 1024 appears as
        // "+1024".
        assertEquals("+1024", ((TextView) list.getChildAt(1).findViewById(R.id.adapter_title)).getText().toString());

        // Tapping the header's top view opens the help page in WebViewActivity, with the address
        // in the "com.Shuidi.URL" extra.
        list.getChildAt(0).findViewById(R.id.adapter_top).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://help.example/paper/gold", started.getStringExtra("com.Shuidi.URL"));
    }

    @Test
    public void coinsHistoryStillLoadsOlderRecordsOnScrollAfterAPullToRefresh() throws Exception {
        // A hundred friends signed up with the member's code: more records than the first page's 100.
        for (int i = 0; i < 100; i++) {
            // Each friend signs up with the member's invite code, which adds one record to the
            // member's history. Closing the response frees the connection for the next call.
            new OkHttpClient().newCall(new Request.Builder().url(ApiConfig.signupUrl).post(new FormBody.Builder()
                    .add("email", "friend" + i + "-" + accounts + "@mail.example").add("pass", "secret1")
                    .add("invite", UserSession.getInstance().getInviteCode()).build()).build()).execute().close();
        }
        // Records page by whole seconds, and a cursor at the current second reads as a first page.
        Thread.sleep(1000);
        final Activity activity = Robolectric.setupActivity(WealthGoldActivity.class);
        final RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // 100 friend records plus the sign-up record make 101 records. The first page holds 100 of
        // them, which with the header gives 101 items, so one record is left for a later page.
        waitFor(() -> list.getAdapter().getItemCount() == 101);

        // The pull gesture shows the spinner and calls the layout's listener.
        final SwipeRefreshLayout pull = find(activity.getWindow().getDecorView(), SwipeRefreshLayout.class);
        // setRefreshing alone never calls the listener. The test therefore shows the spinner and
        // then calls the private mListener by reflection, as a real pull would.
        pull.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // The activity turns the spinner off when the refresh has loaded.
        waitFor(() -> !pull.isRefreshing());

        layout(activity);
        // Scrolling to the last position asks for the next page. The "loading complete" toast can
        // only appear if paging still works after the refresh started the list over.
        list.smoothScrollToPosition(100);
        waitFor(() -> activity.getString(R.string.setting_wealth_loading_complete).equals(latestToast()));
    }

    /**
     * updatePunchinPics returns true only for a rule newer than the stored one. 1 and then 2 are
     * accepted, while 2 again, or 1 after 2, is refused and leaves the stored pictures as they
     * were.
     */
    @Test
    public void checkInPicturesAreReplacedOnlyByANewerRule() {
        AppPreferences preferences = AppPreferences.getInstance();
        assertTrue(preferences.updatePunchinPics("1", "[\"spring.png\"]"));
        assertTrue(preferences.updatePunchinPics("2", "[\"summer.png\"]"));
        assertFalse(preferences.updatePunchinPics("2", "[\"summer.png\"]"));
        assertFalse(preferences.updatePunchinPics("1", "[\"spring.png\"]"));
    }

    @Test
    public void checkInSharesTheCardCreditsCoinsOnceADayAndSavesToTheGallery() throws Exception {
        ActivityController<PunchinInActivity> controller = Robolectric.buildActivity(PunchinInActivity.class).setup();
        final PunchinInActivity activity = controller.get();
        layout(activity);
        // These are the points for a one-day streak. The bottom text shows day 1 with those points
        // once the server has answered.
        final int points = ApiConfig.pointsForDuration(1);
        waitFor(() -> text(activity, R.id.base_bottom).equals(activity.getString(R.string.sign_in_days, 1, points)));

        // Without WeChat the share fails, and nothing is credited on return.
        activity.findViewById(R.id.base_ensure).performClick();
        assertEquals(activity.getString(R.string.punchin_failed), latestToast());
        // A pause followed by a resume mimics coming back from the share target. Because the share
        // failed, no last check-in day is recorded.
        controller.pause().resume();
        assertEquals("", AppPreferences.getInstance().getPunchinLastDay());

        // Registering a package under WeChat's name in the shadow package manager makes the app
        // treat WeChat as installed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        activity.findViewById(R.id.base_ensure).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.tencent.mm", shared.getPackage());
        assertEquals(activity.getString(R.string.punchin_success), latestToast());

        // Back from the other app: the day's check-in is credited on the server.
        controller.pause().resume();
        // The expected balance is the 1024 sign-up reward plus the check-in points. The test waits
        // because the credit goes through the server.
        waitFor(() -> UserSession.getInstance().getDrops() == 1024 + points);
        // The stored last day is what later refuses a second check-in on the same date.
        assertEquals(ApiConfig.todayDate(), AppPreferences.getInstance().getPunchinLastDay());

        // A second check-in on the same day is refused, on the same screen and on a new one.
        activity.findViewById(R.id.base_ensure).performClick();
        assertEquals(activity.getString(R.string.punchined_tip), latestToast());
        // After a refusal no share intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        final PunchinInActivity again = Robolectric.setupActivity(PunchinInActivity.class);
        layout(again);
        // A fresh screen also knows that today's coins were already earned.
        waitFor(() -> text(again, R.id.base_bottom).equals(again.getString(R.string.sign_in_today_already_earn, 1, points)));
        again.findViewById(R.id.base_ensure).performClick();
        assertEquals(again.getString(R.string.punchined_tip), latestToast());
        assertNull(shadowOf(again).getNextStartedActivity());

        // Save to the gallery instead of sharing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        again.findViewById(R.id.base_bar).performClick();
        assertEquals(again.getString(R.string.saveto_album_success), latestToast());
        // Exactly one file ending in Punchin.png must exist, and it must not be empty.
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith("Punchin.png"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    /** Stores the poems the check-in card shows. */
    private static void storePoems(String... chineseAndEnglish) {
        // Reads the arguments in pairs, Chinese then English, stepping by two, so the number of
        // arguments must be even. Rows are written directly through ActiveAndroid's database, with
        // bound parameters.
        for (int i = 0; i < chineseAndEnglish.length; i += 2) {
            Cache.openDatabase().execSQL("INSERT INTO PunchinResource (Type, Chinese, English) VALUES ('poetry', ?, ?)",
                    new Object[]{chineseAndEnglish[i], chineseAndEnglish[i + 1]});
        }
    }

    /**
     * Returns the view of the first fragment of the given type, or null if the activity holds
     * none.
     */
    private static View page(PunchinInActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        return null;
    }

    @Test
    public void checkInPoemTapsWorkBeforeThePoemsAreLoadedAndAfterTheWholeListWasLoaded() {
        storePoems("床前明月光", "Moonlight before my bed", "春眠不觉晓", "Spring sleep knows no dawn");
        // Overriding the executor queues each AsyncTask's background work in this list instead of
        // running it, so the first tap comes before any poem is loaded.
        final List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        PunchinInActivity activity = Robolectric.setupActivity(PunchinInActivity.class);
        TextView poem = page(activity, PunchinFragment.class).findViewById(R.id.base_tip);

        // A tap before loading must not throw.
        poem.performClick();
        for (int tap = 0; tap < 3; tap++) {
            while (!loads.isEmpty()) loads.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            poem.performClick();
            // Three taps over two poems run past the end of the list. Each text must still be one
            // of the stored poems, followed by a newline and the English line.
            assertTrue(poem.getText().toString(), poem.getText().toString().matches("(床前明月光|春眠不觉晓)\n.*"));
        }
    }

    @Test
    public void checkInPagesLoadAgainWhenTheirViewsAreMadeAnew() {
        storePoems("床前明月光", "Moonlight before my bed");
        // Runnable::run makes background work run synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PunchinInActivity activity = Robolectric.setupActivity(PunchinInActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        FragmentManager pages = activity.getSupportFragmentManager();
        for (Fragment fragment : pages.getFragments()) {
            // Detaching and then attaching destroys and recreates each fragment's view, and
            // commitNow applies each step at once.
            pages.beginTransaction().detach(fragment).commitNow();
            pages.beginTransaction().attach(fragment).commitNow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated poem page shows the Chinese line, a newline and the English line.
        assertEquals("床前明月光\nMoonlight before my bed",
                ((TextView) page(activity, PunchinFragment.class).findViewById(R.id.base_tip)).getText().toString());
    }

    @Test
    public void checkInCardThatCannotBeWrittenIsNotReportedSaved() {
        // The external storage directory points at a folder that is never created, so writing the
        // card fails. The permission is granted, so the failure comes from storage and not from a
        // permission check.
        ShadowEnvironment.setExternalStorageDirectory(new File(RuntimeEnvironment.getApplication().getCacheDir(), "unmounted").toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PunchinInActivity activity = Robolectric.setupActivity(PunchinInActivity.class);
        layout(activity);

        activity.findViewById(R.id.base_bar).performClick();
        // The test only requires that success is not reported. It does not check which message is
        // shown instead.
        assertNotEquals(activity.getString(R.string.saveto_album_success), latestToast());
    }
}
