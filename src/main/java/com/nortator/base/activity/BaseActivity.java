/*
 * Base activity for the app's screens: it wraps its context in the preferred language before
 * creation, reports resume and pause to the analytics agent, and drops HTTP tasks registered under
 * its own key when destroyed. It also gives subclasses a centered custom toast and a one-at-a-time
 * dialog slot. showDialog first calls dismissDialog, and both find the dialog by a tag built in
 * onCreate, so they rely on onCreate having run.
 */
package com.nortator.base.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.HttpTaskHandler;

import com.nortator.base.R;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.LocaleUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity implements HttpCycleContext {

    private String dialogTag;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so this activity's resources resolve in the preferred language;
        // the language is read again each time the activity is created.
        String language = AppPreferences.getInstance().getPreferredLanguage();
        super.attachBaseContext(LocaleUtils.wrapContext(newBase, language));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag under which showDialog adds a dialog and dismissDialog finds it; it stays null
        // until this line runs.
        dialogTag = getClass().getSimpleName() + hashCode();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the HTTP tasks registered under this activity's key once it is destroyed.
        HttpTaskHandler.getInstance().removeTask(getHttpTaskKey());
    }

    @Override
    public String getHttpTaskKey() {
        // Fixed per instance, "activity_http_cycle" followed by the hash code, so it matches the
        // key used in onDestroy.
        return "activity_http_cycle" + hashCode();
    }

    public void showToast(int sid) {
        // Inflated with no parent, and the layout's root must be a TextView or the cast fails.
        TextView toastView = (TextView) getLayoutInflater().inflate(R.layout.toast_layout_center, null);
        toastView.setText(sid);
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastView);
        toast.show();
    }

    public void showToast(String msg) {
        TextView toastView = (TextView) getLayoutInflater().inflate(R.layout.toast_layout_center, null);
        toastView.setText(msg);
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastView);
        toast.show();
    }

    public void showDialog(DialogFragment dialog) {
        try {
            // Only one dialog at a time is shown under this activity's tag
            dismissDialog();
            // Any exception from dismissing or showing is swallowed, and no dialog is shown then.
            dialog.show(getSupportFragmentManager(), dialogTag);
        } catch (Exception ignored) {
        }
    }

    public void dismissDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(dialogTag);
        if (dialogFragment != null) {
            // Allows state loss, so dismissing still works after the activity state has been
            // saved.
            dialogFragment.dismissAllowingStateLoss();
        }
    }
}
