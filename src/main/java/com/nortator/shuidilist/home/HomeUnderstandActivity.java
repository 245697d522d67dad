/*
 * Base activity for the home screen's press-to-talk button. A press on the center image posts this
 * runnable for 500 ms; if it runs, recording starts through the speech SDK's SpeechUnderstander,
 * after a microphone permission request when needed. A release stops or cancels understanding,
 * depending on onRecordingMove, while a short tap inside the view calls onVoiceTap instead. The
 * listener callbacks spin the center image while a result is awaited, parse the JSON result into a
 * RecordingResult for handleResult, and restore the image on error. onCreate also starts
 * RemindingService.
 */
package com.nortator.shuidilist.home;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.util.AppInfo;
import com.nortator.base.util.DebugConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.reminder.RemindingService;

public abstract class HomeUnderstandActivity extends BaseActivity
        implements View.OnTouchListener, SpeechUnderstanderListener, Runnable {

    /**
     * Created in onCreate; onTouch stops or cancels it when a recording press ends.
     */
    private SpeechUnderstander understander;
    /**
     * Built on the first end of speech and reused afterwards.
     */
    private RotateAnimation spinAnimation;
    private ImageView centerImage;

    /**
     * Time of the last ACTION_DOWN. A release within 200 ms of it can count as a tap.
     */
    private long pressTime = 0L;
    /**
     * Reset on each press and set from removeCallbacks on release; run records only while it is
     * false.
     */
    private boolean postRunnable = false;
    /**
     * Set when run starts recording and cleared when the press ends. It decides how onTouch
     * handles moves and the release.
     */
    private boolean isRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        centerImage = (ImageView) findViewById(R.id.base_center);
        centerImage.setOnTouchListener(this);

        initUnderstander();

        Intent intent = new Intent(this, RemindingService.class);
        intent.setAction("com.nortator.shuidi.Reminder.NOTIFICATION");
        startService(intent);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                postRunnable = false;
                pressTime = System.currentTimeMillis();

                // record after long click
                v.postDelayed(this, 500);

                // The view grows to 1.2 times its size while held and shrinks back on release.
                ViewCompat.animate(v).scaleX(1.2f).scaleY(1.2f).setDuration(150).start();
                break;
            default:
                // up, cancel and any other action end the press
                if (isRecording) {
                    isRecording = false;
                    ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                    onRecordEnd();

                    // onRecordingMove returns true when the finger is in the cancel zone, so that
                    // release cancels understanding instead of stopping it.
                    if (onRecordingMove(event)) {
                        understander.cancel();
                    } else {
                        understander.stopUnderstanding();
                    }
                } else {
                    postRunnable = v.removeCallbacks(this);
                    ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).setDuration(150).start();

                    // A tap is a release under 200 ms after the press with the pointer still
                    // inside the view's bounds. For example, lifting at 150 ms at (50, 50) in a
                    // 100x100 view calls onVoiceTap.
                    if (System.currentTimeMillis() - pressTime < 200
                            && event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0
                            && event.getY() < v.getHeight()) {
                        onVoiceTap();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isRecording) {
                    onRecordingMove(event);
                }
                break;
        }

        return true;
    }

    @Override
    public void run() {
        // Without the permission this only asks for it, so the user has to press again after
        // granting it.
        if (!postRunnable && understander != null) {
            if (!AppInfo.hasPermission(HomeUnderstandActivity.this, Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            } else {
                isRecording = true;
                startRecognition();
            }
        }
    }

    protected abstract void onVoiceTap();

    /**
     * Hook called on recording moves and on release; true means cancel. The default never cancels.
     */
    protected boolean onRecordingMove(MotionEvent event) {
        return false;
    }

    /**
     * Subclass overrides must call through so understanding actually starts.
     */
    protected void startRecognition() {
        understander.startUnderstanding(this);
    }

    protected int getLayoutId() {
        return R.layout.activity_home_view;
    }

    private void initUnderstander() {
        understander = SpeechUnderstander.createUnderstander(this, new InitListener() {
            @Override
            public void onInit(int i) {
                if (DebugConfig.isDebug()) {
                    DebugConfig.log("understander init status : " + i);
                }
            }
        });
        // Without a speech engine there is no understander, and a long press records nothing.
        if (understander == null) {
            return;
        }
        understander.setParameter("language", "zh_cn");
        // Results arrive as JSON, which onResult parses.
        understander.setParameter("result_type", "json");
        understander.setParameter("nlp_version", "2.0");
        understander.setParameter("domain", "iat");
        understander.setParameter("asr_ptt", "0");
    }

    /**
     * Default handling only restores the center image and stops its spin.
     */
    protected void handleResult(RecordingResult result) {
        centerImage.setImageResource(R.drawable.ic_home_index_create);
        centerImage.clearAnimation();
    }

    protected void onRecordEnd() {
    }

    @Override
    public void onBeginOfSpeech() {
    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {
        if (DebugConfig.isDebug()) {
            DebugConfig.log("speech event : " + i + " " + i1 + " " + i2);
        }
    }

    @Override
    public void onEndOfSpeech() {
        // Shows the understanding image spinning about its center, one turn per 300 ms, until a
        // result or an error resets it.
        centerImage.setImageResource(R.drawable.ic_home_task_understanding);
        if (spinAnimation == null) {
            spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setRepeatCount(Animation.INFINITE);
            spinAnimation.setRepeatMode(Animation.RESTART);
            spinAnimation.setDuration(300);
        }
        centerImage.startAnimation(spinAnimation);
    }

    @Override
    public void onResult(UnderstanderResult understanderResult) {
        // The recording UI is closed before the result is parsed and handled.
        onRecordEnd();

        final String response = understanderResult.getResultString();
        if (DebugConfig.isDebug()) DebugConfig.log("understand result : " + response);

        handleResult(JSON.parseObject(response, RecordingResult.class));
    }

    @Override
    public void onVolumeChanged(int i, byte[] bytes) {
    }

    @Override
    public void onError(SpeechError speechError) {
        if (DebugConfig.isDebug()) DebugConfig.log("speech error : " + speechError.getErrorDescription());
        // An error resets the image and the spin the same way the default handleResult does.
        centerImage.setImageResource(R.drawable.ic_home_index_create);
        centerImage.clearAnimation();
        onRecordEnd();
    }
}
