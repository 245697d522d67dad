/*
 * Drives the browse screen's top menu for a list opened by tag or by day, and checks the database
 * and the screen after each action. Each test seeds tasks through the shared TaskRepository, opens
 * the screen with start and the menu with menu, then clicks inside whichever DialogFragment is
 * attached. AsyncTasks run inline and the paused main looper is advanced a fixed time after each
 * click, so loads and writes have finished before stored reads the rows back. Robolectric only
 * records activities started for a result, so the rename flow builds ModifyTagNameActivity from
 * the recorded intent and feeds its result back. Share tests grant storage permission and register
 * a package, so the share path can reach its send intent.
 */
package com.nortator.shuidilist;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortator.base.util.DbUtils;
import com.nortator.base.util.FileUtils;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.browse.ModifyTagNameActivity;
import com.nortator.shuidilist.activity.browse.ShareDialog;
import com.nortator.shuidilist.activity.home.HomeTaskFragment;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tag and day menus: rename, delete the list, delete the day, share. */
@RunWith(RobolectricTestRunner.class)
public class BrowseMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only used to seed data; every check reloads rows through DbUtils, so an assertion sees what
     * was written rather than an object held in memory.
     */
    private final TaskRepository repository = TaskRepository.getInstance();

    @Before
    public void setUp() {
        // Runs each AsyncTask on the calling thread as soon as it is executed; without this,
        // paused AsyncTasks would wait and the screen's background loads and deletes would not be
        // done when the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The runtime type of value picks the overload: a String becomes a string extra (the tag
     * case), and anything else is cast to Integer (the day case), so passing a Long would throw
     * ClassCastException.
     */
    private BrowseMainTaskActivity start(String extra, Object value) {
        Intent intent = new Intent(app, BrowseMainTaskActivity.class);
        if (value instanceof String) intent.putExtra(extra, (String) value);
        else intent.putExtra(extra, (Integer) value);
        // setup() takes the activity through create, start and resume; the following 1000 ms idle
        // lets posted and delayed list loading run before the test looks at the screen.
        BrowseMainTaskActivity activity = Robolectric.buildActivity(BrowseMainTaskActivity.class, intent).setup().get();
        idle(1000);
        return activity;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by that span and runs every message that falls
        // due, including delayed posts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends DialogFragment> T dialog(Activity activity, Class<T> type) {
        // Returns the first attached fragment of that type; called with DialogFragment.class it
        // matches any dialog, so callers assume only one is attached at a time. It returns null
        // when none matches, which the uninstalled-app test checks, and it casts the activity, so
        // it only works on BrowseMainTaskActivity.
        for (Fragment fragment : ((BrowseMainTaskActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /** Opens the menu and picks the row of that text. */
    private static void menu(BrowseMainTaskActivity activity, int item) {
        // base_ensure opens the menu dialog. Its rows are matched by view tag, which must hold the
        // string resource id as an Integer; equals is false for an untagged child, so such rows
        // are skipped, and every matching row is clicked, not only the first.
        activity.findViewById(R.id.base_ensure).performClick();
        idle(100);
        ViewGroup rows = dialog(activity, DialogFragment.class).getView().findViewById(R.id.dialog_top);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Integer.valueOf(item).equals(rows.getChildAt(i).getTag())) rows.getChildAt(i).performClick();
        }
        idle(100);
    }

    private static void clickInDialog(Activity activity, int id) {
        // Searches the first DialogFragment still attached, so it works only when the previous
        // dialog has gone.
        dialog(activity, DialogFragment.class).getView().findViewById(id).performClick();
        idle(100);
    }

    private static MainTask stored(MainTask task) {
        // Reloads the row by Uuid, so the fields reflect the database and not the in-memory task
        // that was passed in.
        return DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()});
    }

    /** Renames "#work" through the rename screen, typing that name. */
    private BrowseMainTaskActivity rename(String name) {
        // The tag extra carries the leading '#', while the rename request asserted below carries
        // the bare name "work".
        BrowseMainTaskActivity activity = start("shuidi.Extra.TAG", "#work");
        menu(activity, R.string.browse_tag_modify);
        // Consumes the recorded start-for-result; the editor is then built from that same intent,
        // so it receives the extra exactly as the browse screen sent it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("work", request.getStringExtra("shuidi.Extra.TAG"));
        ModifyTagNameActivity editor = Robolectric.buildActivity(ModifyTagNameActivity.class, request).setup().get();
        ((EditText) editor.findViewById(R.id.base_left)).setText(name);
        editor.findViewById(R.id.base_right).performClick();
        // The confirm click must finish the editor even for a blank name, because the empty-name
        // test goes through this same path.
        assertTrue(editor.isFinishing());
        // Delivers the editor's result code and data to the browse screen as onActivityResult; the
        // idle afterwards lets the reload it triggers complete.
        shadowOf(activity).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle(1000);
        return activity;
    }

    @Test
    public void renameMovesTheTagsTasks() {
        MainTask task = repository.createSimpleTask("Report", 0, repository.getOrCreateTag("#work"));
        BrowseMainTaskActivity activity = rename("office");
        // The stored tag keeps the '#' prefix ("#office"), while the title shows the name without
        // it ("office").
        assertEquals("#office", stored(task).getTagName());
        assertEquals("office", ((TextView) activity.findViewById(R.id.base_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.base_center).getVisibility());
    }

    @Test
    public void renameToAnEmptyNameIsRefused() {
        MainTask task = repository.createSimpleTask("Report", 0, repository.getOrCreateTag("#work"));
        // Two spaces count as an empty name: both the stored tag and the shown title keep "work".
        BrowseMainTaskActivity activity = rename("  ");
        assertEquals("#work", stored(task).getTagName());
        assertEquals("work", ((TextView) activity.findViewById(R.id.base_title)).getText().toString());
    }

    @Test
    public void aRenamedTagPagesOnUnderItsNewName() {
        // Thirty-five tasks are seeded under one tag so that scrolling to the end makes the list
        // load further tasks.
        for (int i = 1; i <= 35; i++) {
            repository.createSimpleTask("Task " + i, 0, repository.getOrCreateTag("#work"));
        }
        BrowseMainTaskActivity activity = rename("office");
        RecyclerView list = activity.findViewById(R.id.base_recycler);
        // Scrolling to the last adapter item triggers the next load; getting all 35 tasks back
        // shows that the follow-up loads query "#office" and not the old tag.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(3000);
        assertEquals(35, ((HomeTaskFragment) activity.getFragment()).getAdapter().getTasks().size());
    }

    @Test
    public void deleteListRemovesTheTagAndItsTasks() {
        MainTask task = repository.createSimpleTask("Report", 0, repository.getOrCreateTag("#work"));
        BrowseMainTaskActivity activity = start("shuidi.Extra.TAG", "#work");
        menu(activity, R.string.browse_list_delete);
        // dialog_top in the confirmation dialog confirms the deletion.
        clickInDialog(activity, R.id.dialog_top);
        assertTrue(stored(task).isRemoved());
        // The task row stays and is only flagged removed, while the tag row itself is deleted, so
        // the lookup by "#work" finds nothing.
        assertNull(DbUtils.findFirst(MainTag.class, "TagName=?", new Object[]{"#work"}));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteDayRemovesThatDaysTasks() {
        // Two untagged tasks on different days; only the one on the opened day may be flagged
        // removed.
        MainTask that = repository.createSimpleTask("Dentist", BrowseListTest.at(2, 15), null);
        MainTask next = repository.createSimpleTask("Later", BrowseListTest.at(3, 15), null);
        BrowseMainTaskActivity activity = start("shuidi.Extra.DATE", BrowseListTest.at(2, 15));
        menu(activity, R.string.browse_list_delete);
        clickInDialog(activity, R.id.dialog_top);
        assertTrue(stored(that).isRemoved());
        assertEquals(false, stored(next).isRemoved());
        assertTrue(activity.isFinishing());
    }

    private static void installed(String packageName) {
        // Registers a bare PackageInfo so package manager lookups for that name succeed, standing
        // in for the target app being installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Shares a tag of that many tasks to WeChat; the count of tasks in the image. */
    private int shareToWeChat(int tasks) {
        // The share path needs the target package present and write access to storage for the
        // rendered image file.
        installed("com.tencent.mm");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 1; i <= tasks; i++) {
            repository.createSimpleTask("Task " + i, 0, repository.getOrCreateTag("#work"));
        }
        BrowseMainTaskActivity activity = start("shuidi.Extra.TAG", "#work");
        menu(activity, R.string.browse_list_share);
        clickInDialog(activity, R.id.share_wechat);
        ShareDialog share = dialog(activity, ShareDialog.class);
        // The row count is read as soon as the share dialog opens; the 1500 ms idle after it lets
        // the image be written and the send intent started.
        int shown = ((RecyclerView) share.getView().findViewById(R.id.dialog_top)).getAdapter().getItemCount();
        idle(1500);
        // Pops the next recorded start, which must be an ACTION_SEND aimed at the registered
        // package.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertTrue(new File(FileUtils.getRootDir()).list().length > 0);
        return shown;
    }

    @Test
    public void shareRendersUpToSixTasksIntoAnImageForWeChat() {
        // Seven tasks render six rows, so the image is capped at six tasks.
        assertEquals(6, shareToWeChat(7));
    }

    @Test
    public void shareOfAShortListRendersEachOfItsTasks() {
        // With fewer tasks than the cap, every task gets its own row.
        assertEquals(2, shareToWeChat(2));
    }

    @Test
    public void aReusedShareRowDropsTheDueDateOfItsFormerTask() {
        installed("com.tencent.mm");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        repository.createSimpleTask("Plain", 0, repository.getOrCreateTag("#work"));
        repository.createSimpleTask("Dated", BrowseListTest.at(1, 9), repository.getOrCreateTag("#work"));
        BrowseMainTaskActivity activity = start("shuidi.Extra.TAG", "#work");
        menu(activity, R.string.browse_list_share);
        clickInDialog(activity, R.id.share_wechat);
        RecyclerView rows = dialog(activity, ShareDialog.class).getView().findViewById(R.id.dialog_top);
        // A single holder is created by hand and bound twice, as a RecyclerView does when it
        // reuses a row. Binding the dated row shows the date text; binding the plain row into that
        // same holder must hide it again and not leave the earlier value in place.
        RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.umeng_share_text).getVisibility());
        rows.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.umeng_share_text).getVisibility());
    }

    @Test
    public void shareRefusedForGoodIsNotAskedAgain() {
        repository.createSimpleTask("Report", 0, repository.getOrCreateTag("#work"));
        BrowseMainTaskActivity activity = start("shuidi.Extra.TAG", "#work");
        menu(activity, R.string.browse_list_share);
        // Without storage permission, choosing share issues a permission request instead of
        // opening the share dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both requested permissions come back denied; the last recorded request must still be the
        // same object, so the denial does not trigger a new request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void shareToAnAppNotInstalledIsReported() {
        // Storage is granted but no package is registered, so the share_qq target is missing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        repository.createSimpleTask("Report", 0, repository.getOrCreateTag("#work"));
        BrowseMainTaskActivity activity = start("shuidi.Extra.TAG", "#work");
        menu(activity, R.string.browse_list_share);
        clickInDialog(activity, R.id.share_qq);
        // The expected message is compared with the latest toast text as returned by
        // BrowseListTest.toast.
        assertEquals(activity.getString(R.string.share_uninstall_tencent), BrowseListTest.toast());
        // No share dialog remains attached after the failed share.
        assertNull(dialog(activity, ShareDialog.class));
    }
}
