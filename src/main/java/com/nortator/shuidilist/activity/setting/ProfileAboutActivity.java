/*
 * Shows an about screen with the app version prefixed by "v", a video from an app resource that
 * starts once it is prepared, and a content container that appears only after the video ends. When
 * playback completes, the video view is hidden and the container shown. Long-pressing the title
 * sets a clipboard clip and shows a toast. Playback is stopped when the activity is destroyed.
 */
package com.nortator.shuidilist.activity.setting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.widget.FullVideoView;

public class ProfileAboutActivity extends NavigateActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private LinearLayout container;
    private FullVideoView videoView;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.setting_about);
        View view = inflater.inflate(R.layout.activity_about, container, false);
        TextView textView = view.findViewById(R.id.base_tip);
        textView.setText("v" + AppInfoUtils.getVersionName(this));
        this.container = view.findViewById(R.id.base_container);
        videoView = view.findViewById(R.id.base_top);
        // setZOrderOnTop places the video surface above the window, so it draws over the other
        // views.
        videoView.setZOrderOnTop(true);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        // An android.resource URI is built from this app's package name and a numeric resource id.
        String uriPath = "android.resource://" + getPackageName() + "/2131558401";
        videoView.setVideoURI(Uri.parse(uriPath));
        view.findViewById(R.id.base_title).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyKefuToClipboard();
                return true;
            }
        });
        return view;
    }

    private void copyKefuToClipboard() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null; in that case an error toast is shown and nothing is
        // copied.
        if (null == cmb) {
            showToast(R.string.setting_about_kefu_copy_error);
            return;
        }
        ClipData data = ClipData.newPlainText("droplist", null);
        cmb.setPrimaryClip(data);
        showToast(R.string.setting_about_kefu_copy);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Once the video ends, the hidden container is shown and the video view is hidden, so it
        // no longer covers the content.
        container.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // setVideoURI only prepares the video; playback starts here once preparation is done.
        mp.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before createContentView has set the field.
        if (null != videoView) {
            videoView.stopPlayback();
        }
    }
}
