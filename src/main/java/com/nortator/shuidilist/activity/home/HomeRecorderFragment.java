/*
 * Recording UI layered on the hold-to-speak logic of HomeVoiceFragment: it grows a circle, shows a
 * volume icon and tip text, and vibrates when recording starts, then shrinks and hides them when
 * speech stops. Dragging the finger above the circle's top edge switches the tip to a cancel
 * message, and a Boolean tag on volumeIcon tells onVolumeChanged whether to keep swapping volume
 * images. It also toggles an empty-state overlay against the header buttons, opens the tag drawer,
 * and shows two numbers derived from the session's drops. Subclasses still supply onTapped.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.base.listener.SDAnimatorListenerAdapter;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.SpanUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.personal.PersonalActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;

import skin.support.content.res.SkinCompatResources;

@SuppressWarnings("deprecation")
public abstract class HomeRecorderFragment
        extends HomeVoiceFragment
        implements View.OnClickListener {

    /**
     * Its tag holds a Boolean set by isCancelMotion: true lets onVolumeChanged update the image,
     * while false or null leaves it alone.
     */
    private ImageView volumeIcon;
    private View leftButton;
    private View circleView;

    private TextView leftText;
    private TextView rightText;
    private TextView tipText;

    private View baseEmptyView;
    private View editorEmptyView;
    /**
     * Fetched in onCreate, which in the fragment lifecycle runs before any touch can reach
     * startRecording.
     */
    private Vibrator vibrator;
    private SpanUtils.ColorBuilder speechTip;
    private SpanUtils.ColorBuilder cancelTip;
    /**
     * Created lazily by the first showEmptyState call and reused for every later fade-in.
     */
    private AlphaAnimation fadeAnimation;
    //侧边栏按钮
    private AppCompatImageView bottomSwitch;

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        leftButton = view.findViewById(R.id.base_left);
        bottomSwitch = view.findViewById(R.id.iv_sidebar_bottom);
        if (bottomSwitch != null) {
            bottomSwitch.setOnClickListener(this);
        }
        if (leftButton != null) {
            leftButton.setOnClickListener(this);
        }

        baseEmptyView = view.findViewById(R.id.base_empty);
        baseEmptyView.setOnClickListener(this);

        editorEmptyView = view.findViewById(R.id.editor_empty);
        editorEmptyView.setOnClickListener(this);

        circleView = view.findViewById(R.id.home_recorder_circle);
        volumeIcon = view.findViewById(R.id.home_recorder_volume);
        tipText = view.findViewById(R.id.home_recorder_tip);
        rightText = view.findViewById(R.id.app_right);
        leftText = view.findViewById(R.id.app_left);

        int grayTextColor = SkinCompatResources.getInstance().getColor(R.color.percenter_adapter_item_tip);
        // The speech tip is built once as two colored spans: the prompt in the skin's base text
        // color and the cancel hint in the skin's gray tip color.
        speechTip = new SpanUtils.ColorBuilder();
        speechTip.append(getString(R.string.home_recorder_speech_tip),
                SkinCompatResources.getInstance().getColor(R.color.base_text));
        speechTip.append(getString(R.string.home_recorder_speech_cancel), grayTextColor);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes both stat counters from the session each time the fragment returns to the
        // foreground.
        updateStats(UserSession.getInstance().getDrops());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.base_left) {
            if (adapter != null) {
                //每次拉出侧边栏时刷新标签
                adapter.setItems(DbUtils.findAll(MainTag.class));
                adapter.notifyDataSetChanged();
            }
            drawerLayout.openDrawer(Gravity.START, true);
        } else if (v.getId() == R.id.iv_sidebar_bottom) {
            Intent intentPersonal = new Intent(getActivity(), PersonalActivity.class);
            intentPersonal.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
            startActivity(intentPersonal);
            // Closing is posted 250 ms after startActivity, so the drawer is still open when the
            // launch begins.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }, 250);
        }
    }

    @Override
    public void onVolumeChanged(int i, byte[] bytes) {
        // The tag stays null until the first isCancelMotion call, so levels are ignored until the
        // finger first moves or lifts; it is false inside the cancel zone, which keeps the cancel
        // icon in place.
        Boolean showVolume = (Boolean) volumeIcon.getTag();
        if (showVolume == null || !showVolume) {
            return;
        }
        // The level maps to four images in steps of five: for i = 7, i < 5 fails and i < 10
        // passes, giving ic_home_voice_2; any level of 15 or more gives ic_home_voice_4.
        if (i < 5) {
            volumeIcon.setImageResource(R.drawable.ic_home_voice_1);
        } else if (i < 10) {
            volumeIcon.setImageResource(R.drawable.ic_home_voice_2);
        } else if (i < 15) {
            volumeIcon.setImageResource(R.drawable.ic_home_voice_3);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_home_voice_4);
        }
    }

    @Override
    protected boolean isCancelMotion(MotionEvent event) {
        // Compares the raw screen Y of the touch with the circle's top edge on screen, and any
        // point above that edge counts as cancel. HomeVoiceFragment.onTouch calls this on each
        // move while recording and once on release, where true makes the understander cancel
        // instead of stop.
        int[] location = new int[2];
        circleView.getLocationOnScreen(location);
        if (event.getRawY() < location[1]) {
            cancelTip = new SpanUtils.ColorBuilder();
            cancelTip.append(getResources().getString(R.string.home_recorder_cancel),
                    SkinCompatResources.getInstance().getColor(R.color.base_text));
            tipText.setText(cancelTip.build());
            volumeIcon.setImageResource(R.drawable.ic_home_recorder_cancel);
            volumeIcon.setTag(false);
            return true;
        }
        // Below the edge again, the tag re-enables volume images and the speech tip replaces the
        // cancel text.
        volumeIcon.setTag(true);
        tipText.setText(speechTip.build());
        return false;
    }

    @Override
    protected void startRecording() {
        // Runs from HomeVoiceFragment.run after the 500 ms hold and the permission check; the
        // overlay views are shown before super starts the understander.
        circleView.setVisibility(View.VISIBLE);
        volumeIcon.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.VISIBLE);
        baseEmptyView.setVisibility(View.VISIBLE);
        // Clearing the listener keeps the hide-on-end listener set by onSpeechStopped from hiding
        // the circle when this grow animation ends.
        ViewCompat.animate(circleView).setListener(null).scaleX(2).scaleY(2).setDuration(300).start();
        volumeIcon.setImageResource(R.drawable.ic_home_voice_1);
        tipText.setText(speechTip.build());
        vibrator.vibrate(100);
        super.startRecording();
    }

    @Override
    protected void onSpeechStopped() {
        // The shrink carries animationListener, so the circle goes GONE only once the 300 ms
        // animation ends. This runs on release and again from onResult or onError, and the
        // visibility checks make the repeat change nothing.
        ViewCompat.animate(circleView).setListener(animationListener).scaleX(1).scaleY(1).setDuration(300).start();
        if (volumeIcon.getVisibility() != View.GONE) {
            volumeIcon.setVisibility(View.GONE);
        }
        if (tipText.getVisibility() != View.GONE) {
            tipText.setVisibility(View.GONE);
        }
        hideEmptyState();
    }

    /**
     * Fades in editorEmptyView whenever it is not already visible; only when isEmpty is false does
     * it also hide the right, left, center and switcher buttons, so with isEmpty true the header
     * buttons keep their state.
     */
    public void showEmptyState(boolean isEmpty) {
        if (fadeAnimation == null) {
            fadeAnimation = new AlphaAnimation(0, 1);
            fadeAnimation.setDuration(300);
        }

        ImageView rightButton = null;
        if (getView() != null) {
            rightButton = getView().findViewById(R.id.base_right);
        }
        if (rightButton != null && !isEmpty && rightButton.getVisibility() == View.VISIBLE) {
            rightButton.setVisibility(View.GONE);
        }
        if (leftButton != null && !isEmpty && leftButton.getVisibility() != View.GONE) {
            leftButton.setVisibility(View.GONE);
        }

        if (!isEmpty && centerButton.getVisibility() != View.GONE) {
            centerButton.setVisibility(View.GONE);
        }
        if (editorEmptyView.getVisibility() != View.VISIBLE) {
            editorEmptyView.setVisibility(View.VISIBLE);
            editorEmptyView.startAnimation(fadeAnimation);
        }
        if (!isEmpty && switcherButton != null && switcherButton.getVisibility() != View.GONE) {
            switcherButton.setVisibility(View.GONE);
        }

    }

    /**
     * When isQuestionFirst is true the button is detached instead of shown, but only if it is not
     * currently visible. Otherwise it is made visible with a listener that records the question as
     * asked, detaches the button and opens HomeTipsDialogFragment.
     */
    public void showRightButton() {
        ImageView rightButton = null;
        if (getView() != null) {
            rightButton = getView().findViewById(R.id.base_right);
        }

        if (AppPreferences.getInstance().isQuestionFirst()) {
            if (rightButton != null && rightButton.getVisibility() != View.VISIBLE) {
                removeRightButton();
            }
            return;
        }
        // The listener is attached only when the button goes from hidden to visible, so repeated
        // calls while it is visible keep the existing one.
        if (rightButton != null && rightButton.getVisibility() != View.VISIBLE) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.getInstance().markQuestionAsked();
                    removeRightButton();
                    showDialog(new HomeTipsDialogFragment());
                }
            });
        }
    }

    /**
     * Detaching rather than hiding means later findViewById(R.id.base_right) calls return null, so
     * showRightButton, showEmptyState and hideEmptyState all skip the button from then on.
     */
    private void removeRightButton() {
        ImageView rightButton = null;
        if (getView() != null) {
            rightButton = getView().findViewById(R.id.base_right);
        }
        if (rightButton != null && rightButton.getParent() != null) {
            ((ViewGroup) rightButton.getParent()).removeView(rightButton);
        }
    }


    /**
     * Undoes showEmptyState: it hides both overlays and brings back the header buttons, but shows
     * the switcher only when hasFeature100Or110 passes, the same condition onCreateView uses.
     */
    public void hideEmptyState() {
        if (editorEmptyView.getVisibility() != View.GONE) {
            editorEmptyView.setVisibility(View.GONE);
        }
        if (baseEmptyView.getVisibility() != View.GONE) {
            baseEmptyView.setVisibility(View.GONE);
        }

        ImageView rightButton = null;
        if (getView() != null) {
            rightButton = getView().findViewById(R.id.base_right);
        }
        if (rightButton != null && rightButton.getVisibility() == View.GONE) {
            rightButton.setVisibility(View.VISIBLE);
        }
        if (leftButton != null && leftButton.getVisibility() != View.VISIBLE) {
            leftButton.setVisibility(View.VISIBLE);
        }
        if (centerButton.getVisibility() != View.VISIBLE) {
            centerButton.setVisibility(View.VISIBLE);
        }
        if (switcherButton != null
                && switcherButton.getVisibility() != View.VISIBLE
                && UserSession.getInstance().hasFeature100Or110()) {
            switcherButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits the count by 1024, with the quotient in rightText and the remainder in leftText: for
     * drops = 2100, rightText shows 2 and leftText shows 52, since 2100 = 2 × 1024 + 52.
     */
    public void updateStats(int drops) {
        if (rightText != null) {
            rightText.setText(String.valueOf(drops / 1024));
        }
        if (leftText != null) {
            leftText.setText(String.valueOf(drops % 1024));
        }
    }

    /**
     * Hides whichever view the animation targets once it ends; onSpeechStopped attaches it, and
     * startRecording detaches it again.
     */
    private ViewPropertyAnimatorListener animationListener = new SDAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            view.setVisibility(View.GONE);
        }
    };
}
