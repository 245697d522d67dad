/*
 * Extends the customer-service feedback screen so that the user is registered or logged in by
 * email before a ticket is sent. initWidgets prefills the email field with the stored user name.
 * When the submit button is pressed and there is no stored token, or the typed email differs from
 * the stored name, the normal submit is held back and registerByEmail runs instead. A failed
 * registration response falls back to loginByEmail, and either path ends in saveUserAndSubmit,
 * which stores the token, id and email and then submits on the UI thread. getDataMap supplies the
 * ticket title and body, and attachBaseContext applies the app's preferred language.
 */
package com.nortator.shuidilist.activity.setting;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.kf5.sdk.system.init.UserInfoAPI;
import com.kf5.sdk.system.internet.HttpRequestCallBack;
import com.kf5.sdk.system.utils.SPUtils;
import com.kf5.sdk.system.utils.SafeJson;
import com.kf5.sdk.ticket.ui.FeedBackActivity;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.LocaleUtils;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服系统接入
 */
public class ProfileFeedbackActivity extends FeedBackActivity implements View.OnClickListener {

    private EditText emailInput;

    @Override
    protected void initWidgets() {
        super.initWidgets();
        // The field shows the email that was last registered, which onClick compares with the text
        // when deciding whether to register again.
        emailInput = findViewById(R.id.base_text);
        if (!TextUtils.isEmpty(SPUtils.getUserName())) {
            emailInput.setText(SPUtils.getUserName());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the submit button is intercepted, and every other view goes straight to the base
        // handler.
        if (id == R.id.kf5_right_text_view) {
            // With no stored token the user has never been registered, so the typed email is
            // registered; the early return stops the base submit, which is started later by
            // saveUserAndSubmit.
            if (TextUtils.isEmpty(SPUtils.getUserToken())) {
                registerByEmail(emailInput.getText().toString());
                return;
            } else {
                String user = SPUtils.getUserName();
                String inputText = emailInput.getText().toString();
                // A changed email counts as a different user; for example, a stored "a@x" with
                // "b@x" typed registers b@x before the ticket goes out.
                if (!TextUtils.equals(user, inputText)) {
                    registerByEmail(inputText);
                    return;
                }
            }
        }
        super.onClick(v);
    }

    @Override
    public Map<String, String> getDataMap() {
        // The body is the user's text, then three HTML line breaks, then device and app version
        // lines, so support sees the environment under the message.
        StringBuilder sb = new StringBuilder(getFBContent());
        sb.append("<br/><br/><br/>system_version：")
                .append(getDeviceInfo()).append("<br/>product_version：")
                .append(AppInfoUtils.getVersionName(this));
        String titleTemplate = getString(R.string.setting_feedback_from);

        Map<String, String> map = new ArrayMap<>();
        // The title comes from a format template filled with the current session's nickname.
        map.put("title", String.format(titleTemplate, UserSession.getInstance().getNickname()));
        map.put("content", sb.toString());

        return map;
    }

    /**
     * Returns the model and OS release joined by a space; if reading them throws, it returns a
     * fallback that holds the SDK level.
     */
    private String getDeviceInfo() {
        try {
            return Build.MODEL + " " + Build.VERSION.RELEASE;
        } catch (Exception e) {
            return "unknown device " + Build.VERSION.SDK_INT;
        }
    }

    private void registerByEmail(final String email) {
        Map<String, String> map = new ArrayMap<>();
        map.put("email", email);
        UserInfoAPI.getInstance().createUser(map, new HttpRequestCallBack() {

            @Override
            public void onSuccess(String result) {
                final JSONObject response = SafeJson.parseObj(result);
                // An error code of 0 means the account was created, and the user object comes from
                // data.user; any other code is treated as an existing account and a login is
                // tried.
                if (SafeJson.safeInt(response, "error") == 0) {
                    JSONObject data = SafeJson.safeObject(response, "data");
                    JSONObject user = SafeJson.safeObject(data, "user");
                    saveUserAndSubmit(user, email);
                } else {
                    loginByEmail(email);
                }
            }

            @Override
            public void onFailure(String msg) {
                // Failures are only logged in debug builds, so the user gets no message and no
                // ticket is sent.
                if (LogUtils.isDebug()) {
                    LogUtils.log("注册客服系统失败 ： " + msg);
                }
            }
        });
    }

    /**
     * When data is null nothing is saved and no ticket is submitted; otherwise the token, id and
     * email are stored so that the next submit with the same email skips registration.
     */
    private void saveUserAndSubmit(JSONObject data, String email) {
        if (data != null) {
            try {
                SPUtils.saveUserToken(data.getString("userToken"));
                SPUtils.saveUserId(data.getInt("id"));
                SPUtils.saveUserName(email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The HTTP callback may run off the main thread, so the submit is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSubmittingTicket();
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes this screen use the language chosen in the app instead
        // of the system locale.
        super.attachBaseContext(LocaleUtils.wrapContext(newBase, AppPreferences.getInstance().getPreferredLanguage()));
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_feedback;
    }

    private void loginByEmail(final String email) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("email", email);
        UserInfoAPI.getInstance().loginUser(params, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String json) {
                final JSONObject object = SafeJson.parseObj(json);
                // A response that cannot be parsed shows a generic failure toast and stops.
                if (object == null) {
                    Toast.makeText(ProfileFeedbackActivity.this, R.string.setting_feedback_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (SafeJson.safeInt(object, "error") == 0) {
                    JSONObject data = SafeJson.safeObject(object, "data");
                    JSONObject user = SafeJson.safeObject(data, "user");
                    // Submission happens only when the response holds a user object.
                    if (user != null) {
                        saveUserAndSubmit(user, email);
                    }
                } else {
                    //show message about login or regist failed !
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String message = object.getString("message");
                                Toast.makeText(ProfileFeedbackActivity.this, message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(String msg) {
                if (LogUtils.isDebug()) {
                    LogUtils.log("登录客服系统失败 ： " + msg);
                }
            }
        });
    }

}
