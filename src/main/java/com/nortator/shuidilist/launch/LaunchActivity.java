/*
 * Launch screen that either plays a bundled video once and then opens HomeActivity, or goes
 * straight to HomeActivity, depending on what AppPreferences.checkVersion returns for the current
 * version code. The VideoView callbacks drive playback: onPrepared starts it and onCompletion
 * moves on, while back presses are ignored throughout.
 */
package com.nortator.shuidilist.launch;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.nortator.base.activity.BaseActivity;
import com.nortator.base.util.AppInfo;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.home.HomeActivity;

/**
 * 应用启动页
 */
public class LaunchActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{

    /**
     * Set only on the video branch and left null when the launch skips ahead, which is why
     * onDestroy checks it.
     */
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 版本变更
        if (AppPreferences.getInstance().checkVersion(AppInfo.getVersionCode(this))){
            setContentView(R.layout.activity_launch);

            videoView = (VideoView)findViewById(R.id.base_content);
            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            // Builds an android.resource URI from the package name and raw resource id, the form
            // VideoView accepts for app resources.
            String path = "android.resource://" + getPackageName() + "/" + R.raw.base_launch;
            videoView.setVideoURI(Uri.parse(path));
        }
        else{
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (videoView != null)
            videoView.stopPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        super.finish();
        // Both exit paths call finish, so each leaves with the fade-out animation and no enter
        // animation.
        overridePendingTransition(0, R.anim.activity_alpha_out);
    }
}
