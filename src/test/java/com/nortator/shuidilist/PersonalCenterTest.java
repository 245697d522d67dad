/*
 * Checks how the personal centre routes its rows with and without a login, logging out from the
 * profile, the invite screen, the sidebar's QR-code recommendation and the WeChat pay entry.
 * signUp registers members with AppServer but leaves saving them to each test, so a test can start
 * logged out and log in later. open taps a centre row by its icon and returns the intent started
 * for result, using PersonalAccountTest's layout and find helpers. The sidebar test uses
 * HomeScreen to open the home activity and to idle between taps.
 */
package com.nortator.shuidilist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.LoginActivity;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.activity.personal.PersonalActivity;
import com.nortator.shuidilist.activity.personal.PersonalInfoActivity;
import com.nortator.shuidilist.activity.personal.PersonalItem;
import com.nortator.shuidilist.activity.personal.WealthGoldActivity;
import com.nortator.shuidilist.activity.punchin.PunchinInActivity;
import com.nortator.shuidilist.activity.setting.ProfileInviteActivity;
import com.nortator.shuidilist.activity.setting.ProfileLaboratoryActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.dialog.SisterAddDialog;
import com.nortator.shuidilist.dialog.SisterQrDialog;
import com.nortator.shuidilist.server.AppServer;
import com.nortator.shuidilist.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal centre's rows, the login they need, the profile's logout and the invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {

    /**
     * Static so that email suffixes stay unique across the per-test instances JUnit creates.
     */
    private static int accounts;

    /**
     * Starts the server and registers a member with an invite code, where an empty string means no
     * code. It returns the response's data object without saving it to the session.
     */
    private static JSONObject signUp(String invite) throws Exception {
        AppServer.start();
        Request request = new Request.Builder().url(ApiConfig.signupUrl).post(new FormBody.Builder()
                .add("email", "centre" + (++accounts) + "@mail.example").add("pass", "secret1").add("invite", invite)
                .build()).build();
        return JSON.parseObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("data");
    }

    /** Taps the centre's row with this icon (the user row has no menu icon: 0 or 10). */
    private static ShadowActivity.IntentForResult open(PersonalActivity activity, int icon) {
        PersonalAccountTest.layout(activity);
        RecyclerView list = PersonalAccountTest.find(activity.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View content = list.getChildAt(i).findViewById(R.id.adapter_content);
            int rowIcon = ((PersonalItem) content.getTag()).getIcon();
            if (rowIcon == icon || (icon == 0 && i == 0)) {
                content.performClick();
                return shadowOf(activity).getNextStartedActivityForResult();
            }
        }
        throw new AssertionError("no row");
    }

    /**
     * The index counts laid-out children, so 0 is the user row and 1 is the coins row.
     */
    private static String tip(PersonalActivity activity, int index) {
        RecyclerView list = PersonalAccountTest.find(activity.getWindow().getDecorView(), RecyclerView.class);
        PersonalAccountTest.layout(activity);
        return ((TextView) list.getChildAt(index).findViewById(R.id.adapter_tip)).getText().toString();
    }

    @Test
    public void coinsInviteCheckInLabListAndProfileAskForLoginFirst() throws Exception {
        PersonalActivity activity = Robolectric.setupActivity(PersonalActivity.class);
        int[] guarded = {R.drawable.ic_setting_coins, R.drawable.ic_setting_invite, R.drawable.ic_sign_in_hornor,
                R.drawable.ic_setting_laboratory, 0};
        for (int icon : guarded) {
            // While logged out, every guarded row starts LoginActivity for result with request
            // code 10.
            ShadowActivity.IntentForResult started = open(activity, icon);
            assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(10, started.requestCode);
        }

        UserSession.getInstance().saveMember(signUp(""), activity);
        Class<?>[] targets = {WealthGoldActivity.class, ProfileInviteActivity.class, PunchinInActivity.class,
                ProfileLaboratoryActivity.class, PersonalInfoActivity.class};
        // A request code of -1 is what startActivity records, so coins, invite and check-in are
        // plain starts. The lab and profile rows expect results, with codes 30301 and 3035.
        int[] requests = {-1, -1, -1, 30301, 3035};
        for (int i = 0; i < guarded.length; i++) {
            ShadowActivity.IntentForResult started = open(activity, guarded[i]);
            assertEquals(targets[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(requests[i], started.requestCode);
        }
    }

    @Test
    public void loggingOutOfTheProfileClearsTheCentre() throws Exception {
        UserSession.getInstance().saveMember(signUp(""), RuntimeEnvironment.getApplication());
        PersonalActivity centre = Robolectric.setupActivity(PersonalActivity.class);
        // A fresh member shows one coin record.
        assertEquals(centre.getString(R.string.setting_wealth_gold_count, 1), tip(centre, 1));
        Intent profile = open(centre, 0).intent;

        // The profile is built from the intent the centre sent, so it receives the same extras.
        Activity info = Robolectric.buildActivity(PersonalInfoActivity.class, profile).setup().get();
        // The ensure button logs out, then finishes with RESULT_OK.
        info.findViewById(R.id.base_ensure).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        // The result is handed to the centre by hand, as the system would do. The centre then
        // shows the default signature and a count of 0.
        shadowOf(centre).receiveResult(profile, Activity.RESULT_OK, null);
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertEquals(centre.getString(R.string.personal_center_signature), tip(centre, 0));
        assertEquals(centre.getString(R.string.setting_wealth_gold_count, 0), tip(centre, 1));
    }

    @Test
    public void inviteSharesTheLinkWithTheCodeAndCountsFriendsWhoSignedUp() throws Exception {
        JSONObject member = signUp("");
        // The second member signs up with the first member's code, so the first has exactly one
        // invitee.
        signUp(member.getString("invite_code"));
        UserSession.getInstance().saveMember(member, RuntimeEnvironment.getApplication());
        // fetchUserInfo refreshes the counts from the server and is given no callback, so the test
        // polls for the invite count instead.
        UserSession.getInstance().fetchUserInfo(null);
        PersonalAccountTest.waitFor(() -> UserSession.getInstance().getInvites() == 1);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);

        Activity activity = Robolectric.setupActivity(ProfileInviteActivity.class);
        assertEquals(activity.getString(R.string.setting_invite_peoples, 1) + activity.getString(R.string.setting_invite_incomes, 2),
                ((TextView) activity.findViewById(R.id.base_tip)).getText().toString());

        activity.findViewById(R.id.base_top).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", shared.getPackage());
        // The shared text must end with the invite URL followed by the member's own code.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(ApiConfig.inviteUrl + member.getString("invite_code")));

        // The menu opens the invite rules in WebViewActivity.
        activity.findViewById(R.id.base_menu).performClick();
        Intent rule = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), rule.getComponent().getClassName());
        assertEquals("http://share.example/paper/invite-rule", rule.getStringExtra("com.Shuidi.URL"));
    }

    /**
     * Idles, taps the top button of every shown fragment of the given dialog type, and idles
     * again. Nothing is tapped if the dialog was never added.
     */
    private static void tapDialogButton(AppCompatActivity activity, Class<?> dialog) {
        HomeScreen.idle(100);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (dialog.isInstance(fragment)) fragment.getView().findViewById(R.id.adapter_top).performClick();
        }
        HomeScreen.idle(100);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theSidebarRecommendsTheAppByItsQrCodeOnWeChat() {
        // The recommendation is shared to WeChat, so the package must look installed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        HomeScreen.fresh();
        HomeIndexMainActivity home = HomeScreen.open();
        // base_left opens the sidebar, and its last item holds the button that starts the
        // recommendation.
        home.findViewById(R.id.base_left).performClick();
        HomeScreen.idle(100);
        RecyclerView sidebar = home.findViewById(R.id.home_sidebar_recycler);
        sidebar.findViewHolderForAdapterPosition(sidebar.getAdapter().getItemCount() - 1).itemView
                .findViewById(R.id.droplist_sister).performClick();

        // The add dialog leads on to the QR dialog, and the QR dialog's button starts the share.
        tapDialogButton(home, SisterAddDialog.class);
        tapDialogButton(home, SisterQrDialog.class);
        Intent shared = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.tencent.mm", shared.getPackage());
    }

    @Test
    public void aPaidWeChatOrderMarksTheLabChangedAndCloses() {
        PayResp paid = new PayResp();
        // An errCode of 0 means success in the SDK's response.
        paid.errCode = 0;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        // As WeChat answers: its SDK's message to the app's pay entry, with WeChat's token.
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        paid.toBundle(args.bundle);
        // send starts the app's pay entry with the response packed in the intent. The test reads
        // that intent back from the application shadow and adds the token extra before building
        // the activity with it.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent fromWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", args.token);

        Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup().get();
        // The entry finishes straight away, and the paid order leaves the laboratory-changed flag
        // set, which consume reports as true.
        assertTrue(entry.isFinishing());
        assertTrue(AppPreferences.getInstance().consumeLaboratoryChanged());
    }
}
