/*
 * Process-wide singleton that holds the signed-in member in memory and keeps a copy as JSON in a
 * private SharedPreferences file; every change is written through storeMember. init must run
 * before anything that reads or writes the store. Until then member is null, the getters give
 * their empty defaults and storeMember does nothing. Answers from the drops and user-info calls
 * replace the member but keep the stored access token. The feature checks, the app lock and the
 * Evernote backup account all read from this same member and preferences.
 */
package com.nortator.shuidilist.database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evernote.client.android.EvernoteSession;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.activity.LoginActivity;
import com.nortator.shuidilist.database.person.Laboratory;

import java.util.List;

/**
 * The member signed in on this device, kept in its own preferences, and the lab features the
 * server says the member owns. A feature counts only while the member's list, as the server sent
 * it, holds it switched on.
 */
public class UserSession {

    private static UserSession instance;

    private SharedPreferences prefs;
    /**
     * Null when signed out or never loaded; most getters check for this and return 0, null or an
     * empty string.
     */
    private MemberData member;

    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * Opens the store and loads the member kept in it. The application calls it before any screen.
     */
    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("preference_user_session_shuidi_list", Context.MODE_PRIVATE);
        String json = prefs.getString("shuidi_member", null);
        // A missing or empty stored string means no member; otherwise the JSON is parsed back with
        // the same mapper that wrote it.
        member = TextUtils.isEmpty(json) ? null : JSON.parseObject(json, MemberData.class);
    }

    /**
     * Keeps the member of a login, sign-up or user-info answer.
     */
    public void saveMember(JSONObject data, Context context) {
        // Lets a caller reach this before the application's init and still store the member.
        if (prefs == null) {
            init(context);
        }
        MemberData newMember = data.toJavaObject(MemberData.class);
        // An answer such as user-info carries no token, so the current one is kept; without this
        // the login would be lost and isLoggedIn would turn false.
        if (TextUtils.isEmpty(newMember.getAccess_token()) && member != null) {
            newMember.setAccess_token(member.getAccess_token());
        }
        member = newMember;
        storeMember();
        // Tells other parts of the app that profile data changed; updateMember does not raise this
        // flag, only saveMember does.
        AppPreferences.getInstance().markUserDataChanged(true);
    }

    private void storeMember() {
        if (prefs != null) {
            // Writing null for a null member removes the key, which is how logout clears it; apply
            // writes to disk in the background.
            prefs.edit().putString("shuidi_member", member == null ? null : JSON.toJSONString(member)).apply();
        }
    }

    public MemberData getMemberData() {
        return member;
    }

    public boolean isLoggedIn() {
        // A member without a token counts as signed out.
        return member != null && !TextUtils.isEmpty(member.getAccess_token());
    }

    public boolean isNewMember() {
        return member != null && member.getIs_new() == 1;
    }

    /**
     * True when a member is signed in; otherwise opens the login screen (request 10) and answers
     * false.
     */
    public boolean requireLogin(Activity activity) {
        if (isLoggedIn()) {
            return true;
        }
        // Request code 10 lets the calling activity recognise the login result in its
        // onActivityResult.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 10);
        return false;
    }

    public int getUserId() {
        return member == null ? 0 : member.getUid();
    }

    public String getAccessToken() {
        return member == null ? null : member.getAccess_token();
    }

    public String getNickname() {
        return member == null ? null : member.getNickname();
    }

    public String getSignature() {
        return member == null ? null : member.getSignature();
    }

    public String getAvatar() {
        return member == null ? null : member.getAvatar();
    }

    public int getDrops() {
        return member == null ? 0 : member.getDrops();
    }

    public String getInviteCode() {
        // Unlike the other string getters, this gives an empty string rather than null when signed
        // out.
        return member == null ? "" : member.getInvite_code();
    }

    public int getInvites() {
        return member == null ? 0 : member.getInvites();
    }

    /**
     * Credits drops on the server once for the given key (a punch-in uses the day); the answer
     * carries the member with the new total.
     */
    public void addDrops(String key, String type, int drops) {
        RequestParams params = ApiConfig.createParams(null);
        params.addFormDataPart("key", key);
        params.addFormDataPart("type", type);
        params.addFormDataPart("drops", drops);
        HttpRequest.post(ApiConfig.dropsUrl, params, new JsonRequestCallback("增加水滴") {
            @Override
            public void onJsonParsed(JSONObject json) {
                // The member check keeps updateMember from reading a null member when the answer
                // arrives after logout.
                if (ApiConfig.isSuccess(json) && member != null) {
                    updateMember(json.getJSONObject("data"));
                }
            }
        });
    }

    /**
     * Reloads the member from the server, then hands the answer to the callback (which may be
     * null).
     */
    public void fetchUserInfo(final JsonRequestCallback callback) {
        HttpRequest.get(ApiConfig.userInfoUrl, ApiConfig.createParams(null), new JsonRequestCallback("拉取用户信息") {
            @Override
            public void onJsonParsed(JSONObject json) {
                if (ApiConfig.isSuccess(json) && member != null) {
                    updateMember(json.getJSONObject("data"));
                }
                // The caller gets the answer after the member has been updated, so it can read the
                // new values from this session.
                if (callback != null) {
                    callback.onJsonParsed(json);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                // super runs first so that the base callback's own failure handling still happens.
                super.onFailure(errorCode, msg);
                if (callback != null) {
                    callback.onFailure(errorCode, msg);
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    private void updateMember(JSONObject data) {
        MemberData newMember = data.toJavaObject(MemberData.class);
        // The current token is always kept, even when the answer has one; callers must make sure
        // member is non-null first.
        newMember.setAccess_token(member.getAccess_token());
        member = newMember;
        storeMember();
    }

    /**
     * Forgets the member and the backup account on this device.
     */
    public void logout(Activity activity) {
        // Clearing member first makes storeMember remove the stored JSON.
        member = null;
        storeMember();
        clearBackupAccount();
    }

    public List<MemberData.FeaturesList> getFeaturesList() {
        return member == null ? null : member.getFeatures();
    }

    /**
     * Mirrors a switch the server accepted in the member's own feature list.
     */
    public void setFeatureEnabled(Laboratory laboratory, boolean enabled) {
        // Matching is by token, so the Laboratory must carry the same token the server used in the
        // member's list.
        MemberData.FeaturesList feature = findFeature(laboratory.getToken());
        if (feature != null) {
            feature.setEnabled(enabled ? 1 : 0);
            // Stores the whole member so that the switch survives a restart.
            storeMember();
        }
    }

    private MemberData.FeaturesList findFeature(String token) {
        if (member == null || member.getFeatures() == null) {
            return null;
        }
        for (MemberData.FeaturesList feature : member.getFeatures()) {
            // TextUtils.equals treats two nulls as equal, so a null token matches a feature stored
            // without one.
            if (TextUtils.equals(token, feature.getToken())) {
                return feature;
            }
        }
        return null;
    }

    private boolean hasFeature(String number) {
        // E.g. number "104" looks up the token in_funpin_shuidilist_104 and counts only while its
        // enabled is 1.
        MemberData.FeaturesList feature = findFeature("in_funpin_shuidilist_" + number);
        return feature != null && feature.getEnabled() == 1;
    }

    /** Calendar sync and the calendar page. */
    public boolean hasFeature100Or110() {
        // Either of the two features is enough.
        return hasFeature("100") || hasFeature("110");
    }

    /** Hide finished tasks. */
    public boolean hasFeature101() {
        return hasFeature("101");
    }

    /** Shake to sort. */
    public boolean hasFeature105() {
        return hasFeature("105");
    }

    /** Night mode. */
    public boolean hasFeature106() {
        return hasFeature("106");
    }

    /** Four colour skins. */
    public boolean hasFeature107() {
        return hasFeature("107");
    }

    /** All colour skins. */
    public boolean hasFeature108() {
        return hasFeature("108");
    }

    public boolean isFinishedHidden() {
        return hasFeature101();
    }

    /** The app lock (feature 104) is on and has a secret. */
    private boolean isLockOn() {
        // An empty secret word keeps the lock off even when the feature is enabled.
        return hasFeature("104") && !TextUtils.isEmpty(AppPreferences.getInstance().getSecretWord());
    }

    /**
     * The lock screen is due: the lock is on and the chosen delay has passed since the last unlock.
     */
    public boolean isApplicationLockEnabled() {
        AppPreferences preferences = AppPreferences.getInstance();
        // Both values are compared in milliseconds: e.g. unlocked at time t with an interval of
        // 60000, the lock is due from t+60000 on; an interval of 0 makes it due every time.
        return isLockOn() && System.currentTimeMillis() - preferences.getUnlockTime() >= preferences.getIntevalTime();
    }

    /** While the app is locked the widget shows its tip instead of the list. */
    public boolean shouldShowWidgetTip() {
        return isLockOn();
    }

    public boolean isContentHidden() {
        return isLockOn();
    }

    public boolean isBackupUserOn() {
        // The backup counts as linked whenever a user name is stored; the notebook is not checked.
        return !TextUtils.isEmpty(getBackupUserName());
    }

    public String getBackupUserName() {
        return prefs == null ? null : prefs.getString("shuidi_backup_user", null);
    }

    public void setBackupUserName(String name) {
        // Requires init to have run.
        prefs.edit().putString("shuidi_backup_user", name).apply();
    }

    public String getBackupBook() {
        return prefs == null ? null : prefs.getString("shuidi_backup_book", null);
    }

    public void setBackupBook(String guid) {
        prefs.edit().putString("shuidi_backup_book", guid).apply();
    }

    /**
     * Unlinks the Evernote backup account.
     */
    public void clearBackupAccount() {
        if (prefs != null) {
            // Removes both keys in one edit, so a name and a book are never left behind without
            // each other.
            prefs.edit().remove("shuidi_backup_user").remove("shuidi_backup_book").apply();
        }
        EvernoteSession session = EvernoteSession.getInstance();
        // Logs out of Evernote only while there is a live session.
        if (session != null && session.isLoggedIn()) {
            session.logOut();
        }
    }
}
