/*
 * Exercises Evernote backup from the personal centre against a local EvernoteServer. Linking
 * creates the backup notebook, and saved or edited tasks become or update notes. Tasks made before
 * linking are uploaded as well-formed ENML and restored with their tags, and a restore brings back
 * only tasks missing from the device. The @Before step writes the SDK's stored account into its
 * preferences, lets EvernoteSync.initSession read it, and routes the SDK's HTTP client to the
 * server; @After stops the server, and tests poll with waitFor until the expected row or note
 * appears.
 */
package com.nortator.shuidilist;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.personal.PersonalActivity;
import com.nortator.shuidilist.activity.personal.PersonalItem;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.ThreeOptionDialog;
import com.nortator.shuidilist.evernote.EvernoteSync;
import com.nortator.shuidilist.evernote.NotebookLoader;
import com.nortator.shuidilist.server.EvernoteServer;
import com.squareup.okhttp.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.FormBody;
import okhttp3.Request;

import org.xml.sax.InputSource;

import static com.nortator.shuidilist.PersonalAccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Evernote backup and restore from the personal centre's Evernote row, against the Evernote
 * stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class EvernoteBackupTest {
    /**
     * Local server whose notebooks and notes maps the tests read directly; it is made fresh for
     * each test and stopped afterwards.
     */
    private EvernoteServer server;

    /**
     * Stands in for the Evernote sign-in: the account the SDK stores after OAuth, pointing at the
     * stand-in, then the app's own session set-up reads it. The user store, which the SDK asks at
     * https://127.0.0.1/edam/user, is reached on the same stand-in.
     */
    @Before
    public void signInToEvernote() throws Exception {
        server = new EvernoteServer();
        Context app = RuntimeEnvironment.getApplication();
        // The Evernote SDK reads these keys back as a signed-in account, with the note store URL
        // and web API prefix on the local server; commit writes them at once so initSession sees
        // them.
        app.getSharedPreferences("evernote.preferences", Context.MODE_PRIVATE).edit()
                .putString("evernote.mAuthToken", "token")
                .putString("evernote.notestoreUrl", server.noteStoreUrl())
                .putString("evernote.webApiUrlPrefix", server.baseUrl() + "shard/s1/")
                .putString("evernote.mEvernoteHost", "127.0.0.1")
                .putInt("evernote.userId", 1)
                .commit();
        // Must run after the preferences are written, because it builds the session from them.
        EvernoteSync.initSession(app);
        OkHttpClient http = new OkHttpClient();
        // Rewrites requests aimed at the fixed loopback HTTPS root onto the server's base URL,
        // keeping the rest of the URL, so SDK calls built from the fixed host reach the server.
        http.interceptors().add(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().urlString().replace("https://127.0.0.1/", server.baseUrl())).build()));
        // Clients that the session's factory builds use this HTTP client, and so the rewrite.
        EvernoteSession.getInstance().setEvernoteClientFactoryBuilder(
                new EvernoteClientFactory.Builder(EvernoteSession.getInstance()).setHttpClient(http));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The Evernote row of the personal centre, laid out on a screen tall enough for every row. */
    private static View evernoteRow(PersonalActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Lays out the whole window at 480 by 4000 pixels so the RecyclerView binds a child for
        // every row; a shorter layout could leave the Evernote row unbound.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 4000);
        for (View row : rows(decor)) {
            View content = row.findViewById(R.id.adapter_content);
            // Each row's content view carries its PersonalItem as a tag; the Evernote row is the
            // one with the Evernote settings icon.
            if (content != null && ((PersonalItem) content.getTag()).getIcon() == R.drawable.ic_setting_evernote) {
                return content;
            }
        }
        throw new AssertionError("no Evernote row");
    }

    private static List<View> rows(View view) {
        // Collects the direct children of every RecyclerView under the view and descends through
        // other view groups; a RecyclerView's children count as rows and are not searched further.
        List<View> found = new ArrayList<>();
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) found.add(((RecyclerView) view).getChildAt(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(rows(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void linkingCreatesTheNotebookAndAnEditedTaskKeepsItsNote() throws Exception {
        final PersonalActivity activity = Robolectric.setupActivity(PersonalActivity.class);
        // What the SDK's login screen calls when the sign-in succeeds.
        activity.onLoginFinished(true);
        // Linking creates the backup notebook in the background; the session getting a backup book
        // id marks that it is done.
        waitFor(() -> UserSession.getInstance().getBackupBook() != null);

        // Exactly one notebook, named Watodo, whose guid the session keeps, with backup switched
        // on.
        assertEquals(1, server.notebooks.size());
        Notebook book = server.notebooks.values().iterator().next();
        assertEquals("Watodo", book.getName());
        assertEquals(book.getGuid(), UserSession.getInstance().getBackupBook());
        assertTrue(UserSession.getInstance().isBackupUserOn());

        // A task saved after the backup is on gets a note, and a later edit updates that note.
        final MainTask task = TaskRepository.getInstance().createSimpleTask("Buy milk", 0, null);
        // The first sync creates a note and stores its guid on the row, which is found by
        // EverNoteID being set.
        EvernoteSync.syncTask(task);
        waitFor(() -> DbUtils.findFirst(MainTask.class, "EverNoteID is not null", new Object[0]) != null);
        String guid = DbUtils.findFirst(MainTask.class, "EverNoteID is not null", new Object[0]).getEvernoteID();
        assertEquals("Buy milk", server.notes.get(guid).getTitle());

        // The in-memory task is given the guid by hand so the next sync updates that note; a note
        // count of one shows no second note was made.
        task.setEvernoteID(guid);
        task.setTitle("Buy oat milk");
        EvernoteSync.syncTask(task);
        waitFor(() -> "Buy oat milk".equals(server.notes.get(guid).getTitle()));
        assertEquals(1, server.notes.size());
    }

    @Test
    public void tasksMadeBeforeLinkingAreBackedUpAsWellFormedNotesAndRestoredAsTheyWere() throws Exception {
        TaskRepository repository = TaskRepository.getInstance();
        // The tag contains an ampersand, which has to be escaped for the note's XML to parse.
        final MainTask task = repository.createSimpleTask("Plan budget", 0, repository.getOrCreateTag("#R&D"));
        final PersonalActivity activity = Robolectric.setupActivity(PersonalActivity.class);
        // Linking also uploads tasks that already exist.
        activity.onLoginFinished(true);
        waitFor(() -> DbUtils.findFirst(MainTask.class, "EverNoteID is not null", new Object[0]) != null);

        // The note's ENML is well-formed XML (its DTD is not fetched here).
        Note note = server.notes.values().iterator().next();
        DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
        // Stops the parser from fetching the DTD; parsing still fails on malformed XML, which is
        // what this checks.
        xml.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        xml.newDocumentBuilder().parse(new InputSource(new StringReader(note.getContent())));

        // Removes the local row; restoring by notebook name must then recreate it with the same
        // uuid and tag.
        DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()}).delete();
        EvernoteSync.restoreFromNotebook("Watodo", activity);
        waitFor(() -> DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()}) != null);
        assertEquals("#R&D", DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()}).getTagName());
    }

    @Test
    public void theNotebookLoaderTakesANameGivenPlainly() throws Exception {
        final Notebook[] found = new Notebook[1];
        // onPostExecute receives the loaded notebook and stores it for the wait below; the loader
        // is given the name as a plain string.
        new NotebookLoader() {
            @Override
            protected void onPostExecute(Object o) {
                found[0] = (Notebook) o;
            }
        }.execute("Watodo");
        waitFor(() -> found[0] != null);
        assertEquals("Watodo", found[0].getName());
    }

    @Test
    public void restoreBringsBackTasksFromTheNotebookAndSkipsTasksAlreadyHere() throws Exception {
        final PersonalActivity activity = Robolectric.setupActivity(PersonalActivity.class);
        activity.onLoginFinished(true);
        waitFor(() -> UserSession.getInstance().getBackupBook() != null);

        // Two tasks backed up as notes (the home pull-down sync), then one is gone from the device.
        TaskRepository repository = TaskRepository.getInstance();
        final List<MainTask> tasks = Arrays.asList(
                repository.createSimpleTask("Call mum", 0, null), repository.createSimpleTask("Pay rent", 0, null));
        final boolean[] uploaded = new boolean[1];
        // The callback marks the upload as done; by then both tasks are notes.
        EvernoteSync.uploadTasks(tasks, () -> uploaded[0] = true);
        waitFor(() -> uploaded[0]);
        assertEquals(2, server.notes.size());
        // Deleting the second task locally leaves its note behind for the restore to bring back.
        tasks.get(1).delete();

        // The row asks for the app's own sign-in first.
        Request signUp = new Request.Builder().url(ApiConfig.signupUrl).post(new FormBody.Builder()
                .add("email", "evernote@mail.example").add("pass", "secret1").build()).build();
        JSONObject member = JSON.parseObject(new okhttp3.OkHttpClient().newCall(signUp).execute().body().string());
        UserSession.getInstance().saveMember(member.getJSONObject("data"), activity);
        // Clicking the row shows a ThreeOptionDialog once the main looper has run.
        evernoteRow(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ThreeOptionDialog dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ThreeOptionDialog) dialog = (ThreeOptionDialog) fragment;
        }
        // dialog_top starts the restore here.
        dialog.getView().findViewById(R.id.dialog_top).performClick();
        // Waits until two live rows exist: the task still on the device plus the restored one.
        waitFor(() -> DbUtils.findAllWhere(MainTask.class, "Expunged=?", false).size() == 2);

        List<MainTask> restored = DbUtils.findAllWhere(MainTask.class, "Title=?", "Pay rent");
        assertEquals(1, restored.size());
        // The restored row carries the same guid the deleted task object held, and the task still
        // on the device is not duplicated.
        assertEquals(tasks.get(1).getEvernoteID(), restored.get(0).getEvernoteID());
        assertEquals(1, DbUtils.findAllWhere(MainTask.class, "Title=?", "Call mum").size());
    }
}
