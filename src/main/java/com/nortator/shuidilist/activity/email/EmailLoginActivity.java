/*
 * Screen that lets a user sign in or sign up with an email address and password, with the two
 * forms on opposite faces of one card that flips between them. A single onClick routes every
 * click. The sign-in and sign-up branches validate the trimmed input and post form data; on
 * success they store the returned member data through UserSession and end with RESULT_OK. The flip
 * branch runs a two-stage animation that swaps which container is visible halfway through, using
 * shared fields for the geometry, the two lazily built animations and isFlipped.
 */
package com.nortator.shuidilist.activity.email;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.statusbar.util.StatusBarUtils;
import com.alibaba.fastjson.JSONObject;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.InformationDialog;
import com.nortator.shuidilist.dialog.ProgressDialog;
import skin.support.content.res.SkinCompatResources;

/**
 * 邮箱登录/注册页面
 */

public class EmailLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Card view that the flip animations run on; formContainer and coverContainer are its two
     * faces, and each flip's midpoint hides one and shows the other.
     */
    private FrameLayout flipView;
    private LinearLayout formContainer;
    private LinearLayout coverContainer;

    /**
     * Sign-in fields; registerEmailEdit and registerPasswordEdit below hold the sign-up form's
     * input.
     */
    private AppCompatEditText emailEdit;
    private AppCompatEditText passwordEdit;
    private AppCompatEditText registerEmailEdit;
    private AppCompatEditText registerPasswordEdit;

    /**
     * Built once on the first flip click and reused; they cover only the first half of a flip, and
     * the second half is a fresh animation started from their end listeners.
     */
    private FlipAnimation frontFlip;
    private FlipAnimation backFlip;

    /**
     * 翻转动画参数
     */
    private int centerX;
    /**
     * Center of flipView, recomputed on each flip click and passed to every FlipAnimation built
     * afterwards; for example, a 600 by 400 card gives 300 and 200.
     */
    private int centerY;
    private int depthZ;
    private int flipDuration;
    /**
     * False until the first flip; toggled when each flip starts, so it tells the next click
     * whether to play backFlip or frontFlip.
     */
    private boolean isFlipped;

    /**
     * Sets the depth value passed to every FlipAnimation and a 200 ms duration for each half of a
     * flip, so a full flip takes about 400 ms.
     */
    public EmailLoginActivity() {
        this.depthZ = 400;
        this.flipDuration = 200;
        this.isFlipped = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);
        StatusBarUtils.setColor(this, SkinCompatResources.getInstance().getColor(R.color.base_status_bar));
        initViews();
    }

    private void initViews() {
        findViewById(R.id.base_top).setOnClickListener(this);
        findViewById(R.id.base_tip).setOnClickListener(this);
        findViewById(R.id.base_center).setOnClickListener(this);
        findViewById(R.id.base_bottom).setOnClickListener(this);

        emailEdit = findViewById(R.id.base_start);
        passwordEdit = findViewById(R.id.base_content);

        flipView = findViewById(R.id.base_shadow);
        formContainer = findViewById(R.id.base_container);
        coverContainer = findViewById(R.id.base_cover);

        // Controls on the sign-up face: base_time closes the screen, base_enable submits sign-up
        // and base_linear flips back, matching the branches in onClick.
        findViewById(R.id.base_time).setOnClickListener(this);
        findViewById(R.id.base_enable).setOnClickListener(this);
        findViewById(R.id.base_linear).setOnClickListener(this);

        registerEmailEdit = findViewById(R.id.base_bar);
        registerPasswordEdit = findViewById(R.id.base_bar_title);
    }

    @Override
    public void onClick(View v) {
        if (R.id.base_top == v.getId() || R.id.base_time == v.getId()) {
            finish();
        } else if (R.id.base_tip == v.getId()) {
            //跳转至找回密码页面
            Intent intent = new Intent(this, WebViewActivity.class);
            // The title and page address are handed to WebViewActivity under these extra keys.
            intent.putExtra("com.Shuidi.TITLE", getString(R.string.email_find_password));
            intent.putExtra("com.Shuidi.URL", "https://app.example/user/request_pw_reset");
            startActivity(intent);
        } else if (R.id.base_center == v.getId()) {
            //用户登录
            String account = emailEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();
            // Both values are trimmed, so whitespace-only input is rejected here before any
            // request is sent.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                showToast(R.string.email_or_pwd_isEmpty);
                return;
            }
            login(account, password);
        } else if (R.id.base_enable == v.getId()) {
            //用户注册
            String account = registerEmailEdit.getText().toString().trim();
            String password = registerPasswordEdit.getText().toString().trim();

            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                showToast(R.string.email_or_pwd_isEmpty);
                return;
            } else if (password.length() < 6) {
                showToast(R.string.email_length_need_above_six);
                return;
            }

            register(account, password);
        } else if (R.id.base_bottom == v.getId() || R.id.base_linear == v.getId()) {
            centerX = flipView.getWidth() / 2;
            centerY = flipView.getHeight() / 2;

            // Both animations are created together, so a non-null frontFlip means backFlip exists
            // too; they keep the center measured on this first click.
            if (frontFlip == null) {
                createFrontFlip();
                createBackFlip();
            }

            // Ignores clicks while the first half of either flip is running, so isFlipped is
            // toggled only once per started flip.
            if (frontFlip.hasStarted() && !frontFlip.hasEnded()) {
                return;
            } else if (backFlip.hasStarted() && !backFlip.hasEnded()) {
                return;
            }

            if (isFlipped) {
                flipView.startAnimation(backFlip);
            } else {
                flipView.startAnimation(frontFlip);
            }
            isFlipped = !isFlipped;
        }
    }

    /**
     * 用户注册
     *
     * @param account  邮箱账号
     * @param password 密码
     */
    private void register(String account, String password) {
        // The progress dialog stays up until the callback's onFinish dismisses it.
        showDialog(ProgressDialog.newInstance(getString(R.string.email_sign_in_upload_info)));

        // Base params from ApiConfig plus the email, the password and the repository's device id;
        // login sends the same three fields to a different URL.
        RequestParams params = ApiConfig.createParams(EmailLoginActivity.this);
        params.addFormDataPart("email", account);
        params.addFormDataPart("pass", password);
        params.addFormDataPart("device", TaskRepository.getInstance().getDeviceId());

        HttpRequest.post(ApiConfig.signupUrl, params, new JsonRequestCallback("邮箱注册") {
            @Override
            public void onJsonParsed(JSONObject jsonObject) {
                // Success hands the data object to onRegisterSuccess; failure shows the server's
                // message only if it is non-empty.
                if (ApiConfig.isSuccess(jsonObject)) {
                    onRegisterSuccess(jsonObject.getJSONObject("data"));
                } else {
                    String message = jsonObject.getString("message");
                    if (!TextUtils.isEmpty(message)) {
                        showToast(message);
                    }
                }
            }

            @Override
            public void onFinish() {
                dismissDialog();
            }
        });
    }

    /**
     * Stores the new member's data as the signed-in session, then shows a reward dialog whose
     * listener ignores which item was picked: any selection sets RESULT_OK and closes the screen.
     */
    private void onRegisterSuccess(JSONObject data) {
        UserSession.getInstance().saveMember(data, getApplicationContext());

        InformationDialog informationDialog = new InformationDialog();
        informationDialog.setImageRes(R.drawable.ic_login_success_reward);
        informationDialog.setContent(getString(R.string.login_coins));
        informationDialog.setTitle(getString(R.string.login_reward));
        informationDialog.setTip(getString(R.string.login_drops));

        informationDialog.setTopText(getResources().getString(R.string.calendar_tips_button));
        informationDialog.setBottomText(getString(R.string.laboratory_function_option_negative));
        informationDialog.setListener(new IntListener() {
            @Override
            public void onItemSelected(int item) {
                setResult(RESULT_OK);
                finish();
            }
        });
        showDialog(informationDialog);
    }

    /**
     * A back press reports RESULT_OK to the caller whether or not a sign-in or sign-up happened.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 用户登录
     *
     * @param account  用户的邮箱地址
     * @param password 密码
     */
    private void login(String account, String password) {
        showDialog(ProgressDialog.newInstance(getString(R.string.login_authoring)));

        RequestParams params = ApiConfig.createParams(EmailLoginActivity.this);
        params.addFormDataPart("email", account);
        params.addFormDataPart("pass", password);
        params.addFormDataPart("device", TaskRepository.getInstance().getDeviceId());

        HttpRequest.post(ApiConfig.emailAuthUrl, params, new JsonRequestCallback("邮箱登录") {
            @Override
            public void onJsonParsed(JSONObject jsonObject) {
                // On success the member data is saved before finishing, so the caller sees
                // RESULT_OK only after the session is stored.
                if (ApiConfig.isSuccess(jsonObject)) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    UserSession.getInstance().saveMember(data, getApplicationContext());
                    setResult(RESULT_OK);
                    finish();
                } else {
                    String message = jsonObject.getString("message");
                    if (!TextUtils.isEmpty(message)) {
                        showToast(message);
                    }
                }
            }

            @Override
            public void onFinish() {
                dismissDialog();
            }
        });
    }

    /**
     * First half of turning away from the form side: it plays from 0 to 90 with acceleration. At
     * its end it swaps the faces and starts a new 270-to-360 animation with deceleration, so the
     * card finishes showing coverContainer.
     */
    private void createFrontFlip() {
        frontFlip = new FlipAnimation(0, 90, centerX, centerY, depthZ, true);
        frontFlip.setDuration(flipDuration);
        // Keeps the end transformation applied after the animation ends instead of snapping back
        // to the start.
        frontFlip.setFillAfter(true);
        frontFlip.setInterpolator(new AccelerateInterpolator());
        frontFlip.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                formContainer.setVisibility(View.GONE);
                coverContainer.setVisibility(View.VISIBLE);

                FlipAnimation backFlipAnimation = new FlipAnimation(270, 360, centerX, centerY, depthZ, false);
                backFlipAnimation.setDuration(flipDuration);
                backFlipAnimation.setFillAfter(true);

                backFlipAnimation.setInterpolator(new DecelerateInterpolator());
                flipView.startAnimation(backFlipAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Mirror of createFrontFlip: it plays 360 to 270, then at the end shows formContainer, hides
     * coverContainer and plays 90 to 0, returning the card to its original side.
     */
    private void createBackFlip() {
        backFlip = new FlipAnimation(360, 270, centerX, centerY, depthZ, true);
        backFlip.setDuration(flipDuration);
        backFlip.setFillAfter(true);
        backFlip.setInterpolator(new AccelerateInterpolator());
        backFlip.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                formContainer.setVisibility(View.VISIBLE);
                coverContainer.setVisibility(View.GONE);

                FlipAnimation frontAnimation = new FlipAnimation(90, 0, centerX, centerY, depthZ, false);
                frontAnimation.setDuration(flipDuration);
                frontAnimation.setFillAfter(true);
                frontAnimation.setInterpolator(new DecelerateInterpolator());
                flipView.startAnimation(frontAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

}
