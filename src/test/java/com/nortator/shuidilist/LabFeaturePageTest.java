package com.nortator.shuidilist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.huawei.hms.activity.BridgeActivity;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.personal.PersonLabCenterActivity;
import com.nortator.shuidilist.activity.personal.PersonLaboratoryActivity;
import com.nortator.shuidilist.activity.personal.PersonPayCompleteActivity;
import com.nortator.shuidilist.activity.setting.ProfileFunctionActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.dialog.InformationDialog;
import com.nortator.shuidilist.dialog.PayLabFeatureDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page of one lab feature: what it offers the member, buying with coins or money, the thank-you page. */
@RunWith(RobolectricTestRunner.class)
public class LabFeaturePageTest {

    @Test
    public void theStoreOpensAFeaturesPageAndReloadsWhenItChanged() {
        PersonLabCenterActivity store = Robolectric.setupActivity(PersonLabCenterActivity.class);
        WebView web = store.findViewById(R.id.base_cover);
        // The store loads the features list as soon as it is created.
        assertEquals(ApiConfig.featuresUrl, shadowOf(web).getLastLoadedUrl());
        String link = String.format(ApiConfig.featureViewUrl, 106);
        // True means the store handles the link itself rather than navigating the WebView; it
        // starts the feature page for result with the link plus the clientid query.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        ShadowActivity.IntentForResult page = shadowOf(store).getNextStartedActivityForResult();
        assertEquals(PersonLaboratoryActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(link + "?clientid=YOUR_CLIENT_ID", page.intent.getStringExtra("com.Shuidi.URL"));
        assertEquals(20, page.requestCode);

        // The flag is set before onResume as if something had changed; onResume must consume it,
        // so a second consume returns false.
        AppPreferences.getInstance().markLaboratoryChanged();
        store.onResume();
        assertFalse(AppPreferences.getInstance().consumeLaboratoryChanged());
    }

    /** Opens the page of feature 101 as the lab list does; the page hands its data over as a droplist:// link. */
    private static PersonLaboratoryActivity open(int owned) {
        // Builds the URL exactly as the store does above: the feature view URL plus the clientid
        // query.
        String url = String.format(ApiConfig.featureViewUrl, 101) + "?clientid=YOUR_CLIENT_ID";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonLaboratoryActivity.class)
                .putExtra("com.Shuidi.URL", url);
        PersonLaboratoryActivity activity = Robolectric.buildActivity(PersonLaboratoryActivity.class, intent).setup().get();
        WebView web = activity.getWebView();
        // Checked before the data link, so the page is known to have loaded the URL from its
        // extra.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // owned picks the page state: 1 gives the settings button, 0 gives the buy buttons; price
        // 3 and coins 30 feed the button labels.
        String data = "{\"fid\":101,\"token\":\"in_funpin_shuidilist_101\",\"name\":\"Hide finished\",\"price\":3,"
                + "\"coins\":30,\"owned\":" + owned + ",\"unpublished\":0}";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "droplist://" + Uri.encode(data)));
        return activity;
    }

    private static TextView button(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void anOwnedFeatureOffersItsSettings() throws Exception {
        // The member really owns 101 on the server, which matches the owned flag of 1 in the page
        // data.
        new LabMember(101);
        PersonLaboratoryActivity activity = open(1);
        assertEquals(activity.getString(R.string.laboratory_function_set), button(activity, R.id.base_left).getText().toString());
        assertEquals(View.GONE, button(activity, R.id.base_right).getVisibility());
        button(activity, R.id.base_left).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileFunctionActivity.class.getName(), settings.getComponent().getClassName());
        // The settings page receives the feature as JSON in its extra, carrying the same token as
        // the page data.
        assertEquals("in_funpin_shuidilist_101", JSON.parseObject(settings.getStringExtra("shuidi.Extra.TASK")).getString("token"));
    }

    @Test
    public void coinsBuyTheFeatureOnlyWhenTheServerHasEnough() throws Exception {
        LabMember member = new LabMember();
        PersonLaboratoryActivity activity = open(0);
        // Both labels are formatted from the page data: 3 for money, 30 for coins.
        assertEquals(activity.getString(R.string.laboratory_buy_cost, 3), button(activity, R.id.base_left).getText().toString());
        assertEquals(activity.getString(R.string.laboratory_buy_coins, 30), button(activity, R.id.base_right).getText().toString());

        button(activity, R.id.base_right).performClick();
        // The first press comes from a member with no credit; the page shows the server's refusal
        // as a toast, and the feature stays unowned with the coin button still shown.
        LabMember.waitFor(() -> "not enough coins".equals(LabMember.toast()));
        assertFalse(UserSession.getInstance().hasFeature101());
        assertEquals(View.VISIBLE, button(activity, R.id.base_right).getVisibility());

        // 30 coins at 1024 drops each is 30720 drops, exactly the price of 30 coins, so the second
        // press succeeds.
        member.credit(30 * 1024);
        button(activity, R.id.base_right).performClick();
        LabMember.waitFor(() -> UserSession.getInstance().hasFeature101());
        assertEquals(activity.getString(R.string.laboratory_function_set), button(activity, R.id.base_left).getText().toString());
        assertEquals(View.GONE, button(activity, R.id.base_right).getVisibility());
        // A successful buy opens InformationDialog and marks the lab as changed, which the store
        // consumes on its next resume.
        assertNotNull(LabMember.shown(activity, InformationDialog.class));
        assertTrue(AppPreferences.getInstance().consumeLaboratoryChanged());
    }

    /** Follows the pay request to the pay screen and hands its answer back. */
    private static void pay(PersonLaboratoryActivity activity) throws Exception {
        // The pay request starts asynchronously, so the test waits until some activity has been
        // started for result.
        LabMember.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult payScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BridgeActivity.class.getName(), payScreen.intent.getComponent().getClassName());
        // BridgeActivity is built from the very intent the page sent, and its result code and data
        // go back to the page as that request's result.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, payScreen.intent).setup().get();
        shadowOf(activity).receiveResult(payScreen.intent, shadowOf(bridge).getResultCode(), shadowOf(bridge).getResultIntent());
    }

    @Test
    public void moneyGoesToThePayServiceWhichLeavesTheFeatureUnpaid() throws Exception {
        new LabMember();
        PersonLaboratoryActivity activity = open(0);
        button(activity, R.id.base_left).performClick();
        pay(activity);
        // After BridgeActivity answers, the page reports a cancel and keeps the price button, so
        // the feature stays unpaid.
        assertEquals(activity.getString(R.string.laboratory_buy_cancel), LabMember.toast());
        assertEquals(activity.getString(R.string.laboratory_buy_cost, 3), button(activity, R.id.base_left).getText().toString());
        assertFalse(UserSession.getInstance().hasFeature101());
    }

    @Test
    public void aPaymentWithoutAnAnswerOffersToPayAgain() throws Exception {
        new LabMember();
        PersonLaboratoryActivity activity = open(0);
        button(activity, R.id.base_left).performClick();
        LabMember.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // A cancelled result with no data makes the page offer PayLabFeatureDialog; tapping its
        // top view starts the pay request again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        PayLabFeatureDialog sheet = LabMember.shown(activity, PayLabFeatureDialog.class);
        sheet.getView().findViewById(R.id.dialog_top).performClick();
        pay(activity);
        assertEquals(activity.getString(R.string.laboratory_buy_cancel), LabMember.toast());
    }

    @Test
    public void thePayCompletePageThanksTheMemberAndReportsTheBottomButton() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonPayCompleteActivity.class)
                .putExtra("extra_data", "Ann");
        PersonPayCompleteActivity activity = Robolectric.buildActivity(PersonPayCompleteActivity.class, intent).setup().get();
        // The name from extra_data is formatted into the thank-you text.
        assertEquals(activity.getString(R.string.pay_after_pay_content, "Ann"),
                button(activity, R.id.base_center).getText().toString());
        activity.findViewById(R.id.base_bottom).performClick();
        // Pressing the bottom view sets result code 1237 and finishes the page.
        assertEquals(1237, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
