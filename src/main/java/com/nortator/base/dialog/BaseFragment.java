/*
 * Base fragment for the app's screens. It reports page start and end to the analytics agent and
 * drops its HTTP tasks on destroy. It runs onLazyLoad once, when its view exists and it is visible
 * to the user. It also offers a centered toast and a one-at-a-time dialog slot keyed by a
 * per-instance tag. canGoBack returns true, so back is allowed unless a subclass overrides it.
 */
package com.nortator.base.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.HttpTaskHandler;

import com.nortator.base.R;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment implements HttpCycleContext, BackInterceptor {

    private String tag;
    private boolean lazyLoaded = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialogs go through the manager this fragment shares with its siblings, so class name
        // plus hash keeps each fragment's dialog slot separate.
        tag = getClass().getSimpleName() + hashCode();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every subclass view fits system windows, which pads it for the system bars.
        view.setFitsSystemWindows(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Checked here and in setUserVisibleHint, since either can come last: a pager can set the
        // hint before the view exists.
        lazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        lazyLoad();
    }

    // Runs onLazyLoad once, the first time the view exists and is visible
    private void lazyLoad() {
        // Example: a hint set true before the view exists skips here, and the later
        // onActivityCreated call then does the load.
        if (getView() != null
                && getUserVisibleHint()
                && !lazyLoaded) {
            onLazyLoad();
            // Set after the call, so if onLazyLoad throws, it runs again on the next check.
            lazyLoaded = true;
        }
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy and drops the tasks under this fragment's key.
        HttpTaskHandler.getInstance().removeTask(getHttpTaskKey());
        super.onDestroy();
    }

    @Override
    public String getHttpTaskKey() {
        return "fragment_http_cycle" + hashCode();
    }

    public void showToast(int sid) {
        // Nothing is shown while the fragment is detached, because getActivity has no activity
        // then.
        if (isAdded()) {
            TextView toastView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.toast_layout_center, null);
            toastView.setText(sid);
            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(toastView);
            toast.show();
        }
    }

    public void showToast(String msg) {
        if (isAdded()) {
            TextView toastView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.toast_layout_center, null);
            toastView.setText(msg);
            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(toastView);
            toast.show();
        }
    }

    public void showDialog(DialogFragment dialog) {
        // The manager this fragment belongs to; it is null when the fragment is not attached, and
        // then no dialog is shown.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        dismissDialog();

        try {
            dialog.show(fragmentManager, tag);
        } catch (Exception ignored) {
        }
    }

    public void dismissDialog() {
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }

        DialogFragment dialogFragment = (DialogFragment) manager.findFragmentByTag(tag);
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    public boolean isDialogShowing() {
        // False when the fragment has no manager.
        if (getFragmentManager() != null) {
            return getFragmentManager().findFragmentByTag(tag) != null;
        }

        return false;
    }

    protected void onLazyLoad() {
    }

    @Override
    public boolean canGoBack() {
        return true;
    }
}
