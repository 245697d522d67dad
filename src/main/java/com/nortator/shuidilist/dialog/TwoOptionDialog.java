/*
 * Bottom sheet with a title, an action button and a close button. Only dialog_top produces a
 * result, passing -20000 to dismissWithResult; any other click calls plain dismiss. Texts come
 * from the setters, which must run before the view is created.
 */
package com.nortator.shuidilist.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.dialog.FullScreenDialogFragment;
import com.nortator.shuidilist.R;

/**
 * 通用 选择器
 *
 * @see R.layout#dialog_option_two
 */
public class TwoOptionDialog extends FullScreenDialogFragment implements View.OnClickListener {

    private String topText;

    private String closeText;

    private String title;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_option_two, container, false);

        ((TextView) root.findViewById(R.id.dialog_title)).setText(title);

        TextView topTextView = root.findViewById(R.id.dialog_top);
        topTextView.setOnClickListener(this);
        // title and topText are set without null checks, unlike closeText. If left unset, they
        // show empty text instead of the layout's default.
        topTextView.setText(topText);

        TextView closeTextView = root.findViewById(R.id.dialog_close);
        closeTextView.setOnClickListener(this);
        // Only the close label keeps its layout text when no value was set.
        if (closeText != null) {
            closeTextView.setText(closeText);
        }
        return root;
    }

    @Override
    public void onClick(View v) {
        if (R.id.dialog_top == v.getId()) {
            dismissWithResult(-20000);
        } else {
            // Closing calls dismiss() and passes no result code, whereas the other dialogs here
            // send -10000.
            dismiss();
        }
    }

    //setter region

    public void setTopText(String topText) {
        this.topText = topText;
    }

    public void setCloseText(String closeText) {
        this.closeText = closeText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getAnimationStyle() {
        return R.style.DialogAnim_Bottom;
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }
}
