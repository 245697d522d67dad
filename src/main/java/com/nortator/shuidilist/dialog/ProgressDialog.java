/*
 * Progress dialog showing a message. Create it with newInstance, which stores the text that
 * onCreateView later copies into progress_text.
 */
package com.nortator.shuidilist.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.dialog.BaseDialogFragment;
import com.nortator.shuidilist.R;

public class ProgressDialog extends BaseDialogFragment {
    private String message;

    /**
     * The message is stored only in a field of the new instance. onCreateView reads it, so it must
     * be set before the dialog is shown.
     */
    public static ProgressDialog newInstance(String message) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.message = message;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);
        ((TextView) view.findViewById(R.id.progress_text)).setText(message);
        // Taps outside the dialog window do not close it.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }
}
