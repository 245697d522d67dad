/*
 * On a worker thread, finds a notebook among the account's notebooks by exact, case-sensitive
 * name, or creates one with that name. Callers receive the notebook in onPostExecute, or null when
 * any call fails.
 */
package com.nortator.shuidilist.evernote;

import android.os.AsyncTask;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.type.Notebook;

import java.util.List;

public class NotebookLoader extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
        return findOrCreateNotebook((String) params[0]);
    }

    protected Notebook findOrCreateNotebook(String... notebookNames) {
        EvernoteSession evernoteSession = EvernoteSession.getInstance();
        EvernoteClientFactory factory = evernoteSession.getEvernoteClientFactory();
        EvernoteNoteStoreClient noteStore = factory.getNoteStoreClient();
        try {
            List<Notebook> notebooks = noteStore.listNotebooks();
            for (Notebook notebook : notebooks) {
                // Only the first name is used, and the first notebook whose name equals it wins.
                if (notebookNames[0].equals(notebook.getName())) {
                    return notebook;
                }
            }
            // Reached only when no name matched. The notebook the server returns carries the guid
            // that callers store.
            Notebook newBook = new Notebook();
            newBook.setName(notebookNames[0]);
            return noteStore.createNotebook(newBook);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
