/*
 * Extends the support SDK's feedback screen with a contact field and account handling that run
 * before a ticket is sent. On a tap of the submit button, a missing stored token or a contact that
 * differs from the stored user name starts registration instead of the normal submit. If the
 * server reports an error, registration falls back to login. Either success stores the token, id
 * and name, then submits the ticket on the UI thread. getDataMap supplies the ticket title and a
 * body with device and app version lines appended.
 */
package com.nortator.shuidilist.setting;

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
import com.nortator.base.util.AppInfo;
import com.nortator.base.util.DebugConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.launch.AppState;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFeedbackActivity extends FeedBackActivity implements View.OnClickListener {

    /**
     * Holds the contact the user typed, which is sent as the email field when registering or
     * logging in.
     */
    private EditText contactInput;
    @Override
    protected void initWidgets() {
        super.initWidgets();

        contactInput = (EditText) findViewById(R.id.base_text);
        // Pre-fills the stored user name, so a contact left unchanged passes straight to the
        // normal submit.
        if (!TextUtils.isEmpty(SPUtils.getUserName())) {
            contactInput.setText(SPUtils.getUserName());
        }
    }

    @Override
    protected int getLayoutID() {
        return R.layout_2.activity_feedback;
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is intercepted; every other click goes straight to the
        // superclass.
        if(v.getId() == R.id.kf5_right_text_view){
            if (TextUtils.isEmpty(SPUtils.getUserToken())) {
                registerUser(contactInput.getText().toString());
                return;
            }

            String currentContact = SPUtils.getUserName();
            String inputContact = contactInput.getText().toString();
            // TextUtils.equals treats two nulls as equal. A changed contact re-registers, and the
            // ticket is then submitted from saveUserLogin rather than by super.onClick.
            if (!TextUtils.equals(currentContact, inputContact)) {
                registerUser(inputContact);
                return;
            }
        }
        super.onClick(v);
    }


    /**
     * 获取数据
     */
    @Override
    public Map<String, String> getDataMap() {
        Map<String, String> map = new ArrayMap<>();
        StringBuilder contentBuilder = new StringBuilder(getFBContent());

        // Appends three breaks, then the device and version lines, giving for example
        // "...<br/><br/><br/>system_version：<model> <release><br/>product_version：<version name>".
        contentBuilder.append("<br/><br/><br/>system_version：");
        contentBuilder.append(getSystemVersion()).append("<br/>product_version：").append(AppInfo.getVersionName(this));

        String titleFormat = getString(R.string.setting_feedback_from);
        // The title format takes the current nickname as its single argument.
        String title = String.format(titleFormat, AppState.getInstance().getNickname());
        map.put("title", title);
        map.put("content", contentBuilder.toString());
        return map;
    }

    private String getSystemVersion() {
        // Starts from a fallback built from the SDK level, such as "unknown device 28", and keeps
        // it if reading the model or release throws.
        String result = "unknown device " + Build.VERSION.SDK_INT;
        try {
            result = Build.MODEL + " " + Build.VERSION.RELEASE;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * 1、创建user 成功后，保存相关信息到本地或者内存中
     * 2、如果创建失败，这时候要登录user  ,登录成功后，保存相关数据
     */
    private void registerUser(final String userName) {
        Map<String,String> map=new ArrayMap<>();
        map.put("email",userName);
        UserInfoAPI.getInstance().createUser(map, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String t) {
                JSONObject contentObj = SafeJson.parseObj(t);
                // An error value of 0 means the account was created. Any other value, including a
                // missing field read as 0 by safeInt or a body that does not parse, takes its
                // branch from that number alone.
                int foo = SafeJson.safeInt(contentObj, "error");
                if (foo == 0) {
                    JSONObject data = SafeJson.safeObject(contentObj, "data");
                    JSONObject user = SafeJson.safeObject(data, "user");
                    saveUserLogin(user,userName);
                } else {
                    loginUser2(userName);
                }
            }

            @Override
            public void onFailure(String msg) {
                if (DebugConfig.isDebug ()) {
                    DebugConfig.log ( "注册客服系统失败 ： " + msg );
                }
            }
        });
    }

    /**
     * 保存登录成功的信息
     * @param user
     */
    private void saveUserLogin(final JSONObject user,String email){
        // A null user object saves nothing and submits nothing.
        if(user!=null){
            try {
                SPUtils.saveUserToken(user.getString("userToken"));
                SPUtils.saveUserId(user.getInt("id"));
                SPUtils.saveUserName(email);
            } catch (JSONException e) {
                // A missing field skips the saves after it, but the submission below still runs.
                e.printStackTrace();
            }
            // The submission is posted to the UI thread because it is reached from an HTTP
            // callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSubmittingTicket();
                }
            });
        }
    }

    /**
     * 当用户名已经存在 就进行重新登录
     * @param userName
     */
    private void loginUser2(final String userName){
        Map<String,String> params=new ArrayMap<>();
        params.put("email",userName);
        UserInfoAPI.getInstance().loginUser(params, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String t) {
                final JSONObject contentObj=SafeJson.parseObj(t);
                // A body that does not parse shows the failure toast and stops.
                if(contentObj==null){
                    Toast.makeText(ProfileFeedbackActivity.this, R.string.setting_feedback_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                int foo=SafeJson.safeInt(contentObj,"error");
                if(foo==0){
                    JSONObject data=SafeJson.safeObject(contentObj, "data");
                    JSONObject user = SafeJson.safeObject(data, "user");
                    if(user!=null) {
                        saveUserLogin(user,userName);
                    }
                }else{
                    // A login error shows the server's message on the UI thread. If the message
                    // field is absent, only a stack trace is printed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String message = contentObj.getString("message");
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
                if (DebugConfig.isDebug ()) {
                    DebugConfig.log ( "登录客服系统失败 ： " + msg );
                }
            }
        });
    }
}
