/*
 * Builds the about screen: it inflates the layout, shows the app version with a "v" prefix in the
 * tip view, and wires a long press on the title to a clipboard copy that confirms with a toast.
 */
package com.nortator.shuidilist.setting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.util.AppInfo;
import com.nortator.shuidilist.R;

public class ProfileAboutActivity extends NavigateActivity {
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout_2.activity_about, container, false);
        TextView versionView = (TextView) contentView.findViewById(R.id.base_tip);
        versionView.setText("v" + AppInfo.getVersionName(this));

        // The listener returns true, so the long press counts as consumed and no ordinary click
        // follows it.
        contentView.findViewById(R.id.base_title).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                copyKefuToClipboard();
                return true;
            }
        });

        return contentView;
    }


    private void copyKefuToClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getSystemService can return null. In that case an error toast is shown and nothing is
        // written to the clipboard.
        if (null == clipboardManager) {
            showToast(R.string.setting_about_kefu_copy_error);
            return;
        }

        clipboardManager.setPrimaryClip(ClipData.newPlainText("droplist", null));
        showToast(R.string.setting_about_kefu_copy);
    }
}
