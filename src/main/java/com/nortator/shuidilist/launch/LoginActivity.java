/*
 * Logs the user in through WeChat. A tap on the image shows a loading dialog and asks the UMeng
 * SDK for the WeChat profile, and the SDK callback posts that profile plus the device id to the
 * login endpoint. The loading dialog stays up across both steps and is dismissed on SDK error or
 * cancel, or when the HTTP call finishes. A successful response is saved to AppState. The activity
 * then returns RESULT_OK, either at once or, when a reward is pending, after the user confirms a
 * reward dialog.
 */
package com.nortator.shuidilist.launch;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.callback.ApiCallback;
import com.nortator.base.callback.OnPerformListener;
import com.nortator.base.util.DebugConfig;
import com.nortator.shuidilist.ApiHelper;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.home.TaskRepository;
import com.nortator.shuidilist.setting.ConfirmDialog;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 微信登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, UMAuthListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.base_image).setOnClickListener(this);
        findViewById(R.id.base_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.base_cancel:{
                finish();
                break;
            }
            case R.id.base_image:{
                showDialog(LoadingDialog.create(getString(R.string.login_authoring)));
                // This activity is the auth listener, so the outcome arrives in onComplete,
                // onError or onCancel by way of onActivityResult below.
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, this);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
    }

    @Override
    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> data) {
        // Renames the SDK's profile keys to the server's form field names; a key missing from the
        // map makes data.get return null.
        RequestParams params = ApiHelper.newParams(this);
        params.addFormDataPart("unionid", data.get("unionid"));
        params.addFormDataPart("access_token", data.get("accessToken"));
        params.addFormDataPart("nickname", data.get("name"));
        params.addFormDataPart("avatar", data.get("profile_image_url"));
        params.addFormDataPart("sex", data.get("gender"));
        params.addFormDataPart("device", TaskRepository.getInstance().getDeviceId());

        HttpRequest.post(ApiHelper.LOGIN_URL, params, new ApiCallback("微信登录") {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // ApiHelper.isSuccess decides the outcome. On failure the server message is shown
                // only when it is non-empty, and the activity stays open so the user can try
                // again.
                if (ApiHelper.isSuccess(jsonObject)){
                    JSONObject loginData = jsonObject.getJSONObject("data");
                    handleLoginData(loginData);
                }
                else{
                    String message = jsonObject.getString("message");
                    if (!TextUtils.isEmpty(message)){
                        LoginActivity.this.showMessage(message);
                    }
                }
            }

            @Override
            public void onFinish() {
                // Closes the loading dialog that onClick opened.
                LoginActivity.this.dismissDialog();
            }
        });
    }

    @Override
    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
        if (DebugConfig.isDebug())
            throwable.printStackTrace();

        dismissDialog();
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media, int i) {
        dismissDialog();
    }

    /**
     * Saves the login first, before the reward check reads AppState.
     */
    private void handleLoginData(JSONObject jsonObject){
        AppState.getInstance().saveLogin(jsonObject);

        // With no pending reward the activity returns RESULT_OK at once; otherwise the result
        // waits until the dialog's button is pressed.
        if (!AppState.getInstance().hasRewardPending()){
            setResult(RESULT_OK);
            finish();
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setIcon(R.drawable.ic_login_success_reward);
        dialog.setTitle(getString(R.string.login_coins));
        dialog.setMessage(getString(R.string.login_reward));
        dialog.setButton(getString(R.string.login_drops));
        dialog.setOnPerformListener(new OnPerformListener() {
            @Override
            public void onPerform(int i) {
                setResult(RESULT_OK);
                finish();
            }
        });
        showDialog(dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to UMShareAPI, which the SDK needs in order to finish
        // authorization and call back this listener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
