// Stand-in for the KF5 help-desk SDK (com.kf5.sdk, not served): creates and logs in help-desk users
// by email, kept on the device (SPUtils). Answers are the help desk's JSON: {"error":0,"data":{"user":
// {"id","email","userToken"}}}, or a non-zero error with a message. The callback runs at once.
package com.kf5.sdk.system.init;

import com.kf5.sdk.system.internet.HttpRequestCallBack;
import com.kf5.sdk.system.utils.SPUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public class UserInfoAPI {
    private static final UserInfoAPI instance = new UserInfoAPI();

    public static UserInfoAPI getInstance() {
        return instance;
    }

    public void createUser(Map<String, String> params, HttpRequestCallBack callBack) {
        String email = params.get("email");
        try {
            JSONObject users = users();
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                callBack.onSuccess(error("email is not valid"));
            } else if (users.has(email)) {
                callBack.onSuccess(error("email is already taken"));
            } else {
                // The help desk would assign these itself; here the id is the count of stored
                // users plus one, so the first user gets 1, and the token is a random UUID.
                JSONObject user = new JSONObject().put("id", users.length() + 1).put("email", email)
                        .put("userToken", UUID.randomUUID().toString());
                SPUtils.prefs().edit().putString("users", users.put(email, user).toString()).apply();
                callBack.onSuccess(answer(user));
            }
        } catch (JSONException e) {
            callBack.onFailure(e.toString());
        }
    }

    public void loginUser(Map<String, String> params, HttpRequestCallBack callBack) {
        try {
            JSONObject user = users().optJSONObject(String.valueOf(params.get("email")));
            callBack.onSuccess(user == null ? error("no user with this email") : answer(user));
        } catch (JSONException e) {
            callBack.onFailure(e.toString());
        }
    }

    private static JSONObject users() throws JSONException {
        return new JSONObject(SPUtils.prefs().getString("users", "{}"));
    }

    private static String answer(JSONObject user) throws JSONException {
        return new JSONObject().put("error", 0).put("data", new JSONObject().put("user", user)).toString();
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error", 1).put("message", message).toString();
    }
}
