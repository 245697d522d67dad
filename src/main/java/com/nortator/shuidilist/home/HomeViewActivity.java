/*
 * Adds the recording UI to the press-to-talk base. Starting a recording shows a circle, volume
 * icon, tip and overlay, vibrates, and grows the circle. Ending it shrinks and hides them and
 * brings the navigation buttons back. Moving the finger above the circle switches the tip to
 * cancel and pauses volume updates through a Boolean tag on the volume view; the same check tells
 * the base activity to cancel on release. The activity also shows points split across two text
 * fields, opens the personal screen from the left button, and manages a switch button on the
 * right.
 */
package com.nortator.shuidilist.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.TextFormatter;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.launch.AppState;
import com.nortator.shuidilist.personal.PersonalActivity;

/**
 * Home View Activity
 */
public abstract class HomeViewActivity extends HomeUnderstandActivity implements View.OnClickListener {

    private View centerView, circleView, leftView;
    private ImageView volumeView;
    private TextView tipView;
    private TextView rightTextView, leftTextView;

    private Vibrator vibrator;
    private View emptyView;

    private TextFormatter.SpanBuilder recordTip;
    private AlphaAnimation fadeAnimation;

    /**
     * Hides a view when its property animation ends. onRecordEnd attaches it to the circle shrink,
     * and startRecognition detaches it so the grow does not hide the circle.
     */
    private ViewPropertyAnimatorListener animationEndListener = new ViewPropertyAnimatorListener() {
        @Override
        public void onAnimationStart(View view) {
        }

        @Override
        public void onAnimationEnd(View view) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(View view) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        emptyView = findViewById(R.id.base_empty);
        // The overlay and the center view are used later without null checks, so the layout must
        // contain them; the left button is optional.
        emptyView.setOnClickListener(this);

        leftView = findViewById(R.id.base_left);
        if (leftView != null) {
            leftView.setOnClickListener(this);
        }

        centerView = findViewById(R.id.base_center);
        volumeView = (ImageView) findViewById(R.id.home_recorder_volume);
        tipView = (TextView) findViewById(R.id.home_recorder_tip);
        circleView = findViewById(R.id.home_recorder_circle);

        int textColor = getResources().getColor(R.color.base_black_light);
        // Two-part tip: the speak prompt in black, followed by the cancel hint in the lighter
        // color. It is reused each time recording starts or the finger comes back below the
        // circle.
        recordTip = new TextFormatter.SpanBuilder();
        recordTip.append(getString(R.string.home_recorder_speech_tip), Color.BLACK);
        recordTip.append(getString(R.string.home_recorder_speech_cancel), textColor);

        rightTextView = (TextView) findViewById(R.id.app_right);
        leftTextView = (TextView) findViewById(R.id.app_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A launch from a notification opens voice input once. Clearing the extra stops later
        // resumes of the same intent from repeating it.
        if (getIntent() != null
                && getIntent().getBooleanExtra("com.nortator.Home.From.NOTIFY", false)) {
            getIntent().putExtra("com.nortator.Home.From.NOTIFY", false);
            setNavigationHidden(false);
            onVoiceTap();
        }
        setPointsText(AppState.getInstance().getPoints());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.base_left) {
            startActivity(new Intent(this, PersonalActivity.class));
        }
    }

    @Override
    public void onVolumeChanged(int volume, byte[] data) {
        Boolean tag = (Boolean) volumeView.getTag();
        // Volume updates run only while onRecordingMove last set the tag to true, so cancel mode
        // keeps its icon. For example, volume 12 shows level 3.
        if (tag != null && tag) {
            if (volume < 5) {
                volumeView.setImageResource(R.drawable.ic_home_voice_1);
            } else if (volume < 10) {
                volumeView.setImageResource(R.drawable.ic_home_voice_2);
            } else if (volume < 15) {
                volumeView.setImageResource(R.drawable.ic_home_voice_3);
            } else {
                volumeView.setImageResource(R.drawable.ic_home_voice_4);
            }
        }
    }

    @Override
    protected boolean onRecordingMove(MotionEvent event) {
        int[] position = new int[2];
        circleView.getLocationOnScreen(position);

        boolean canceled = true;
        // A finger above the circle's top edge on screen counts as cancel.
        if (event.getRawY() < position[1]) {
            tipView.setText(R.string.home_recorder_cancel);
            volumeView.setImageResource(R.drawable.ic_home_recorder_cancel);
            volumeView.setTag(false);
        } else {
            canceled = false;
            tipView.setText(recordTip.build());
            volumeView.setTag(true);
        }

        return canceled;
    }

    @Override
    protected void startRecognition() {
        circleView.setVisibility(View.VISIBLE);
        volumeView.setVisibility(View.VISIBLE);
        tipView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);

        // Clears the hide-on-end listener left by onRecordEnd before growing the circle to twice
        // its size.
        ViewCompat.animate(circleView).setListener(null)
                .scaleX(2.0f).scaleY(2.0f).setDuration(300).start();

        volumeView.setImageResource(R.drawable.ic_home_voice_1);
        tipView.setText(recordTip.build());
        vibrator.vibrate(100);
        super.startRecognition();
    }

    @Override
    protected void onRecordEnd() {
        // The shrink runs with the listener, which hides the circle when it finishes.
        ViewCompat.animate(circleView).setListener(animationEndListener).scaleX(1.0f).scaleY(1.0f)
                .setDuration(300).start();

        if (volumeView.getVisibility() != View.GONE) {
            volumeView.setVisibility(View.GONE);
        }

        if (tipView.getVisibility() != View.GONE) {
            tipView.setVisibility(View.GONE);
        }

        // showNavigation also hides the overlay.
        showNavigation();
    }

    /**
     * 隐藏导航
     */
    protected void setNavigationHidden(boolean hidden) {
        // The fade-in is built once and replayed each time the overlay turns visible.
        if (fadeAnimation == null) {
            fadeAnimation = new AlphaAnimation(0, 1);
            fadeAnimation.setDuration(300);
        }

        ImageView rightView = (ImageView) this.findViewById(R.id.base_right);

        if (rightView != null && !hidden && rightView.getVisibility() == View.VISIBLE) {
            rightView.setVisibility(View.GONE);
        }

        if (leftView != null && !hidden && leftView.getVisibility() != View.GONE) {
            leftView.setVisibility(View.GONE);
        }

        if (!hidden && centerView.getVisibility() != View.GONE) {
            centerView.setVisibility(View.GONE);
        }

        if (emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.startAnimation(fadeAnimation);
        }
    }

    /**
     * Undoes the recording and overlay state: hides the overlay and shows the left and center
     * buttons. The right button is shown only if it is GONE and still in the layout.
     */
    protected void showNavigation() {
        if (emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }

        ImageView rightView = (ImageView) this.findViewById(R.id.base_right);

        if (rightView != null && rightView.getVisibility() == View.GONE) {
            rightView.setVisibility(View.VISIBLE);
        }

        if (leftView != null && leftView.getVisibility() != View.VISIBLE) {
            leftView.setVisibility(View.VISIBLE);
        }

        if (centerView.getVisibility() != View.VISIBLE) {
            centerView.setVisibility(View.VISIBLE);
        }
    }

    public Vibrator getVibrator() {
        return vibrator;
    }

    /**
     * points is split into the quotient and remainder of 1024. For example, 2050 shows 2 on the
     * right and 2 on the left.
     */
    public void setPointsText(int points) {
        if (rightTextView != null) {
            rightTextView.setText(String.valueOf(points / 1024));
        }

        if (leftTextView != null) {
            leftTextView.setText(String.valueOf(points % 1024));
        }
    }

    /**
     * Once the preference flag is set, a switch button that is not visible is removed. Before
     * that, a hidden one is shown with a handler that sets the flag, removes the button and opens
     * HomeSwitchDialog.
     */
    public void updateRightButton() {
        ImageView mSwitchView = (ImageView) this.findViewById(R.id.base_right);
        if (AppPreferences.getInstance().isSwitchShown()) {
            if (mSwitchView != null && mSwitchView.getVisibility() != View.VISIBLE) {
                removeRightButton();
            }
        } else {
            if (mSwitchView != null && mSwitchView.getVisibility() != View.VISIBLE) {
                mSwitchView.setVisibility(View.VISIBLE);
                mSwitchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppPreferences.getInstance().setSwitchShown();
                        removeRightButton();
                        showDialog(new HomeSwitchDialog());
                    }
                });
            }
        }
    }

    /**
     * After removal findViewById no longer finds the button, so later calls that look it up skip
     * it.
     */
    private void removeRightButton() {
        ImageView mSwitchView = (ImageView) this.findViewById(R.id.base_right);
        if (mSwitchView != null && mSwitchView.getParent() != null) {
            ((ViewGroup) mSwitchView.getParent()).removeView(mSwitchView);
        }
    }
}
