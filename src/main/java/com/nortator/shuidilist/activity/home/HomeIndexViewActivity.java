/*
 * Concrete home activity that adds the recording overlay, sidebar buttons and an editor mode on
 * top of the inherited speech handling. startRecording shows the recorder circle, volume icon and
 * tip, hides the top buttons and grows the circle. onSpeechStopped shrinks and hides it, then
 * restores the buttons through hideEditorMode. While a recording runs, isCancelGesture switches
 * the tip and icon and stores on volumeIcon's tag whether volume levels should be drawn.
 * showEditorMode and hideEditorMode toggle a blank editor bar along with the left, centre and
 * switcher buttons.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.base.callback.AnimationEndListener;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.RapidClickGuard;
import com.nortator.base.util.SpanUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.personal.PersonalActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;
import skin.support.content.res.SkinCompatResources;

public class HomeIndexViewActivity extends HomeIndexUnderstandActivity implements View.OnClickListener {

    /**
     * 顶部空按钮
     */
    private View emptyBase;

    /**
     * 编辑模式空白栏
     */
    private View editorEmpty;

    /**
     * 左上角列表按钮
     */
    private View leftButton;

    /**
     * 录音模式问候语/提示语
     */
    private SpanUtils.ColorBuilder speechTip = new SpanUtils.ColorBuilder();

    /**
     * 录音模式取消语
     */
    private SpanUtils.ColorBuilder cancelTip;

    /**
     * 录音动画背景
     */
    private View recorderCircle;

    /**
     * 录音音量
     */
    private ImageView volumeIcon;

    /**
     * 录音提示
     */
    private TextView tipText;

    /**
     * 长按之后震动
     */
    private Vibrator vibrator;

    /**
     * Shared end listener that hides the recorder circle after it shrinks. startRecording clears it
     * with setListener(null) so the grow animation does not hide the circle.
     */
    private ViewPropertyAnimatorListener hideOnEnd = new AnimationEndListener() {
        @Override
        public void onAnimationEnd(View view) {
            view.setVisibility(View.GONE);
        }
    };

    /**
     * Created once in showEditorMode and reused.
     */
    private AlphaAnimation fadeInAnimation;

    private AppCompatImageView bottomSidebarButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used for the 100 ms buzz when recording starts.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        leftButton = rootView.findViewById(R.id.base_left);
        bottomSidebarButton = rootView.findViewById(R.id.iv_sidebar_bottom);

        if (bottomSidebarButton != null) {
            bottomSidebarButton.setOnClickListener(this);
        }

        if (leftButton != null) {
            leftButton.setOnClickListener(this);
        }

        emptyBase = rootView.findViewById(R.id.base_empty);
        editorEmpty = rootView.findViewById(R.id.editor_empty);
        editorEmpty.setOnClickListener(this);
        recorderCircle = rootView.findViewById(R.id.home_recorder_circle);
        volumeIcon = rootView.findViewById(R.id.home_recorder_volume);
        tipText = rootView.findViewById(R.id.home_recorder_tip);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the tip one second after resume from the current skin colours. A recording
        // started within that second shows the previous builder.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speechTip = new SpanUtils.ColorBuilder();
                speechTip.append(getString(R.string.home_recorder_speech_tip),
                        SkinCompatResources.getInstance().getColor(R.color.base_text));
                speechTip.append(getString(R.string.home_recorder_speech_cancel),
                        SkinCompatResources.getInstance().getColor(R.color.percenter_adapter_item_tip));
            }
        }, 1000);

        // The sidebar tags are reloaded only when consumeSidebarTagChanged reports a change.
        if (AppPreferences.getInstance().consumeSidebarTagChanged()) {
            sidebarAdapter.setTags(DbUtils.findAllOrdered(MainTag.class, "Position desc"));
            sidebarAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // The drawer is locked closed, so this button is how it opens. Tags are reloaded each time
        // so the list is current when it opens.
        if (view.getId() == R.id.base_left) {
            if (sidebarAdapter != null) {
                sidebarAdapter.setTags(DbUtils.findAllOrdered(MainTag.class, "Position desc"));
                sidebarAdapter.notifyDataSetChanged();
            }

            drawerLayout.openDrawer(Gravity.START, true);
        } else if (view.getId() == R.id.iv_sidebar_bottom) {
            // Starts the personal screen and closes the drawer 250 ms later, with rapid clicks
            // ignored.
            if (!RapidClickGuard.isRapidClick()) {
                Intent intent = new Intent(HomeIndexViewActivity.this, PersonalActivity.class);
                intent.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
                startActivity(intent);

//              关闭侧边栏
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                }, 250);
            }
        }
    }

    @Override
    public void onVolumeChanged(int value, byte[] bytes) {
        // Levels are drawn only while the tag is true. For example, 7 shows voice_2, and 15 or
        // more shows voice_4.
        Boolean tag = (Boolean) volumeIcon.getTag();
        if ((tag != null && tag)) {
            if (value < 5) {
                volumeIcon.setImageResource(R.drawable.ic_home_voice_1);
            } else if (value < 10) {
                volumeIcon.setImageResource(R.drawable.ic_home_voice_2);
            } else if (value < 15) {
                volumeIcon.setImageResource(R.drawable.ic_home_voice_3);
            } else {
                volumeIcon.setImageResource(R.drawable.ic_home_voice_4);
            }

        }
    }

    /**
     * 手指移到录音圆圈上方时放弃创建任务
     */
    @Override
    protected boolean isCancelGesture(MotionEvent event) {
        int[] location = new int[2];
        recorderCircle.getLocationOnScreen(location);

        // Cancels when the finger's raw screen Y is above the circle's top edge. For example, with
        // the circle top at 1200 px, a finger at 1100 px cancels and one at 1300 px does not.
        if (event.getRawY() < location[1]) {
//          结束录音按钮之外了
            cancelTip = new SpanUtils.ColorBuilder();
            cancelTip.append(getResources().getString(R.string.home_recorder_cancel),
                    SkinCompatResources.getInstance().getColor(R.color.base_text));
            tipText.setText(cancelTip.build());
            tipText.setTextColor(SkinCompatResources.getInstance().getColor(R.color.base_text));
            volumeIcon.setImageResource(R.drawable.ic_home_recorder_cancel);
            // The false tag stops onVolumeChanged from replacing the cancel icon; the else branch
            // sets it back to true.
            volumeIcon.setTag(false);
            return true;
        } else {
            volumeIcon.setTag(true);
            tipText.setText(speechTip.build());
            return false;
        }
    }

    @Override
    protected void startRecording() {
//        显示录音界面
        recorderCircle.setVisibility(View.VISIBLE);
        volumeIcon.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.VISIBLE);

        // Hides the left and switcher buttons only if visible; hideEditorMode restores them when
        // speech stops.
        emptyBase.setVisibility(View.VISIBLE);
        if ((leftButton != null) && (leftButton.getVisibility() == View.VISIBLE)) {
            leftButton.setVisibility(View.GONE);
        }

        if (switcherButton != null && switcherButton.getVisibility() == View.VISIBLE) {
            switcherButton.setVisibility(View.GONE);
        }

        // Grows the circle to twice its size over 300 ms.
        ViewCompat.animate(recorderCircle).setListener(null).scaleX(2.0F).scaleY(2.0F).setDuration(300).start();
        volumeIcon.setImageResource(R.drawable.ic_home_voice_1);
        tipText.setText(speechTip.build());
        // Buzzes for 100 ms as the press turns into a recording.
        vibrator.vibrate(100);

        // The inherited method starts the understander only after the overlay is shown.
        super.startRecording();
    }

    @Override
    protected void onSpeechStopped() {
        // Shrinks the circle back to normal size over 300 ms; hideOnEnd hides it when the
        // animation finishes.
        ViewCompat.animate(recorderCircle).setListener(hideOnEnd).scaleX(1.0F).scaleY(1.0F).setDuration(300).start();

        if (volumeIcon.getVisibility() != View.GONE) {
            volumeIcon.setVisibility(View.GONE);
        }

        if (tipText.getVisibility() != View.GONE) {
            tipText.setVisibility(View.GONE);
        }

        // Restores the buttons hidden in startRecording and hides emptyBase.
        hideEditorMode();
    }

    @Override
    protected void onTapped() {

    }


    /**
     * 切换编辑模式
     */
    public void showEditorMode(boolean editor) {
        // With editor false it hides the left, centre and switcher buttons; with true it leaves
        // them as they are. In both cases editorEmpty fades in only if it was not already visible.
        if (fadeInAnimation == null) {
            fadeInAnimation = new AlphaAnimation(0, 1);
            fadeInAnimation.setDuration(300);
        }

        if (leftButton != null && !editor && leftButton.getVisibility() != View.GONE) {
            leftButton.setVisibility(View.GONE);
        }

        if (!editor && centerButton.getVisibility() != View.GONE) {
            centerButton.setVisibility(View.GONE);
        }

        if (editorEmpty.getVisibility() != View.VISIBLE) {
            editorEmpty.setVisibility(View.VISIBLE);
            editorEmpty.startAnimation(fadeInAnimation);
        }

        if (!editor && switcherButton != null && switcherButton.getVisibility() != View.GONE) {
            switcherButton.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏空白栏，恢复主界面按钮
     */
    public void hideEditorMode() {
        // Each change is guarded, so views already in the target state are left untouched and not
        // re-laid out.
        if (editorEmpty.getVisibility() != View.GONE) {
            editorEmpty.setVisibility(View.GONE);
        }

        if (emptyBase.getVisibility() != View.GONE) {
            emptyBase.setVisibility(View.GONE);
        }

        if (leftButton != null && leftButton.getVisibility() != View.VISIBLE) {
            leftButton.setVisibility(View.VISIBLE);
        }

        if (centerButton.getVisibility() != View.VISIBLE) {
            centerButton.setVisibility(View.VISIBLE);
        }

        if (switcherButton != null && switcherButton.getVisibility() != View.VISIBLE
                && UserSession.getInstance().hasFeature100Or110()) {
            switcherButton.setVisibility(View.VISIBLE);
        }

    }
}
