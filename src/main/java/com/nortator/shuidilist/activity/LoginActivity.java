/*
 * Signs the user in through WeChat via UMShareAPI, a Huawei ID via HuaweiApiClient, or a separate
 * email login screen. The two third-party routes gather an identity and token, post them with the
 * device id to the matching ApiConfig endpoint, and pass the server's data object to
 * handleLoginData, which stores the member in UserSession and ends with RESULT_OK. A progress
 * dialog shown on click is closed by the auth and network callbacks. The email route comes back
 * through onActivityResult with request code 30.
 */
package com.nortator.shuidilist.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.statusbar.util.StatusBarUtils;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.api.hwid.HuaweiId;
import com.huawei.hms.support.api.hwid.HuaweiIdSignInOptions;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.huawei.hms.support.api.hwid.SignInResult;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.email.EmailLoginActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.InformationDialog;
import com.nortator.shuidilist.dialog.ProgressDialog;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import skin.support.content.res.SkinCompatResources;

public class LoginActivity extends BaseActivity
		implements View.OnClickListener, HuaweiApiClient.ConnectionCallbacks, UMAuthListener {

	private HuaweiApiClient apiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("huawei".equals("yyb")) {
			setContentView(R.layout.activity_huaweiflavor_login);
			findViewById(R.id.huawei_login_img).setOnClickListener(this);
			initHuaweiClient();
		} else {
			setContentView(R.layout.activity_login);
		}
		// Change the color of the status bar.
		StatusBarUtils.setColor(this, SkinCompatResources.getInstance().getColor(R.color.base_status_bar));
		findViewById(R.id.base_image).setOnClickListener(this);
		findViewById(R.id.base_cancel).setOnClickListener(this);
		findViewById(R.id.base_bottom).setOnClickListener(this);
	}

	/**
	 * Initialize HuaweiApiClient, use it to call the SDK interface.
	 */
	private void initHuaweiClient() {
		// Asks for the base profile scope plus open id and uid; the open id is what
		// loginWithHuaweiId later sends as unionid.
		HuaweiIdSignInOptions signInOptions = new HuaweiIdSignInOptions.Builder()
				.requestScopes(new Scope("https://www.huawei.com/auth/account/base.profile")).requestOpenId()
				.requestUid().build();
		apiClient = new HuaweiApiClient.Builder(this).addApi(HuaweiId.SIGN_IN_API, signInOptions)
				.addScope(HuaweiId.HUAEWEIID_BASE_SCOPE).addConnectionCallbacks(this).build();
		// onConnected only logs, so signInWithHuawei checks isConnected itself before each
		// sign-in.
		apiClient.connect(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.base_image:
			showDialog(ProgressDialog.newInstance(getString(R.string.login_authoring)));
			// The outcome arrives in onComplete, onError or onCancel, which this activity
			// implements as the UMAuthListener.
			UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, this);
			break;
		case R.id.base_bottom:
			// Request code 30 is matched in onActivityResult, which ends this screen with
			// RESULT_OK when the email login reports RESULT_OK.
			startActivityForResult(new Intent(this, EmailLoginActivity.class), 30);
			break;
		case R.id.base_cancel:
			finish();
			break;
		case R.id.huawei_login_img:
			showDialog(ProgressDialog.newInstance(getString(R.string.login_authoring)));
			signInWithHuawei();
			break;
		default:
			break;
		}
	}

	/**
	 * Call System interface to sign in with Huawei.
	 */
	private void signInWithHuawei() {
		// Determine whether there is a HuaweiApiClient connection.
		if (!(apiClient.isConnected())) {
			// When not connected the tap only logs and reconnects; nothing retries the sign-in, so
			// the user has to tap again.
			LogUtils.logInfo("Login failed！Reason: Huaweiapiclient not connected！");
			apiClient.connect(this);
			return;
		}
		HuaweiId.HuaweiIdApi.signIn(this, apiClient).setResultCallback(new SignInCallback());
	}

	@Override
	public void onComplete(SHARE_MEDIA shareMedia, int action, Map<String, String> result) {
		RequestParams requestParams = ApiConfig.createParams(this);
		// The form fields match the Huawei route, so the server gets the same shape from both
		// sign-in paths.
		requestParams.addFormDataPart("unionid", result.get("unionid"));
		requestParams.addFormDataPart("access_token", result.get("accessToken"));
		requestParams.addFormDataPart("nickname", result.get("name"));
		requestParams.addFormDataPart("avatar", result.get("profile_image_url"));
		requestParams.addFormDataPart("sex", result.get("gender"));
		requestParams.addFormDataPart("device", TaskRepository.getInstance().getDeviceId());
		// Start logging in.
		HttpRequest.post(ApiConfig.wechatAuthUrl, requestParams, new JsonRequestCallback("微信登录") {
			@Override
			public void onJsonParsed(JSONObject jsonObject) {
				// On success the data object goes to handleLoginData; otherwise a non-empty server
				// message is shown and the screen stays open for another try.
				if (ApiConfig.isSuccess(jsonObject)) {
					handleLoginData(jsonObject.getJSONObject("data"));
				} else {
					String msg = jsonObject.getString("message");
					if (!TextUtils.isEmpty(msg)) {
						showToast(msg);
					}
				}
			}

			@Override
			public void onFinish() {
				dismissDialog();
			}
		});
	}

	@Override
	public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
		// The stack trace prints only when LogUtils reports debug; the progress dialog closes
		// either way.
		if (LogUtils.isDebug()) {
			throwable.printStackTrace();
		}
		dismissDialog();
	}

	@Override
	public void onCancel(SHARE_MEDIA share_media, int i) {
		dismissDialog();
	}

	/**
	 * Handle the login result.
	 * 
	 * @param jsonObject The result of login.
	 */
	private void handleLoginData(JSONObject jsonObject) {
		UserSession.getInstance().saveMember(jsonObject, getApplicationContext());
		// Returning members finish at once; new members first see the reward dialog, and the
		// screen finishes with RESULT_OK when it reports a selection.
		if (!UserSession.getInstance().isNewMember()) {
			setResult(Activity.RESULT_OK);
			finish();
			return;
		}
		InformationDialog informationDialog = new InformationDialog();
		informationDialog.setImageRes(R.drawable.ic_login_success_reward);
		informationDialog.setContent(getString(R.string.login_coins));
		informationDialog.setTitle(getString(R.string.login_reward));
		informationDialog.setTip(getString(R.string.login_drops));
		informationDialog.setListener(new IntListener() {
			@Override
			public void onItemSelected(int position) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		showDialog(informationDialog);
	}

	@Override
	public void onStart(SHARE_MEDIA share_media) {
		// Start fetching.
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to UMShareAPI, which handles the results of its own
		// authorization flow.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (requestCode == 30 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Callback after the call to the SDK interface is complete.
	 */
	@Override
	public void onConnected() {
		LogUtils.logInfo("HuaweiApiClient Connect Successfully!");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is reconnected right away so a later tap can sign in.
		apiClient.connect(this);
		LogUtils.logInfo("HuaweiApiClient Disconnected!");
	}

	private class SignInCallback implements ResultCallback<SignInResult> {
		/**
		 * Sign the callback notification result.
		 */
		@Override
		public void onResult(SignInResult result) {
			handleSignInResult(result);
		}

		/**
		 * Deal with login results.
		 *
		 * @param result specific signinresult parameters.
		 */
		public void handleSignInResult(SignInResult result) {
			// The dialog closes before any check, so every outcome, including a null result, ends
			// the spinner.
			dismissDialog();
			if (result == null) {
				return;
			}
			if (result.isSuccess()) {
				LogUtils.logInfo("Login successful!");
				SignInHuaweiId signInHuaweiId = result.getSignInHuaweiId();
				if (signInHuaweiId != null) {
					loginWithHuaweiId(signInHuaweiId);
				}
			} else if (result.getStatus().getStatusCode() == 2002) {
				LogUtils.logInfo("Account is logged in and requires user authorization!");
				// For the status code logged as needing user authorization, the result carries an
				// intent that is started with request code 1001.
				Intent intent = result.getData();
				if (intent != null) {
					// The authorization interface needs to be called explicitly.
					startActivityForResult(intent, 1001);
				} else {
					showToast("登录失败，请重试");
				}
			} else if (result.getStatus().getStatusCode() == 2005) {
				showToast("网络异常，请检查网络");
			} else {
				showToast("登录失败，请重试");
			}
		}
	}

	private void loginWithHuaweiId(SignInHuaweiId signInHuaweiId) {
		RequestParams requestParams = ApiConfig.createParams(this);
		// Uses the same success and failure handling as the WeChat request, against
		// ApiConfig.huaweiAuthUrl.
		requestParams.addFormDataPart("unionid", signInHuaweiId.getOpenId());
		requestParams.addFormDataPart("access_token", signInHuaweiId.getAccessToken());
		requestParams.addFormDataPart("nickname", signInHuaweiId.getDisplayName());
		requestParams.addFormDataPart("avatar", signInHuaweiId.getPhotoUrl());
		// Any gender other than 0 or 1 is sent as 0; for example -1 becomes 0 while 1 is kept.
		int gender = signInHuaweiId.getGender();
		if (gender != 0 && gender != 1) {
			gender = 0;
		}
		requestParams.addFormDataPart("sex", gender);
		requestParams.addFormDataPart("device", TaskRepository.getInstance().getDeviceId());
		// Start logging in.
		HttpRequest.post(ApiConfig.huaweiAuthUrl, requestParams, new JsonRequestCallback("华为帐好登录") {
			@Override
			public void onJsonParsed(JSONObject jsonObject) {
				if (ApiConfig.isSuccess(jsonObject)) {
					handleLoginData(jsonObject.getJSONObject("data"));
				} else {
					String msg = jsonObject.getString("message");
					if (!TextUtils.isEmpty(msg)) {
						showToast(msg);
					}
				}
			}

			@Override
			public void onFinish() {
				dismissDialog();
			}
		});
	}
}
