/*
 * Fetches the signed-in account's user record on a worker thread and, on the main thread, logs
 * only whether it arrived. The user object itself is neither stored nor passed on.
 */
package com.nortator.shuidilist.evernote;

import android.os.AsyncTask;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.asyncclient.EvernoteUserStoreClient;
import com.evernote.edam.type.User;
import com.nortator.base.util.LogUtils;

public class UserLoader extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
        return fetchUser();
    }

    @Override
    protected void onPostExecute(Object o) {
        logUser((User) o);
    }

    protected User fetchUser(Void... params) {
        EvernoteSession evernoteSession = EvernoteSession.getInstance();
        EvernoteClientFactory factory = evernoteSession.getEvernoteClientFactory();
        EvernoteUserStoreClient userStore = factory.getUserStoreClient();
        try {
            // Any exception from getUser is logged and turned into null, which logUser reports as
            // false.
            return userStore.getUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void logUser(User user) {
        if (LogUtils.isDebug()) {
            LogUtils.log("ever note user : " + (user != null));
        }
    }

}
