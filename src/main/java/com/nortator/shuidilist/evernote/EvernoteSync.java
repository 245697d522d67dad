/*
 * Backs up local tasks as notes in a named Evernote notebook and restores tasks from that
 * notebook's notes. initSession builds one process-wide session, and each background job here
 * reaches it through EvernoteSession.getInstance. syncNotebook finds or creates the notebook,
 * stores its guid in the user session as the backup book, and uploads every unexpunged task that
 * has no note id. createNoteForTask, syncTask and uploadTasks then use that stored guid and do
 * nothing while it is empty. Each note carries the task's fields in a hidden span written by
 * buildNote, which NoteRestoreTask parses back when restoreFromNotebook walks the notebook's
 * notes.
 */
package com.nortator.shuidilist.evernote;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.client.android.type.NoteRef;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EvernoteSync {

    /**
     * Every session built by initSession targets the production service.
     */
    private static final EvernoteSession.EvernoteService evernoteService = EvernoteSession.EvernoteService.PRODUCTION;

    /**
     * Builds the session with the device locale and registers it as the singleton that
     * EvernoteSession.getInstance returns. It must run before any other method here, since each of
     * them gets the session through getInstance.
     */
    public static void initSession(Context context) {
        new EvernoteSession.Builder(context)
                .setEvernoteService(evernoteService)
                .setForceAuthenticationInThirdPartyApp(true)
                .setSupportAppLinkedNotebooks(true)
                .setLocale(Locale.getDefault())
                .build("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET")
                .asSingleton();
    }

    /**
     * Looks up the notebook called name on a worker thread, creating it if it is absent. Then, on
     * the main thread, it records the notebook's guid as the backup book and starts uploading
     * unsynced tasks. NotebookLoader returns null on any failure, and a null or guid-less result
     * stops the chain before the session is touched.
     */
    public static void syncNotebook(String name) {
        NotebookLoader loader = new NotebookLoader() {
            @Override
            protected void onPostExecute(Object o) {
                onNotebookLoaded((Notebook) o);
            }

            protected void onNotebookLoaded(Notebook notebook) {
                if (notebook == null || TextUtils.isEmpty(notebook.getGuid())) {
                    return;
                }
                if (LogUtils.isDebug()) {
                    LogUtils.log("loading note book : " + notebook.getName() + " id : " + notebook.getGuid());

                }

                UserSession.getInstance().setBackupBook(notebook.getGuid());
                uploadTasksToNotebook(notebook.getGuid());
            }
        };
        loader.execute(new String[]{name});
    }

    /**
     * Loads the tasks on the calling thread and creates one note per task in the background,
     * writing each returned guid onto the same task object. It then saves the whole list on the
     * main thread. A failed createNote leaves that task's id unset, so the next call selects the
     * task again, because the query matches only rows whose EverNoteID is NULL.
     */
    private static void uploadTasksToNotebook(final String notebookGuid) {
        // The boolean false binds the Expunged=? placeholder, so expunged tasks are left out.
        final List<MainTask> tasks = DbUtils.findAllWhere(
                MainTask.class,
                "EverNoteID IS NULL And Expunged=?",
                false);
        if (LogUtils.isDebug()) {
            LogUtils.log("syncing task : " + JSON.toJSONString(tasks));
        }
        AsyncTask task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return syncNotes(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onNotesSynced(aVoid);
            }

            protected Void syncNotes(Void... params) {
                EvernoteClientFactory factory = EvernoteSession.getInstance().getEvernoteClientFactory();
                EvernoteNoteStoreClient noteStore = factory.getNoteStoreClient();
                for (MainTask task : tasks) {
                    Note note = buildNote(task);
                    note.setNotebookGuid(notebookGuid);
                    try {
                        note = noteStore.createNote(note);
                        task.setEvernoteID(note.getGuid());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            protected void onNotesSynced(Void aVoid) {
                // Runs even if every upload failed; tasks that got no guid are saved with their id
                // still empty.
                DbUtils.saveAll(tasks);
            }
        };
        task.execute(new Void[0]);
    }

    /**
     * Creates a note for one task in the backup notebook, then stores the new guid through
     * TaskRepository on the main thread. Returns at once if no backup notebook has been chosen. An
     * upload error yields a null guid, which onNoteCreated ignores.
     */
    public static void createNoteForTask(final MainTask task) {
        final UserSession session = UserSession.getInstance();
        final String backupBook = session.getBackupBook();
        if (TextUtils.isEmpty(backupBook)) {
            return;
        }

        AsyncTask saveTask = new AsyncTask<MainTask, Void, String>() {
            @Override
            protected String doInBackground(MainTask... params) {
                return createNoteInBackground(params);
            }

            protected String createNoteInBackground(MainTask... params) {
                Note note = buildNote(params[0]);
                note.setNotebookGuid(backupBook);
                EvernoteClientFactory factory = EvernoteSession.getInstance().getEvernoteClientFactory();
                EvernoteNoteStoreClient noteStore = factory.getNoteStoreClient();
                try {
                    note = noteStore.createNote(note);
                    if (LogUtils.isDebug()) {
                        LogUtils.log("on create note : " + note.getGuid());
                    }
                    return note.getGuid();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                onNoteCreated(s);
            }

            void onNoteCreated(String guid) {
                if (TextUtils.isEmpty(guid)) {
                    return;
                }
                TaskRepository.getInstance().updateEvernoteId(task, guid);
            }
        };
        saveTask.execute(new MainTask[]{task});
    }

    /**
     * Pushes a task's current fields to its existing note, or hands off to createNoteForTask when
     * the task has no note id yet. The update result is only logged; no local state changes.
     */
    public static void syncTask(MainTask task) {
        final String backupBook = UserSession.getInstance().getBackupBook();
        if (TextUtils.isEmpty(backupBook)) {
            return;
        }
        if (TextUtils.isEmpty(task.getEvernoteID())) {
            createNoteForTask(task);
            return;
        }
        AsyncTask updateTask = new AsyncTask<MainTask, Void, String>() {
            @Override
            protected String doInBackground(MainTask... params) {
                return updateNoteInBackground(params);
            }

            protected String updateNoteInBackground(MainTask... params) {
                Note note = buildNote(params[0]);
                // Setting the stored guid makes updateNote target the note created earlier for
                // this task, not a new one.
                note.setGuid(params[0].getEvernoteID());
                EvernoteClientFactory factory = EvernoteSession.getInstance().getEvernoteClientFactory();
                EvernoteNoteStoreClient noteStore = factory.getNoteStoreClient();
                try {
                    note = noteStore.updateNote(note);
                    if (LogUtils.isDebug()) {
                        LogUtils.log("on update note : " + note.getGuid());
                    }
                    return note.getGuid();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        updateTask.execute(new MainTask[]{task});
    }

    /**
     * Maps a task onto an unsaved Note: title, tag and timestamps, plus an ENML body whose only
     * content is a hidden span holding the remaining fields. The created and finish times are
     * scaled by 1000 because note timestamps are in milliseconds, so 1500000000 becomes
     * 1500000000000.
     */
    private static Note buildNote(MainTask task) {
        Note note = new Note();
        note.setTitle(task.getTitle());
        note.setCreated(task.getCreated() * 1000L);
        note.setUpdated(task.getFinishTime() * 1000L);

        // A null or empty tag name adds no tag to the note.
        if (!TextUtils.isEmpty(task.getTagName())) {
            note.addToTagNames(task.getTagName());
        }

        int calendarUnit = task.getCalendarUnit();
        String uuid = task.getUuid();
        int position = task.getPosition();
        String repeat = task.getRepeatType();
        int expire = task.getExpire();

        int tagPosition = task.getTagPosition();
        int tagTimePosition = task.getTagTimePosition();
        int finalExpire = task.getFinalExpire();
        String tagName = task.getTagName();

        // The hidden span must match the parser in NoteRestoreTask. Pairs are split by "[|]" and
        // key from value by "[=]", e.g. "position[=]3[|]expire[=]0". A null uuid, repeat or
        // tagName is written as the text "null"; repeat and tagName are escaped for ENML, so
        // "#R&D" is written "#R&amp;D".
        StringBuilder builder = new StringBuilder();
        // The XML declaration and ENML DOCTYPE come before en-note, so the content forms a
        // complete ENML document.
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">")
                .append("<en-note>");

        // Task fields go into a hidden span so the task can be restored from the note later
        builder.append("<span style=\"display:none\">")

                .append("calendarUnit[=]" + calendarUnit)
                .append("[|]")
                .append("uuid[=]" + uuid)
                .append("[|]")
                .append("position[=]" + position)
                .append("[|]")
                .append("repeat[=]" + TextUtils.htmlEncode(String.valueOf(repeat)))
                .append("[|]")
                .append("expire[=]" + expire)

                .append("[|]")
                .append("tagPosition[=]" + tagPosition)
                .append("[|]")
                .append("tagTimePosition[=]" + tagTimePosition)
                .append("[|]")
                .append("finalExpire[=]" + finalExpire)
                .append("[|]")
                .append("tagName[=]" + TextUtils.htmlEncode(String.valueOf(tagName)))

                .append("</span>");


        // The span is the only child of en-note, and NoteRestoreTask cuts the values out at the
        // first </span> after the span's opening tag.
        builder.append("</en-note>");

        note.setContent(builder.toString());
        return note;
    }

    /**
     * Finds or creates the notebook named bookName, lists its notes and restores tasks from them.
     * Unlike syncNotebook, it does not record the notebook as the backup book. The context is
     * passed on to NoteRestoreTask, which casts it to PersonalActivity when it is non-null.
     */
    public static void restoreFromNotebook(String bookName, final Context context) {
        NotebookLoader noteLoader = new NotebookLoader() {
            @Override
            protected void onPostExecute(Object o) {
                onNotebookLoaded((Notebook) o);
            }

            protected void onNotebookLoaded(Notebook notebook) {
                if (notebook == null || TextUtils.isEmpty(notebook.getGuid())) {
                    return;
                }
                if (LogUtils.isDebug()) {
                    LogUtils.log("loading note book : " + notebook.getName() + " id : " + notebook.getGuid());
                }
                restoreNotes(notebook, context);
            }
        };
        noteLoader.execute(new String[]{bookName});
    }

    /**
     * Searches the notebook's notes in the background, then on the main thread starts a
     * NoteRestoreTask over the found references, passing the search result as its only parameter.
     */
    private static void restoreNotes(Notebook notebook, final Context context) {
        NoteSearchTask noteSearchTask = new NoteSearchTask() {
            @Override
            protected void onPostExecute(Object o) {
                onNotesFound((List<NoteRef>) o);
            }

            protected void onNotesFound(List<NoteRef> result) {
                NoteRestoreTask restoreTask = new NoteRestoreTask();
                restoreTask.setContext(context);
                restoreTask.execute(new List[]{result});
            }
        };
        noteSearchTask.execute(notebook);
    }

    /**
     * uploadTasks calls this on the main thread after saving its results. It is never called when
     * uploadTasks returns early for lack of a backup book.
     */
    public interface SyncCallback {
        void onComplete();
    }

    /**
     * Uploads each given task as a new note in the backup notebook. On the main thread it writes
     * the returned guids back by index and saves the list. A failed upload adds null at that
     * position: for three tasks where the second fails, the list is [g1, null, g3] and the second
     * task's id is set to null.
     */
    public static void uploadTasks(final List<MainTask> tasks, final SyncCallback callback) {
        final String backupBook = UserSession.getInstance().getBackupBook();
        if (TextUtils.isEmpty(backupBook)) {
            return;
        }
        AsyncTask saveTask = new AsyncTask<List<MainTask>, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(List<MainTask>... params) {
                return createNotesInBackground(params);
            }

            protected List<String> createNotesInBackground(List<MainTask>... params) {
                List<String> guids = new ArrayList<>();
                for (MainTask task : params[0]) {
                    Note note = buildNote(task);
                    note.setNotebookGuid(backupBook);
                    EvernoteClientFactory factory = EvernoteSession.getInstance().getEvernoteClientFactory();
                    EvernoteNoteStoreClient noteStore = factory.getNoteStoreClient();
                    try {
                        note = noteStore.createNote(note);
                        if (LogUtils.isDebug()) {
                            LogUtils.log("on create note : " + note.getGuid());
                        }
                        guids.add(note.getGuid());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // keep guids aligned with the task list
                        guids.add(null);
                    }
                }
                return guids;
            }

            @Override
            protected void onPostExecute(List<String> guids) {
                onNotesCreated(guids);
            }

            void onNotesCreated(List<String> guids) {
                // The guid list gets exactly one entry per task, so it is empty only when tasks is
                // empty. In that case nothing is saved, but the callback still fires.
                if (guids != null && guids.size() > 0) {
                    for (int i = 0; i < tasks.size(); i++) {
                        tasks.get(i).setEvernoteID(guids.get(i));
                    }
                    DbUtils.saveAll(tasks);
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }
        };
        saveTask.execute(new List[]{tasks});
    }
}
