/*
 * Drives the preference screens under Robolectric and checks what their clicks store in
 * AppPreferences, which screen or service they start, and what they rewrite in the database. Each
 * test builds its activity fresh and clicks views. It then reads the outcome back through
 * AppPreferences, the shadow activity's started-intent queue or DbUtils. The sound test installs
 * its media and AsyncTask hooks before the activity is created, so the preview played on selection
 * is recorded. The language test runs LaunchActivity first so that sample tasks and tags exist to
 * be rewritten.
 */
package com.nortator.shuidilist;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.LaunchActivity;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.activity.setting.LanguageSwitchActivity;
import com.nortator.shuidilist.activity.setting.ProfileCicleShowActivity;
import com.nortator.shuidilist.activity.setting.ProfilePreferActivity;
import com.nortator.shuidilist.activity.setting.SoundPushActivity;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.reminder.RemindingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preferences hub, sounds and notification, and the display language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {

    @Test
    public void theHubOpensEachPreferenceAndTheSystemPermissionPage() {
        ProfilePreferActivity hub = Robolectric.setupActivity(ProfilePreferActivity.class);
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // screen started by the click just before it.
        hub.findViewById(R.id.adapter_content).performClick();
        assertEquals(SoundPushActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.base_bottom).performClick();
        assertEquals(ProfileCicleShowActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.base_start).performClick();
        Intent system = shadowOf(hub).getNextStartedActivity();
        // The application-details page is addressed by a package URI that must match the
        // application id. Without the data the system page would not know which app to show.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals("package:com.nortator.shuidilist", system.getDataString());
    }

    /**
     * Re-measures and lays out the list in a fixed 720 by 4000 pixel box on every call, so rows
     * are bound without a visible window and reflect the latest clicks. Idling the main looper
     * runs adapter work posted by those clicks. If the position is not laid out,
     * findViewHolderForAdapterPosition returns null and this helper throws.
     */
    private static View row(SoundPushActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.base_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void soundsStoreRepeatsAndRingtoneWithAPreviewAndTheSwitches() throws Exception {
        // Collects every data source a MediaPlayer is given, so the test can see which sound the
        // screen previewed.
        List<DataSource> played = new ArrayList<>();
        // Runs AsyncTask bodies inline on the calling thread, so work the screen hands to an
        // AsyncTask finishes before the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset file descriptors carry no path, so each one is turned into the string asset@
        // followed by its offset. The jump check below builds the same string to identify the
        // preview.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // A 1000 ms duration with no preparation delay lets the shadow player prepare at once
            // instead of stalling or failing.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        SoundPushActivity activity = Robolectric.setupActivity(SoundPushActivity.class);
        // The sound screen lists eleven rows, and only the row whose choice is stored shows an
        // enabled indicator.
        assertEquals(11, ((RecyclerView) activity.findViewById(R.id.base_recycler)).getAdapter().getItemCount());
        assertTrue(row(activity, 0).findViewById(R.id.adapter_left).isEnabled());

        // The row at position 2 is a repeat-count choice, and tapping it stores 5 as the remind
        // times.
        row(activity, 2).findViewById(R.id.base_cover).performClick();
        assertEquals(5, AppPreferences.getInstance().getRemindTimes());
        // Picking the ringtone row both stores its name and plays it, so the last recorded source
        // must be the jump5.mp3 asset.
        row(activity, 5).findViewById(R.id.base_cover).performClick();
        assertEquals("jump", AppPreferences.getInstance().getRemindType());
        String jump = "asset@" + activity.getAssets().openFd("jump5.mp3").getStartOffset();
        assertEquals(DataSource.toDataSource(jump), played.get(played.size() - 1));
        // Selection moves the indicator: the chosen row becomes enabled and the previously chosen
        // row at position 3 does not.
        assertTrue(row(activity, 5).findViewById(R.id.adapter_left).isEnabled());
        assertFalse(row(activity, 3).findViewById(R.id.adapter_left).isEnabled());

        // Rows 8 and 10 are switches, and each click flips the stored flag.
        row(activity, 8).findViewById(R.id.base_enable).performClick();
        assertFalse(AppPreferences.getInstance().isClickVoiceShow());
        row(activity, 10).findViewById(R.id.base_enable).performClick();
        assertFalse(AppPreferences.getInstance().isPreferNotificationState());
        // Turning notifications off shows the closing tip. Turning them back on starts
        // RemindingService with the notification action rather than showing a tip.
        assertEquals(activity.getString(R.string.prefer_notification_close_tip), LabMember.toast());
        row(activity, 10).findViewById(R.id.base_enable).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RemindingService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.nortator.shuidi.Reminder.NOTIFICATION", service.getAction());
    }

    private static String title(LanguageSwitchActivity activity) {
        return ((TextView) activity.findViewById(R.id.base_bar_title)).getText().toString();
    }

    @Test
    public void englishRewritesTheFirstRunsSampleTasksAndTagsAndRestartsHome() {
        // Running LaunchActivity seeds the first-run samples: seven tasks at indices 0 to 6 and
        // six tags at 0 to 5. The user's task and tag are added afterwards, so they land at task
        // index 7 and tag index 6.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        TaskRepository.getInstance().createSimpleTask("Pay rent", 0, TaskRepository.getInstance().getOrCreateTag("#home"));
        // Before any language is chosen, the sample titles are stored in Chinese.
        assertEquals("长按事项可排序", DbUtils.findAll(MainTask.class).get(0).getTitle());

        // With no language chosen, BaseActivity shows the screens in Chinese.
        LanguageSwitchActivity activity = Robolectric.setupActivity(LanguageSwitchActivity.class);
        assertEquals("显示语言", title(activity));
        // base_cover is the English choice, and tapping it both stores the language and restarts
        // home.
        activity.findViewById(R.id.base_cover).performClick();
        assertEquals("en", AppPreferences.getInstance().getPreferredLanguage());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeIndexMainActivity.class.getName(), home.getComponent().getClassName());
        // Clearing the task and starting a new one drops every screen built with the old language,
        // so home is rebuilt in English.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());

        // The rewrite replaces sample titles and tag names in place and keeps their order. The
        // user's own task and tag keep their text and positions.
        List<MainTask> stored = DbUtils.findAll(MainTask.class);
        assertEquals("Swipe left on me to edit", stored.get(1).getTitle());
        assertEquals("#Work", stored.get(1).getTagName());
        assertEquals("Pay rent", stored.get(7).getTitle());
        List<MainTag> storedTags = DbUtils.findAll(MainTag.class);
        assertEquals("#Project2", storedTags.get(5).getTagName());
        assertEquals("#home", storedTags.get(6).getTagName());
    }
}
