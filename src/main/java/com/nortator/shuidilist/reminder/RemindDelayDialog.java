/*
 * Shows a bottom-anchored dialog with a title and three tappable text options, each reporting a
 * fixed negative code to an IntListener. Callers set the layout, texts and listener before
 * showing. onCreateView reads those fields, and onStart sizes and places the window through
 * overridable getters. Clicks go through selectOption to dismissWithResult, which clears the
 * listener after its first call, so a tap followed by view destruction reports only one result.
 * Closing without a tap reports -10000.
 */
package com.nortator.shuidilist.reminder;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nortator.base.callback.IntListener;
import com.nortator.shuidilist.R;

/**
 * Delay options on task notification.
 *
 */
public class RemindDelayDialog extends DialogFragment implements
    View.OnClickListener {

    /**
     * Receives one result per show; dismissWithResult sets it to null after calling it.
     */
    private IntListener listener;
    private int layoutResId;
    private String titleText;
    private String topText;
    private String centerText;
    private String bottomText;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Full-screen dialog style with no title bar. A tap outside cancels the dialog, which ends
        // in onDestroyView and the -10000 result.
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogFullScreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // If restoring the base fragment state throws, the dialog is dismissed instead of letting
        // the exception reach the host. State loss is allowed so the dismissal does not fail after
        // the host has saved its state.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            // Attributes are applied before super.onStart so the window opens with the size,
            // offset, gravity and animation from the getters below. dimAmount 0 leaves the screen
            // behind undimmed.
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.height = getDialogHeight();
            attr.width = getDialogWidth();
            attr.x = getDialogOffsetX();
            attr.y = getDialogOffsetY();
            attr.dimAmount = 0f;
            window.setAttributes(attr);
            window.setGravity(getGravity());
            window.setWindowAnimations(getAnimationStyle());
        }
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // A listener that is still set means no option was chosen, so the close is reported as
        // -10000. dismiss is false because the view is already being torn down.
        if (listener != null) {
            dismissWithResult(-10000, false);
        }
        super.onDestroyView();
    }

    public void setOptionListener(IntListener listener) {
        this.listener = listener;
    }

    protected void selectOption(int optionIndex) {
        dismissWithResult(optionIndex, true);
    }

    /**
     * Calls the listener at most once and then drops it, so a later call (for example from
     * onDestroyView) does nothing. The dismiss flag decides whether the fragment is also closed.
     */
    protected void dismissWithResult(int optionIndex, boolean dismiss) {
        if (listener != null) {
            listener.onItemSelected(optionIndex);
            listener = null;
        }
        if (dismiss) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewGroup;
        // A layout id of 0 means none was set, so the default three-option layout is used. A
        // custom layout must contain the same four view ids, because the lookups below are used
        // without null checks.
        if (layoutResId != 0) {
            viewGroup = inflater.inflate(layoutResId, container, false);
        } else {
            viewGroup = inflater.inflate(R.layout.dialog_option_three, container, false);
        }
        TextView title = viewGroup.findViewById(R.id.dialog_title);
        // A null text keeps whatever the layout itself defines.
        if (titleText != null) {
            title.setText(titleText);
        }

        TextView topView = viewGroup.findViewById(R.id.dialog_top);
        topView.setOnClickListener(this);
        if (topText != null) {
            topView.setText(topText);
        }

        TextView centerView = viewGroup.findViewById(R.id.dialog_center);
        centerView.setOnClickListener(this);
        if (centerText != null) {
            centerView.setText(centerText);
        }

        TextView bottomView = viewGroup.findViewById(R.id.dialog_bottom);
        bottomView.setOnClickListener(this);
        if (bottomText != null) {
            bottomView.setText(bottomText);
        }

        try {
            // A transparent window background lets the layout's own shape show. Failures here,
            // such as a null dialog, are only logged.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return viewGroup;
    }

    @Override
    public void onClick(View v) {
        // Each option maps to a fixed code: top -20000, center -30000, bottom -12300. Listeners
        // compare against these exact values.
        int viewId = v.getId();
        if (R.id.dialog_top == viewId) {
            selectOption(-20000);
            return;
        }
        if (R.id.dialog_center == viewId) {
            selectOption(-30000);
            return;
        }
        if (R.id.dialog_bottom == viewId) {
            selectOption(-12300);
            return;
        }
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public void setTopText(String topText) {
        this.topText = topText;
    }

    public void setCenterText(String centerText) {
        this.centerText = centerText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
    }

    /**
     * Size, offset, animation and gravity come from overridable getters. The defaults wrap the
     * content, sit at the bottom and use no offset.
     */
    public int getDialogHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public int getDialogWidth() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public int getDialogOffsetX() {
        return 0;
    }

    public int getDialogOffsetY() {
        return 0;
    }

    public int getAnimationStyle() {
        return R.style.DialogAnim_Bottom;
    }

    public int getGravity() {
        return Gravity.BOTTOM;
    }
}
