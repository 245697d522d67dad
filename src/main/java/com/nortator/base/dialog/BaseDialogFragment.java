/*
 * Base dialog fragment that removes the title bar and, in onStart, sizes and places its window
 * from getters that subclasses can override; by default it is wrap content, centered, with no
 * offset. A listener set with setDismissListener is called at most once. dismissWithResult sends
 * the result and dismisses. If the view is destroyed while the listener is still set, the listener
 * gets -10000 instead.
 */
package com.nortator.base.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nortator.base.R;
import com.nortator.base.callback.IntListener;

public class BaseDialogFragment extends DialogFragment {
    private IntListener dismissListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception ignored) {
            // A failure here dismisses the dialog instead of propagating.
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public int getAnimResId() {
        return R.style.DialogAnim_Center;
    }

    public int getAnimationStyle() {
        // Subclasses can override either method; by default both return the same style.
        return getAnimResId();
    }

    @Override
    public void onStart() {
        Window window = null;
        Dialog dialog = this.getDialog();

        if (dialog != null)
            window = dialog.getWindow();

        if (window != null) {
            // Set before super.onStart, so the window already has its size, position and animation
            // when the dialog is shown.
            WindowManager.LayoutParams param = window.getAttributes();
            param.height = getHeight();
            param.width = getWidth();
            param.x = getX();
            param.y = getY();
            window.setAttributes(param);
            window.setGravity(getGravity());
            window.setWindowAnimations(getAnimationStyle());
        }

        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // A listener still waiting gets the sentinel -10000 when the view goes away
        if (this.dismissListener != null) {
            // false, because the view is already going away, so only the listener is notified.
            dismissWithResultAndState(-10000, false);
        }

        super.onDestroyView();
    }

    public void setDismissListener(IntListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setListener(IntListener listener) {
        setDismissListener(listener);
    }

    protected void dismissWithResult(int result) {
        dismissWithResultAndState(result, true);
    }

    protected void dismissWithResultAndState(int result,
                                             boolean realDismiss) {
        if (dismissListener != null) {
            dismissListener.onItemSelected(result);
            // Cleared after the call so a later dismissal sends nothing: dismissWithResult(2)
            // delivers 2 once, and onDestroyView then finds no listener and skips -10000.
            dismissListener = null;
        }

        if (realDismiss) {
            dismissAllowingStateLoss();
        }
    }

    public int getWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getX() {
        return 0;
    }

    public int getY() {
        return 0;
    }

    public int getGravity() {
        return Gravity.CENTER;
    }
}
