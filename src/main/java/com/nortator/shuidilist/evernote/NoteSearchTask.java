/*
 * Lists references to the personal notes in one notebook on a worker thread, sorted by update
 * time. Subclasses override onPostExecute to receive the List<NoteRef>, which is null if the
 * search throws.
 */
package com.nortator.shuidilist.evernote;

import android.os.AsyncTask;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.asyncclient.EvernoteSearchHelper;
import com.evernote.client.android.type.NoteRef;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;

import java.util.List;

public class NoteSearchTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
        return searchNotes(params);
    }

    protected List<NoteRef> searchNotes(Object... params) {
        NoteFilter filter = new NoteFilter();
        filter.setOrder(NoteSortOrder.UPDATED.getValue());
        Notebook book = (Notebook) params[0];
        // With a null notebook the filter has no notebook guid, so the search is not limited to
        // one notebook.
        if (book != null) {
            filter.setNotebookGuid(book.getGuid());
        }
        EvernoteSearchHelper.Search search = new EvernoteSearchHelper.Search()
                .setMaxNotes(Integer.MAX_VALUE)
                .setNoteFilter(filter);
        search.addScope(EvernoteSearchHelper.Scope.PERSONAL_NOTES);

        try {
            EvernoteSession session = EvernoteSession.getInstance();
            EvernoteClientFactory clientFactory = session.getEvernoteClientFactory();
            EvernoteSearchHelper searchHelper = clientFactory.getEvernoteSearchHelper();
            EvernoteSearchHelper.Result result = searchHelper.execute(search);
            return result.getAllAsNoteRef();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
