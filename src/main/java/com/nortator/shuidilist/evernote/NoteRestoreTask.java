/*
 * Turns notes from the backup notebook back into local tasks. For each reference it loads the note
 * with its content and copies the title, timestamps, guid and content into fields, which
 * saveRestoredTask then reads. saveRestoredTask skips notes already linked to a task, cuts the
 * hidden span out of the content and passes the decoded key-value map to
 * TaskRepository.importTask. Because the fields are per-note scratch state, notes are handled one
 * at a time in list order. Afterwards it notifies the PersonalActivity passed as context and marks
 * task and calendar data as changed.
 */
package com.nortator.shuidilist.evernote;

import android.content.Context;
import android.os.AsyncTask;

import com.evernote.client.android.type.NoteRef;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.thrift.TException;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.personal.PersonalActivity;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteRestoreTask extends AsyncTask {
    private String title;
    private long created;
    private long updated;
    private String guid;
    private String content;
    private Context context;

    @Override
    protected Object doInBackground(Object[] params) {
        return restoreNotes((List<NoteRef>) params[0]);
    }

    protected Void restoreNotes(List<NoteRef>... params) {
        for (NoteRef noteRef : params[0]) {

            try {
                // The first flag requests the note content that saveRestoredTask parses. A note
                // that fails to load is logged and skipped, and the loop moves on to the next
                // reference.
                Note note = noteRef.loadNote(true, false, false, false);
                title = note.getTitle();
                created = note.getCreated();
                updated = note.getUpdated();
                guid = note.getGuid();
                content = note.getContent();

                saveRestoredTask();
            } catch (TException e) {
                e.printStackTrace();
            } catch (EDAMNotFoundException e) {
                e.printStackTrace();
            } catch (EDAMUserException e) {
                e.printStackTrace();
            } catch (EDAMSystemException e) {
                e.printStackTrace();
            }
        }
        // onRestoreFinished is called directly on this worker thread, while the toast is posted to
        // the UI thread.
        if (context != null) {
            final PersonalActivity activity = (PersonalActivity) context;
            activity.onRestoreFinished();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showToast(R.string.evernote_backup_success_tip);
                }
            });
        }
        AppPreferences.getInstance().markTaskChanged();
        AppPreferences.getInstance().markCalendarChanged();
        return null;
    }

    /**
     * A note whose guid already belongs to an unexpunged task is skipped, so repeating a restore
     * does not duplicate tasks. For example, the span text "calendarUnit[=]1[|]tagName[=]#R&amp;D"
     * yields the map {calendarUnit=1, tagName=#R&D}.
     */
    private void saveRestoredTask() {
        List<MainTask> alreadyRestoreTask = DbUtils.findAllWhere(
                MainTask.class, "EverNoteID=? AND Expunged=?", guid, false);
        if (alreadyRestoreTask != null && alreadyRestoreTask.size() > 0) {
            return;
        }
        String separator = "<span style=\"display:none\">";
        try {
            int index = content.indexOf(separator);
            content = content.substring(index + separator.length(), content.length());
            int endIndex = content.indexOf("</span>");
            content = content.substring(0, endIndex);
        } catch (StringIndexOutOfBoundsException e) {
            if (LogUtils.isDebug()) {
                LogUtils.log("出错了!-------------" + content);
            }
        }
        String[] properties = content.split("\\[\\|\\]");
        if (properties == null || properties.length == 0) {
            return;
        }
        Map<String, String> propertyMap = new HashMap<>();
        for (int i = 0; i < properties.length; i++) {
            String[] keyValue = properties[i].split("\\[\\=\\]");
            // A pair without a value stops the import of this note. Because split drops trailing
            // empty strings, a written empty value such as "tagName[=]" counts as a pair without a
            // value.
            if (keyValue == null || keyValue.length < 2) {
                return;
            } else {
                // Values are read back from the escapes buildNote writes for ENML.
                propertyMap.put(keyValue[0], keyValue[1].replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
            }
        }
        TaskRepository.getInstance().importTask(title, created, updated, guid, propertyMap);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
