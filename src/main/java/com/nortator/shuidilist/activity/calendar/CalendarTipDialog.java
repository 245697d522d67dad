/*
 * Plays a bundled tip video in a dialog and reveals the confirm button and tip text once playback
 * passes its halfway point. The Handler is created in onCreate, before the view exists. When the
 * video is prepared, playback starts and run is scheduled; run checks progress every 500 ms and
 * reposts itself until the halfway mark. onDestroyView stops playback and drops any pending run.
 */
package com.nortator.shuidilist.activity.calendar;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.nortator.base.dialog.BaseDialogFragment;
import com.nortator.shuidilist.R;

@SuppressWarnings("WeakerAccess")
public class CalendarTipDialog extends BaseDialogFragment implements View.OnClickListener,
        Runnable {

    private TextView ensureView, tipView;
    private VideoView videoView;
    private Handler handler;
    private boolean videoReady = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View group = inflater.inflate(R.layout.dialog_calendar_tip,
                container, false);

        group.findViewById(R.id.dialog_close).setOnClickListener(this);
        tipView = group.findViewById(R.id.dialog_tip);
        ensureView = group.findViewById(R.id.dialog_ensure);

        ensureView.setOnClickListener(this);

        videoView = group.findViewById(R.id.dialog_title);
        videoView.setZOrderOnTop(true);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                videoReady = true;
                // The first check comes 500 ms after playback starts; for an 8000 ms video, the
                // views appear at the first check past 4000 ms.
                handler.postDelayed(CalendarTipDialog.this, 500L);
            }
        });

        // An android.resource URI built from the package name and the raw resource id lets
        // VideoView play the bundled file.
        String url = "android.resource://" + getActivity().getPackageName() + "/"
                + R.raw.ic_tip_video_calendar_phone;
        videoView.setVideoURI(Uri.parse(url));

        return group;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onDestroyView() {
        videoReady = false;

        if (videoView != null)
            videoView.stopPlayback();

        // Removing pending callbacks keeps run from touching the views or reposting itself after
        // they are destroyed.
        handler.removeCallbacks(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Confirm dismisses with -20000; the close view and any other click give -10000.
        if (v.getId() == R.id.dialog_ensure) {
            dismissWithResult(-20000);
        } else {
            dismissWithResult(-10000);
        }
    }

    @Override
    public void run() {
        // 视频播放过半后显示确认按钮和提示；
        if (videoView != null && videoReady && videoView.getCurrentPosition() > videoView
                .getDuration() / 2) {
            ensureView.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.VISIBLE);
        } else {
            handler.postDelayed(this, 500L);
        }
    }
}
