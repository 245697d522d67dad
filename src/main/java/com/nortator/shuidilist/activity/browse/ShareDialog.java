/*
 * Shows the given tasks under a title in a full-screen dialog, then one second after its view
 * exists captures that view as a bitmap. It saves the bitmap to a file off the main thread, hands
 * the file path to the callback and dismisses itself. setTasks and setTitle must be called before
 * the view is created, because onCreateView reads them only once. The dialog is its own Runnable,
 * posted to the handler that onCreateView creates.
 */
package com.nortator.shuidilist.activity.browse;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.callback.ValueListener;
import com.nortator.base.dialog.FullScreenDialogFragment;
import com.nortator.base.util.FileUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTask;

import java.util.List;

public class ShareDialog extends FullScreenDialogFragment implements Runnable {

    private List<MainTask> tasks;
    private String title;
    private Handler handler;
    private ValueListener<String> callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_browse_share, container, false);
        ((TextView)root.findViewById(R.id.dialog_title)).setText(title);

        TaskShareAdapter adapter = new TaskShareAdapter(getActivity());
        adapter.setData(tasks);

        RecyclerView topList = root.findViewById(R.id.dialog_top);
        topList.setLayoutManager(new LinearLayoutManager(getActivity()));
        topList.setAdapter(adapter);

        // The handler is created here because onViewCreated, which runs after onCreateView, posts
        // to it straight away.
        handler = new Handler();
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The one-second delay gives the list time to lay out and draw its rows before run()
        // captures the view.
        handler.postDelayed(this, 1000);
    }

    @Override
    public void run() {
        View rootView = getView();
        // If the view is gone before the delay ends, getView() returns null, and nothing is saved,
        // reported or dismissed.
        if(rootView != null) {
            rootView.setDrawingCacheEnabled(true);
            rootView.buildDrawingCache(false);

            Bitmap rootBitmap = rootView.getDrawingCache();
            new AsyncTask<Bitmap, Integer, String>() {

                @Override
                protected String doInBackground(Bitmap... params) {
                    // The saved file's path is returned here and arrives in onPostExecute on the
                    // main thread.
                    return FileUtils.saveBitmap(params[0]);
                }

                @Override
                protected void onPostExecute(String filePath) {
                    if(callback != null) {
                        callback.setValue(filePath);
                    }
                    // The dialog dismisses with -20000 whether or not a callback was set.
                    dismissWithResult(-20000);
                }

            }.execute(rootBitmap);
        }
    }

    public void setTasks(List<MainTask> tasks) {
        this.tasks = tasks;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCallback(ValueListener<String> callback) {
        this.callback = callback;
        // The same listener is also registered for dismissal, so it hears the dismiss as well as
        // the file path.
        this.setDismissListener(callback);
    }

    @Override
    public int getHeight() {
        // MATCH_PARENT makes the dialog take the full height of the screen.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

}
