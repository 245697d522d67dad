/*
 * Abstract home activity that adds a hold-to-speak centre button, a page switcher and a tag
 * sidebar drawer. Pressing the centre button schedules this class's run() 500 ms later. If the
 * press is still held, run() checks audio permission, moves to page 0 and starts speech
 * understanding. Lifting the finger stops or cancels recording, and a release within 200 ms inside
 * the button counts as a tap. Speech callbacks drive the button icon and spinner, and onResult
 * parses the JSON result into a RecordingResult for onRecordingResult. Subclasses supply onTapped
 * and may override isCancelGesture, onSpeechStopped, startRecording and onRecordingResult.
 */
package com.nortator.shuidilist.activity.home;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.LogUtils;
import com.nortator.base.util.RapidClickGuard;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.personal.PersonLabCenterActivity;
import com.nortator.shuidilist.activity.punchin.PunchinInActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.widget.FlingRecyclerView;

public abstract class HomeIndexUnderstandActivity extends HomeIndexActivity
        implements View.OnTouchListener, SpeechUnderstanderListener, Runnable {

    /**
     * 长按创建事务按钮
     */
    protected ImageView centerButton;

    /**
     * 切换日历和主页按钮
     */
    protected ImageView switcherButton;

    /**
     * Null when the layout has no drawer; every sidebar setup is skipped in that case.
     */
    protected DrawerLayout drawerLayout;

    /**
     * 侧边栏列表
     */
    protected FlingRecyclerView sidebarRecycler;

    /**
     * 侧边栏标签适配器
     */
    protected SidebarAdapter sidebarAdapter;

    /**
     * Serves both as an item touch listener and as the ItemTouchHelper callback on the sidebar
     * list.
     */
    public TagDragTouchListener sidebarDragCallback;

    /**
     * Created lazily in onEndOfSpeech and reused for every later recording.
     */
    private RotateAnimation rotateAnimation;

    /**
     * Time of the last ACTION_DOWN, compared on release to tell a tap from a longer press.
     */
    private long touchDownTime = 0L;

    /**
     * Set on release from removeCallbacks. When true, a run() that was already queued returns
     * without recording.
     */
    private boolean longPressCancelled = false;

    /**
     * Becomes true only in run() once recording starts, and is cleared by the next touch event
     * other than down or move.
     */
    private boolean recording = false;

    /**
     * 语音理解
     */
    private SpeechUnderstander understander;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        centerButton = rootView.findViewById(R.id.base_center);
        centerButton.setOnTouchListener(this);

        switcherButton = rootView.findViewById(R.id.home_switcher);

        drawerLayout = rootView.findViewById(R.id.home_drawer_layout);
        if (drawerLayout != null) {
            // The drawer is locked closed, so it cannot be swiped open and opens only when code
            // calls openDrawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            sidebarRecycler = rootView.findViewById(R.id.home_sidebar_recycler);
            sidebarRecycler.setFlingScale(1D);
            // Dims the content behind the open drawer with translucent black.
            drawerLayout.setScrimColor(0x3C000000);
        }
        
        if (switcherButton != null) {
            switcherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!RapidClickGuard.isRapidClick()) {
                        Intent intent = new Intent();
                        // Before changing page, hands the page-1 fragment a result with request
                        // code 2376. Its boolean extra is true when moving away from page 0.
                        intent.putExtra("refresh_canlendar OR dismiss", getViewPager().getCurrentItem() == 0);
                        pagerAdapter.getItem(1).onActivityResult(2376, 0, intent);

                        // Toggles between pages 0 and 1 with a smooth scroll.
                        if (getViewPager().getCurrentItem() == 0) {
                            getViewPager().setCurrentItem(1, true);
                        } else {
                            getViewPager().setCurrentItem(0, true);
                        }
                    }

                }
            });

            // The switcher becomes visible only with feature 100 or 110. hideEditorMode
            // applies the same check when restoring it.
            if (UserSession.getInstance().hasFeature100Or110()) {
                switcherButton.setVisibility(View.VISIBLE);
            }
        }

        initUnderstander();
        initSidebar();
    }

    /**
     * 初始化侧边栏
     */
    private void initSidebar() {
        if (drawerLayout != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            sidebarRecycler.setLayoutManager(layoutManager);
            sidebarAdapter = new SidebarAdapter(this);
            // Reserves one header row and one footer row around the tag rows.
            sidebarAdapter.setHeaderCount(1);
            sidebarAdapter.setFooterCount(1);
            // Tags are loaded sorted by Position in descending order.
            sidebarAdapter.setTags(DbUtils.findAllOrdered(MainTag.class, "Position desc"));
            sidebarDragCallback = new TagDragTouchListener(sidebarAdapter);
            sidebarRecycler.addOnItemTouchListener(sidebarDragCallback);
            ItemTouchHelper touchHelper = new ItemTouchHelper(sidebarDragCallback);
            touchHelper.attachToRecyclerView(sidebarRecycler);

            sidebarAdapter.setItemClickListener(new ItemChildClickListener<String>() {
                @Override
                public void onItemChildClick(final String tag, View view) {
                    // Punch-in needs a non-rapid click and a logged-in user, and closes the drawer
                    // 800 ms after starting the activity. Every other click closes the drawer
                    // after 250 ms.
                    if (R.id.home_sidebar_punchin == view.getId()) {
//                      点击进入打卡界面
                        if (!RapidClickGuard.isRapidClick() && UserSession.getInstance().requireLogin(HomeIndexUnderstandActivity.this)) {
                            Intent intent = new Intent(HomeIndexUnderstandActivity.this, PunchinInActivity.class);
                            startActivity(intent);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    drawerLayout.closeDrawer(Gravity.START);
                                }
                            }, 800);
                        }
                    } else {
//                        关闭侧边栏
                       new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.START);
                            }
                        }, 250);

                        // Lab, tag rows and tip each open their own screen with the same left-in
                        // animation extra; a tag row passes the tag itself as the TAG extra.
                        if (R.id.home_sidebar_lab == view.getId()) {
                            if (!RapidClickGuard.isRapidClick()) {
                                Intent intent = new Intent(HomeIndexUnderstandActivity.this, PersonLabCenterActivity.class);
                                intent.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
                                startActivity(intent);
                            }
                        } else if (R.id.rl_home_sidebar_context == view.getId()) {
                            if (!RapidClickGuard.isRapidClick()) {
                                Intent intent = new Intent(HomeIndexUnderstandActivity.this, BrowseMainTaskActivity.class);
                                intent.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
                                intent.putExtra("shuidi.Extra.TAG", tag);
                                startActivity(intent);
                            }
                        } else if(R.id.home_sidebar_tip == view.getId()) {
                            if (!RapidClickGuard.isRapidClick()) {
                                Intent intent = new Intent(HomeIndexUnderstandActivity.this, WebViewActivity.class);
                                intent.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
                                intent.putExtra("com.Shuidi.TITLE", getString(R.string.home_sidebar_tip_title));
                                // For the tip row, the value delivered as tag is used as the page
                                // URL.
                                intent.putExtra("com.Shuidi.URL", tag);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });

            sidebarRecycler.setAdapter(sidebarAdapter);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true, so the button consumes the whole gesture and keeps receiving move
        // and release events.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressCancelled = false;

                touchDownTime = System.currentTimeMillis();
                // This activity is the Runnable, so run() fires after 500 ms unless release
                // removes it first.
                v.postDelayed(this, 500);
                ViewCompat.animate(v).scaleX(1.2F).scaleY(1.2F).setDuration(150).start();
                break;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    if (isCancelGesture(event)) {
//                        do nothing.
                    } else {
//                        do nothing.
                    }
                }
                break;
            // Any action other than down or move ends the gesture, including up and cancel.
            default:
                if (recording) {
                    recording = false;
                    ViewCompat.animate(v).scaleX(1).scaleY(1).setDuration(150).start();

                    onSpeechStopped();

                    // cancel discards the speech, while stopUnderstanding lets the recognizer
                    // deliver a result through onResult.
                    if (isCancelGesture(event)) {
                        understander.cancel();
                    } else {
                        understander.stopUnderstanding();
                    }
                } else {
                    longPressCancelled = v.removeCallbacks(this);
                    ViewCompat.animate(v).scaleX(1).scaleY(1).setDuration(150).start();

                    // A tap needs a release under 200 ms inside the button bounds. For example,
                    // down at 0 ms and up at 150 ms inside is a tap, while up at 300 ms is neither
                    // a tap nor a recording.
                    if ((System.currentTimeMillis() - touchDownTime < 200)
                            && event.getX() > 0 && event.getX() < v.getWidth()
                            && event.getY() > 0 && event.getY() < v.getHeight()) {
//                      短按点击
                        onTapped();
                    }
                }
                break;
        }

        return true;
    }

    @Override
    public void run() {
        // Exits if the press already ended or the understander could not be created. Since
        // recording is set only after this check, onTouch's understander calls never see null.
        if (longPressCancelled || understander == null) {
            return;
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && !AppInfoUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            // On API 23 and above without RECORD_AUDIO, asks for permission and does not record;
            // the user has to press again after granting it.
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
            return;
        }

        recording = true;

        // Recording always happens on page 0, switched without animation.
        if (getViewPager().getCurrentItem() == 1) {
            getViewPager().setCurrentItem(0, false);
        }

        startRecording();
    }

    /**
     * 初始化语音理解
     */
    private void initUnderstander() {
//        初始化语音理解对象
        understander = SpeechUnderstander.createUnderstander(this, new InitListener() {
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

        // Language comes from preferences, and results are JSON so onResult can parse them into
        // RecordingResult.
        understander.setParameter("language", AppPreferences.getInstance().getAnalysisType());
        understander.setParameter("result_type", "json");
        understander.setParameter("nlp_version", "2.0");
        understander.setParameter("domain", "iat");
        understander.setParameter("asr_ptt", "0");
    }

    /**
     * Never cancels by default; subclasses override it to detect a cancel position.
     */
    protected boolean isCancelGesture(MotionEvent event) {
        return false;
    }

    protected abstract void onTapped();

    protected void onSpeechStopped() {
    }

    /**
     * Restores the create icon and stops the spin started in onEndOfSpeech.
     */
    protected void onRecordingResult(RecordingResult result) {
        centerButton.setImageResource(R.drawable.ic_home_index_create);
        centerButton.clearAnimation();
    }

    protected void startRecording() {
        understander.startUnderstanding(this);
    }

    @Override
    public void onBeginOfSpeech() {
    }

    @Override
    public void onEvent(int event, int i1, int i2, Bundle bundle) {
        if (LogUtils.isDebug()) {
            LogUtils.log("speech event : " + event + " " + i1 + " " + i2);
        }
    }

    @Override
    public void onVolumeChanged(int value, byte[] bytes) {
    }

    @Override
    public void onResult(final UnderstanderResult understanderResult) {
        onSpeechStopped();

        // onSpeechStopped runs before parsing, so the recording UI is reset even if parsing fails.
        final String result = understanderResult.getResultString();
        if (LogUtils.isDebug()) {
            LogUtils.log("understand result : " + result);
        }

        RecordingResult recordingResult = JSON.parseObject(result, RecordingResult.class);
        onRecordingResult(recordingResult);
    }

    @Override
    public void onError(final SpeechError speechError) {
        if (LogUtils.isDebug()) {
            LogUtils.log("speech error : " + speechError.getErrorDescription());
        }

        // Resets the button the same way a result does, so an error leaves no spinner behind.
        centerButton.setImageResource(R.drawable.ic_home_index_create);
        centerButton.clearAnimation();
        onSpeechStopped();
    }

    @Override
    public void onEndOfSpeech() {
        // Swaps to the understanding icon and spins it endlessly, one turn per 300 ms, around its
        // centre until a result or error clears it.
        centerButton.setImageResource(R.drawable.ic_home_task_understanding);

        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 360,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5F,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5F);
            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
            rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
            rotateAnimation.setDuration(300L);
        }

        centerButton.startAnimation(rotateAnimation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released here, because createUnderstander may have returned null.
        if (understander != null) {
            understander.destroy();
        }
    }

    @Override
    protected int getLayoutId() {
        // Subclasses share this pager layout, which contains the centre, switcher and drawer views
        // looked up in onCreate.
        return R.layout.activity_home_index_pager;
    }

}
