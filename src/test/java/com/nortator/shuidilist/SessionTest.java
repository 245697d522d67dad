/*
 * Robolectric tests of UserSession and the login screens against AppServer, which setUp starts for
 * each test. The tests reach the server through the app's own calls, and also directly with OkHttp
 * at ApiConfig.signupUrl. Replies arrive off the main thread, so waitFor alternates idling the
 * main looper with short sleeps until a condition holds or five seconds pass. Every test signs up
 * under a fresh address made from a static counter. tearDown clears the WEIXIN account that the
 * WeChat test sets on UMShareAPI.
 */
package com.nortator.shuidilist;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.LoginActivity;
import com.nortator.shuidilist.activity.email.EmailFindPwdActivity;
import com.nortator.shuidilist.activity.email.EmailLoginActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.dialog.InformationDialog;
import com.nortator.shuidilist.server.AppServer;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Static so the count survives across tests, because JUnit makes a new instance for each test.
     */
    private static int accounts;
    private AppServer server;
    private String email;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        // The first test run gets "member1", the next "member2", and so on.
        email = "member" + (++accounts) + "@mail.example";
    }

    @After
    public void tearDown() {
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null);
    }

    /** Signs up on the stand-in directly and answers the member it sends back. */
    private JSONObject signUp(String address, String password) throws Exception {
        // Posts the "email" and "pass" form fields synchronously, then returns the "data" object
        // from the JSON reply.
        Request request = new Request.Builder().url(ApiConfig.signupUrl)
                .post(new FormBody.Builder().add("email", address).add("pass", password).build()).build();
        return JSON.parseObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("data");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Idles once before the first check, then sleeps 10 ms between checks. The test fails once
        // five seconds have passed.
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.call(); shadowOf(Looper.getMainLooper()).idle()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    private static String latestToast() {
        // Returns null when no toast has been shown yet.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static InformationDialog shownInformation(AppCompatActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first InformationDialog among the activity's fragments, or null if none
            // is shown.
            if (fragment instanceof InformationDialog) return (InformationDialog) fragment;
        }
        return null;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void requireLoginOpensTheLoginScreenOnlyWithoutAMember() {
        Activity activity = Robolectric.setupActivity(EmailFindPwdActivity.class);
        // With no member saved, requireLogin returns false and starts LoginActivity for a result
        // with request code 10.
        assertFalse(UserSession.getInstance().requireLogin(activity));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10, started.requestCode);
        // Clearing the recorded starts means the null check below sees only starts made after
        // login.
        shadowOf(activity).clearNextStartedActivities();

        // A member holding only an access token is enough for requireLogin to pass without opening
        // anything.
        UserSession.getInstance().saveMember(JSON.parseObject("{\"access_token\":\"t1\"}"), activity);
        assertTrue(UserSession.getInstance().requireLogin(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFeatureCountsOnlyWhileTheMemberListHoldsItSwitchedOn() {
        // A secret word is stored so the test can show that a secret alone does not turn on the
        // application lock.
        AppPreferences.getInstance().setSecretWord("123456");
        UserSession session = UserSession.getInstance();
        // Feature 107 is listed and switched on. Feature 101 is listed but switched off, and 108
        // and 104 are not listed at all.
        session.saveMember(JSON.parseObject("{\"access_token\":\"t2\",\"features\":["
                + "{\"token\":\"in_funpin_shuidilist_107\",\"enabled\":1},"
                + "{\"token\":\"in_funpin_shuidilist_101\",\"enabled\":0}]}"), RuntimeEnvironment.getApplication());
        assertTrue(session.hasFeature107());
        assertFalse(session.hasFeature108());
        assertFalse(session.isFinishedHidden());
        // A stored secret opens no lock without feature 104 in the list.
        assertFalse(session.isApplicationLockEnabled());
        assertFalse(session.hasFeature100Or110());
    }

    @Test
    public void fetchUserInfoTakesTheFeaturesTheServerGranted() throws Exception {
        UserSession session = UserSession.getInstance();
        session.saveMember(signUp(email, "secret1"), RuntimeEnvironment.getApplication());
        // The feature is granted after the member is saved, so the local session only learns of it
        // from fetchUserInfo.
        server.grantFeature(email, 101);
        assertFalse(session.isFinishedHidden());

        // A one-slot array lets the anonymous callback hand its reply back to the test thread.
        final JSONObject[] answer = new JSONObject[1];
        session.fetchUserInfo(new JsonRequestCallback("test") {
            @Override
            public void onJsonParsed(JSONObject json) {
                answer[0] = json;
            }
        });
        waitFor(() -> answer[0] != null);
        assertTrue(ApiConfig.isSuccess(answer[0]));
        // After the fetch, the granted feature 101 hides finished tasks, and the drops count reads
        // 1024.
        assertTrue(session.isFinishedHidden());
        assertEquals(1024, session.getDrops());
    }

    @Test
    public void emailLoginSignsInAndAWrongPasswordIsRefused() throws Exception {
        signUp(email, "secret1");
        final EmailLoginActivity activity = Robolectric.setupActivity(EmailLoginActivity.class);
        // On this form base_start takes the address and base_content the password, and base_center
        // submits.
        type(activity, R.id.base_start, email);
        type(activity, R.id.base_content, "secret2");
        activity.findViewById(R.id.base_center).performClick();
        waitFor(() -> latestToast() != null);
        // The server's refusal text is shown as the toast, and the member stays logged out.
        assertEquals("wrong password", latestToast());
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertFalse(activity.isFinishing());

        type(activity, R.id.base_content, "secret1");
        activity.findViewById(R.id.base_center).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(UserSession.getInstance().isLoggedIn());
        // With no name given, the nickname is the address's part before '@', for example
        // "member3".
        assertEquals(email.substring(0, email.indexOf('@')), UserSession.getInstance().getNickname());
    }

    @Test
    public void registerRefusesAShortPasswordThenSignsUpWithTheRewardDialog() throws Exception {
        final EmailLoginActivity activity = Robolectric.setupActivity(EmailLoginActivity.class);
        // The register form uses base_bar for the address and base_bar_title for the password.
        // Five characters are refused at once, before any request, so no waitFor is needed.
        type(activity, R.id.base_bar, email);
        type(activity, R.id.base_bar_title, "12345");
        activity.findViewById(R.id.base_enable).performClick();
        assertEquals(activity.getString(R.string.email_length_need_above_six), latestToast());

        // The refused attempt made no account, so the same address signs up now.
        type(activity, R.id.base_bar_title, "123456");
        activity.findViewById(R.id.base_enable).performClick();
        // A new member gets the reward dialog. Its adapter_top control closes the page with
        // RESULT_OK.
        waitFor(() -> shownInformation(activity) != null);
        assertTrue(UserSession.getInstance().isNewMember());
        shownInformation(activity).getView().findViewById(R.id.adapter_top).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wechatSignInOfANewMemberShowsTheRewardThenReturnsOk() throws Exception {
        final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.base_image).performClick();
        // With no WEIXIN account set, the sign-in attempt leaves no fragments behind and no
        // member.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 0);
        assertFalse(UserSession.getInstance().isLoggedIn());

        Map<String, String> profile = new HashMap<>();
        // A unionid made from the per-test address keeps every run a new member on the server.
        profile.put("unionid", "wx-" + email);
        profile.put("accessToken", "wechat-token");
        profile.put("name", "Wei");
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, profile);
        activity.findViewById(R.id.base_image).performClick();
        waitFor(() -> shownInformation(activity) != null);
        // The nickname comes from the profile's "name" value, and adapter_right on the reward
        // dialog closes the page with RESULT_OK.
        assertEquals("Wei", UserSession.getInstance().getNickname());
        shownInformation(activity).getView().findViewById(R.id.adapter_right).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void findPasswordChecksTheAddressIsNotBlank() {
        Activity activity = Robolectric.setupActivity(EmailFindPwdActivity.class);
        // An address made only of spaces counts as empty.
        type(activity, R.id.base_content, "   ");
        activity.findViewById(R.id.base_bottom).performClick();
        assertEquals(activity.getString(R.string.email_is_empty), latestToast());
    }
}
