/*
 * Base home fragment that turns a long press on the center button into a speech-understanding
 * session and shows its progress on that button. onTouch starts a 500 ms timer with the fragment
 * itself as the Runnable; if the press lasts, run checks the microphone permission, sets recording
 * and calls startRecording, and the release either stops or cancels the understander depending on
 * isCancelMotion. The understander's callbacks then spin the button after speech ends and reset it
 * on a result or an error. It also wires the optional tag drawer and a switcher that moves the
 * home pager to page 1.
 */
package com.nortator.shuidilist.activity.home;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.base.dialog.BaseFragment;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.personal.PersonLabCenterActivity;
import com.nortator.shuidilist.activity.punchin.PunchinInActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.widget.FlingRecyclerView;

public abstract class HomeVoiceFragment
        extends BaseFragment
        implements View.OnTouchListener, SpeechUnderstanderListener, Runnable {

    /**
     * Created in onCreateView and may stay null if creation fails; run then never sets recording,
     * so recording is only true with a non-null understander.
     */
    private SpeechUnderstander understander;

    /**
     * These three fields are shared by onTouch and the delayed run: pressHandled stops a run whose
     * press has ended, and recording sends the release to stop or cancel instead of the tap check.
     */
    private long pressTime = 0;
    private boolean pressHandled = false;
    private boolean recording = false;

    protected ImageView centerButton;
    protected ImageView switcherButton;
    protected DrawerLayout drawerLayout;
    protected FlingRecyclerView sidebarRecycler;
    protected SidebarAdapter adapter;
    private RotateAnimation rotateAnimation;

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        centerButton = view.findViewById(R.id.base_center);
        centerButton.setOnTouchListener(this);
        switcherButton = view.findViewById(R.id.home_switcher);

        drawerLayout = view.findViewById(R.id.home_drawer_layout);
        if (drawerLayout != null) {
            // Locked closed so the drawer cannot be swiped open; it opens only from code, such as
            // HomeRecorderFragment's left button.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            sidebarRecycler = view.findViewById(R.id.home_sidebar_recycler);
            sidebarRecycler.setNestedScrollingEnabled(false);
            sidebarRecycler.setFlingScale(6.0);
        }

        if (switcherButton != null) {
            // Moves the home pager to page 1, the index HomeCalendarFragment checks before it
            // redraws.
            switcherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof HomeIndexActivity) {
                        ((HomeIndexActivity) activity).getViewPager().setCurrentItem(1, true);
                    }
                }
            });

            if (UserSession.getInstance().hasFeature100Or110()) {
                switcherButton.setVisibility(View.VISIBLE);
            }
        }

        // Runs inside onCreateView, so the understander is configured before any touch can reach
        // run.
        initUnderstander();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (drawerLayout != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            sidebarRecycler.setLayoutManager(layoutManager);

            // One header row and one footer row surround the tag rows loaded from the database.
            adapter = new SidebarAdapter(getActivity());
            adapter.setHeaderCount(1);
            adapter.setFooterCount(1);
            adapter.setItems(DbUtils.findAll(MainTag.class));
            adapter.setItemClickListener(new ItemChildClickListener<String>() {
                @Override
                public void onItemChildClick(String url, View view) {
                    // Punch-in needs a logged-in user: when requireLogin returns true it opens
                    // PunchinInActivity and closes the drawer 800 ms later, and in either case it
                    // returns before the shared 250 ms close below.
                    if (R.id.home_sidebar_punchin == view.getId()) {
                        if (UserSession.getInstance().requireLogin(getActivity())) {
                            Intent intentNote = new Intent(getActivity(), PunchinInActivity.class);
                            startActivity(intentNote);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    drawerLayout.closeDrawer(Gravity.START);
                                }
                            }, 800);
                        }
                        return;
                    }
                    // For every other child click the drawer close is posted first and the view id
                    // then picks the screen; the url from the adapter becomes the tag extra for a
                    // content row and the page URL for the tip row.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }, 250);
                    if (R.id.home_sidebar_lab == view.getId()) {
                        Intent intentWeb = new Intent(getActivity(), PersonLabCenterActivity.class);
                        intentWeb.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
                        startActivity(intentWeb);
                    } else if (R.id.rl_home_sidebar_context == view.getId()) {
                        Intent intentWeb = new Intent(getActivity(), BrowseMainTaskActivity.class);
                        intentWeb.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
                        intentWeb.putExtra("shuidi.Extra.TAG", url);
                        startActivity(intentWeb);
                    } else if (R.id.home_sidebar_tip == view.getId()) {
                        Intent punchUrlIntent = new Intent(getActivity(), WebViewActivity.class);
                        punchUrlIntent.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
                        punchUrlIntent.putExtra("com.Shuidi.TITLE", getString(R.string.home_sidebar_tip_title));
                        punchUrlIntent.putExtra("com.Shuidi.URL", url);
                        startActivity(punchUrlIntent);
                    }
                }
            });
            sidebarRecycler.setAdapter(adapter);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    protected int getLayoutId() {
        return R.layout.fragment_home_index_understand;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only DOWN and MOVE have their own cases, so UP, CANCEL and every other action fall into
        // default, which ends the press. Case order does not affect matching, and default's break
        // keeps it from running into the MOVE case.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressHandled = false;
                pressTime = System.currentTimeMillis();
                // The fragment itself is the Runnable, so run fires if the finger is still down
                // 500 ms later.
                v.postDelayed(this, 500);
                ViewCompat.animate(v).scaleX(1.2f).scaleY(1.2f).setDuration(150).start();
                break;
            default:
                if (recording) {
                    recording = false;

                    onSpeechStopped();

                    // Passes the release event so a subclass can judge by where the finger lifted;
                    // cancel drops the session, while stopUnderstanding asks for a result.
                    if (isCancelMotion(event)) {
                        understander.cancel();
                    } else {
                        understander.stopUnderstanding();
                    }
                } else {
                    // removeCallbacks returns true when the 500 ms timer had not yet fired, which
                    // marks the press as handled.
                    pressHandled = v.removeCallbacks(this);
                    ViewCompat.animate(v).scaleX(1).scaleY(1).setDuration(150).start();
                    // A tap is a release within 200 ms inside the button's bounds: on a
                    // 100-pixel-wide button, a release at 150 ms and x = 40 calls onTapped, while
                    // one at 300 ms or at x = 120 does not.
                    if (System.currentTimeMillis() - pressTime < 200
                            && event.getX() > 0 && event.getX() < v.getWidth()
                            && event.getY() > 0 && event.getY() < v.getHeight()) {
                        onTapped();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    isCancelMotion(event);
                }
                break;
        }
        // Returning true consumes the gesture, so the button receives all of its later events.
        return true;
    }

    protected abstract void onTapped();

    /**
     * The base version never cancels; HomeRecorderFragment overrides it to compare the finger's
     * height with its circle.
     */
    protected boolean isCancelMotion(MotionEvent event) {
        return false;
    }

    @Override
    public void run() {
        // Returns at once when the press has already ended or no understander exists.
        if (pressHandled || understander == null) {
            return;
        }
        // Without RECORD_AUDIO it only requests the permission and returns; nothing here retries,
        // so the user must press and hold again once it is granted.
        if (!AppInfoUtils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }
        // recording is set before startRecording, so the next event other than DOWN or MOVE takes
        // the stop or cancel path.
        recording = true;
        startRecording();
    }

    private void initUnderstander() {
        // createUnderstander is given getActivity(), so this has to run while the fragment is
        // attached; the init status is only logged.
        understander = SpeechUnderstander.createUnderstander(getActivity(), new InitListener() {
            @Override
            public void onInit(int i) {
                if (LogUtils.isDebug()) {
                    LogUtils.log("understander init status : " + i);
                }
            }
        });
        if (understander == null) {
            return;
        }
        // The json result type matches onResult, which parses the string with fastjson into
        // RecordingResult.
        understander.setParameter(SpeechConstant.LANGUAGE, AppPreferences.getInstance().getAnalysisType());
        understander.setParameter(SpeechConstant.RESULT_TYPE, "json");
        understander.setParameter("nlp_version", "2.0");
        understander.setParameter("domain", "iat");
        understander.setParameter("asr_ptt", "0");
    }

    protected void onSpeechStopped() {
    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {
        if (LogUtils.isDebug()) {
            LogUtils.log("speech event : " + i + " " + i1 + " " + i2);
        }
    }

    @Override
    public void onResult(UnderstanderResult understanderResult) {
        // Parsed result goes to onRecordingResult(). The base version ignores it and only restores
        // the idle icon.
        onSpeechStopped();
        String result = understanderResult.getResultString();
        if (LogUtils.isDebug()) {
            LogUtils.log("understand result : " + result);
        }
        onRecordingResult(JSON.parseObject(result, RecordingResult.class));
    }

    protected void onRecordingResult(RecordingResult result) {
        // Restores the idle create icon and stops the spinner that onEndOfSpeech started; an
        // override that skips this call leaves the button spinning.
        centerButton.setImageResource(R.drawable.ic_home_index_create);
        centerButton.clearAnimation();
    }

    @Override
    public void onError(SpeechError speechError) {
        if (LogUtils.isDebug()) {
            LogUtils.log("speech error : " + speechError.getErrorDescription());
        }
        // Same reset as onRecordingResult(), but with no result to pass on.
        centerButton.setImageResource(R.drawable.ic_home_index_create);
        centerButton.clearAnimation();
        // onSpeechStopped runs after the reset, so subclasses also hide their recording views on
        // an error.
        onSpeechStopped();
    }

    @Override
    public void onBeginOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
        // Shows the understanding icon and spins it about its center at 300 ms per turn until
        // onRecordingResult or onError clears it; the animation is created once and reused.
        centerButton.setImageResource(R.drawable.ic_home_task_understanding);
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setDuration(300);
        }
        centerButton.startAnimation(rotateAnimation);
    }

    @Override
    public void onVolumeChanged(int i, byte[] bytes) {

    }

    /**
     * Passes this fragment as the listener, so the callbacks above receive the session's events.
     */
    protected void startRecording() {
        understander.startUnderstanding(this);
    }
}
