/*
 * Exercises the settings screens reached from the preferences hub, one per test: repeat display,
 * help, about, system permissions, voice options and feedback. Each test sets up its activity with
 * Robolectric, clicks views or calls its callbacks, and checks the result. Results are read from
 * AppPreferences, the shadow started-activity and broadcast queues, the clipboard, the latest
 * toast, or the help desk's SharedPreferences. Permission state comes from the shadow application,
 * so tests grant a permission before the screen is built or before it resumes.
 */
package com.nortator.shuidilist;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.setting.ProfileAboutActivity;
import com.nortator.shuidilist.activity.setting.ProfileCicleShowActivity;
import com.nortator.shuidilist.activity.setting.ProfileFeedbackActivity;
import com.nortator.shuidilist.activity.setting.ProfileUsingActivity;
import com.nortator.shuidilist.activity.setting.SystemAuthActivity;
import com.nortator.shuidilist.activity.setting.VoiceAnalysisActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.dialog.TwoOptionDialog;
import com.nortator.shuidilist.widget.FullVideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens reached from the preferences hub and the personal centre. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Reads a TextView's text below any root view; it throws if the id is missing or is not a
     * TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void repeatDisplayKeepsOneModeAndMarksTheListsChanged() {
        ProfileCicleShowActivity activity = Robolectric.setupActivity(ProfileCicleShowActivity.class);
        // On a fresh install the always mode is marked and week is not; only one indicator is ever
        // enabled.
        assertTrue(activity.findViewById(R.id.iv_always).isEnabled());
        assertFalse(activity.findViewById(R.id.iv_week).isEnabled());
        activity.findViewById(R.id.ll_week).performClick();
        // Picking the week row stores mode 3 and moves the single enabled indicator to week.
        assertEquals(3, AppPreferences.getInstance().getCicleTaskMode());
        assertTrue(activity.findViewById(R.id.iv_week).isEnabled());
        assertFalse(activity.findViewById(R.id.iv_always).isEnabled());
        // Changing the mode sets both changed flags read by the task and calendar lists, so both
        // lists pick up the new repeat display.
        assertTrue(AppPreferences.getInstance().consumeTaskChanged());
        assertTrue(AppPreferences.getInstance().consumeCalendarChanged());
    }

    @Test
    public void helpOpensItsPageInTheWebScreen() {
        // With activity checking on, startActivity throws for an intent no declared activity
        // resolves. The help click therefore also proves WebViewActivity is declared.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ProfileUsingActivity activity = Robolectric.setupActivity(ProfileUsingActivity.class);
        activity.findViewById(R.id.base_center).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page address and its title travel as the com.Shuidi.URL and com.Shuidi.TITLE extras,
        // and the title is the same string as the tapped row.
        assertEquals("http://help.example/paper/auth", page.getStringExtra("com.Shuidi.URL"));
        assertEquals(activity.getString(R.string.setting_help_auth), page.getStringExtra("com.Shuidi.TITLE"));
        // Building WebViewActivity from that very intent shows it accepts the extras and does not
        // finish itself at once.
        assertFalse(Robolectric.buildActivity(WebViewActivity.class, page).setup().get().isFinishing());
    }

    @Test
    public void aboutPlaysTheIntroThenShowsVersionAndCopiesOnLongPress() {
        ProfileAboutActivity activity = Robolectric.setupActivity(ProfileAboutActivity.class);
        FullVideoView video = activity.findViewById(R.id.base_top);
        // The intro video is given as an android.resource URI naming this package and a raw
        // resource id.
        assertEquals("android.resource://com.nortator.shuidilist/2131558401", shadowOf(video).getVideoURIString());
        assertEquals("v1.0", text(activity.getWindow().getDecorView(), R.id.base_tip));
        // The version container stays invisible while the intro plays.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.base_container).getVisibility());
        // The shadow never finishes playback by itself, so the completion listener is called
        // directly with a null player. The listener has to work without that argument, and it
        // swaps the video for the version block.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.base_container).getVisibility());
        assertEquals(View.INVISIBLE, video.getVisibility());

        // A long press on the title copies text to the clipboard under the droplist label and
        // confirms with a toast.
        activity.findViewById(R.id.base_title).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("droplist", clipboard.getPrimaryClip().getDescription().getLabel());
        assertEquals(activity.getString(R.string.setting_about_kefu_copy), LabMember.toast());
    }

    /**
     * Measures the list with an unspecified height so every row wraps its content and is laid out.
     * Child index i then matches adapter position i. The helper is called again after resuming
     * because the rows are rebound.
     */
    private static RecyclerView permissionList(SystemAuthActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        return list;
    }

    @Test
    public void systemPermissionsShowEachGroupAndAskForOneThatIsMissing() {
        // Only the camera is granted before the screen is built. The microphone row, first in the
        // list, therefore reads as to-grant, and the second row reads as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<SystemAuthActivity> controller = Robolectric.buildActivity(SystemAuthActivity.class).setup();
        SystemAuthActivity activity = controller.get();
        RecyclerView list = permissionList(activity);
        // The screen lists five permission groups in a fixed order.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.permission_microphone), text(list.getChildAt(0), R.id.adapter_title));
        assertEquals(activity.getString(R.string.permission_to_grant), text(list.getChildAt(0), R.id.adapter_tip));
        assertEquals(activity.getString(R.string.permission_granted), text(list.getChildAt(1), R.id.adapter_tip));

        // Tapping a row that is not granted requests just that group's permission, here
        // RECORD_AUDIO alone.
        list.getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The shadow grant changes nothing on screen by itself. The screen rereads permissions on
        // resume, so a pause and resume is needed before the row shows granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        assertEquals(activity.getString(R.string.permission_granted), text(permissionList(activity).getChildAt(0), R.id.adapter_tip));
    }

    @Test
    public void aPermissionDeniedForGoodSendsToTheAppSettings() {
        SystemAuthActivity activity = Robolectric.setupActivity(SystemAuthActivity.class);
        // The result callback is called directly with a denial, as the system would after the
        // request. The screen then opens this app's details page and shows the denied tip.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.nortator.shuidilist", settings.getDataString());
        assertEquals(activity.getString(R.string.permission_denied_tip), LabMember.toast());
    }

    @Test
    public void voiceOptionsStoreLanguageEditSwitchAndAddTheShortcut() {
        VoiceAnalysisActivity activity = Robolectric.setupActivity(VoiceAnalysisActivity.class);
        // base_display selects English recognition, storing en_us and moving the enabled indicator
        // from the left choice to the right one.
        activity.findViewById(R.id.base_display).performClick();
        assertEquals("en_us", AppPreferences.getInstance().getAnalysisType());
        assertTrue(activity.findViewById(R.id.adapter_right).isEnabled());
        assertFalse(activity.findViewById(R.id.adapter_left).isEnabled());
        // The after-analysis switch starts checked, and one click stores it as off.
        assertTrue(((Checkable) activity.findViewById(R.id.base_enable)).isChecked());
        activity.findViewById(R.id.base_enable).performClick();
        assertFalse(AppPreferences.getInstance().isAfterAnalysisAction());

        // The shortcut button asks first in a TwoOptionDialog. Only confirming with dialog_top
        // sends the launcher's install-shortcut broadcast, which is why get(0) is the first
        // broadcast of this test.
        activity.findViewById(R.id.base_center).performClick();
        LabMember.shown(activity, TwoOptionDialog.class).getView().findViewById(R.id.dialog_top).performClick();
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        // The shortcut opens CustomWidgetActivity in record mode, the same entry the widget tests
        // use for voice quick add.
        Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("layout.CustomWidgetActivity", shortcut.getComponent().getClassName());
        assertEquals("widget.Action.RECORD", shortcut.getStringExtra("widget.Custom.ACTION"));
    }

    /**
     * Fills the email and content fields, taps send, and idles the main looper so the posted
     * results run before the caller asserts. Those results are the toast, the stored ticket and
     * the finishing screen.
     */
    private static void submitFeedback(ProfileFeedbackActivity activity, String email, String content) {
        ((EditText) activity.findViewById(R.id.base_text)).setText(email);
        ((EditText) activity.findViewById(R.id.kf5_feedback_content)).setText(content);
        activity.findViewById(R.id.kf5_right_text_view).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void feedbackSignsUpTheHelpDeskUserAndKeepsTheTicketWithDeviceAndVersion() throws Exception {
        // A signed-in member with a nickname must exist, because the ticket title is formatted
        // from that nickname.
        UserSession.getInstance().saveMember(JSON.parseObject("{\"access_token\":\"t\",\"nickname\":\"Ann\"}"),
                RuntimeEnvironment.getApplication());
        ProfileFeedbackActivity activity = Robolectric.setupActivity(ProfileFeedbackActivity.class);
        // The help desk keeps its user and tickets in this preferences file, so the test reads
        // them back from here.
        SharedPreferences helpDesk = activity.getSharedPreferences("kf5_sdk", Context.MODE_PRIVATE);

        // An address that is not an email fails at sign-up with a toast, and no ticket is stored.
        submitFeedback(activity, "not an email", "The list is slow");
        assertEquals("no user with this email", ShadowToast.getTextOfLatestToast());
        assertNull(helpDesk.getString("tickets", null));

        // A valid address signs up the user, stores the email as user_name, and finishes the
        // screen.
        submitFeedback(activity, "ann@mail.example", "The list is slow");
        assertTrue(activity.isFinishing());
        assertEquals("ann@mail.example", helpDesk.getString("user_name", null));
        JSONObject ticket = new JSONArray(helpDesk.getString("tickets", null)).getJSONObject(0);
        assertEquals(activity.getString(R.string.setting_feedback_from, "Ann"), ticket.getString("title"));
        // The ticket content is the typed text, then a line break, then the device model with its
        // release and the app version at the end. The ticket's user_id is the id stored at
        // sign-up.
        assertTrue(ticket.getString("content").startsWith("The list is slow<br/>"));
        assertTrue(ticket.getString("content").contains("system_version：" + Build.MODEL + " " + Build.VERSION.RELEASE));
        assertTrue(ticket.getString("content").endsWith("product_version：1.0"));
        assertEquals(helpDesk.getInt("user_id", 0), ticket.getInt("user_id"));
    }
}
