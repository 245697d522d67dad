/*
 * Holds app settings and one-shot flags in one private SharedPreferences file, and also lists or
 * uploads files in an OSS bucket using temporary credentials fetched over HTTP. A lazily created
 * static instance owns the preferences handle, which only init sets, and each getter returns a
 * fixed default when its key is absent. Several flags come in mark/consume pairs: mark writes
 * true, and consume returns the stored value and clears it when it was true, so each signal is
 * seen once. The two cloud methods build a credential provider, start the request and block until
 * it has finished.
 */
package com.nortator.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppPreferences {
    /**
     * Assigned only by init; each settings accessor dereferences it, so init must have run before
     * any of them is called.
     */
    private SharedPreferences prefs;
    /**
     * Shared by both factory methods: created on the first call and returned unchanged afterwards.
     */
    private static AppPreferences instance;

    /**
     * Calls init only when it creates the instance itself; if getInstance created it first, this
     * returns it without calling init.
     */
    public static AppPreferences getInstanceWithContext(Context context) {
        if (instance != null) return instance;

        instance = new AppPreferences();
        instance.init(context);
        return instance;
    }

    /**
     * Returns an instance whose preferences may be unset; init must be called on it before any
     * settings accessor.
     */
    public static AppPreferences getInstance() {
        if (instance != null) return instance;

        instance = new AppPreferences();
        return instance;
    }

    public void init(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app; calling init again simply
        // replaces the handle.
        this.prefs = context.getSharedPreferences("preference_cache_shuidi_list", Context.MODE_PRIVATE);
    }

    public boolean consumeFirstRun() {
        // A missing key counts as true, so on a fresh install the first call returns true and
        // writes false, and every later call returns false.
        boolean firstRun = prefs.getBoolean("shuidi_running_first", true);
        if (firstRun) {
            prefs.edit().putBoolean("shuidi_running_first", false).apply();
        }

        return firstRun;
    }

    public boolean updateApplicationCode(int code) {
        // Example: with nothing stored (0), passing 12 stores 12 and returns true, and passing 12
        // again returns false; a first call with 0 returns false.
        int cachedCode = prefs.getInt("shuidi_application_code", 0);

        if (code != cachedCode) {
            prefs.edit().putInt("shuidi_application_code", code).apply();
            return true;
        }
        return false;
    }

    public boolean isQuestionFirst() {
        // Stays false until markQuestionAsked runs; no method here sets it back to false.
        return prefs.getBoolean("shuidi_question_first", false);
    }

    public void markQuestionAsked() {
        prefs.edit().putBoolean("shuidi_question_first", true).apply();
    }

    public boolean consumeLaboratoryChanged() {
        // Same one-shot read-and-clear as consumeFirstRun, but defaulting to false: it returns
        // true once after markLaboratoryChanged and then false until the flag is marked again.
        boolean changed = prefs.getBoolean("shuidi_laboratory_changed", false);
        if (changed) {
            prefs.edit().putBoolean("shuidi_laboratory_changed", false).apply();
        }

        return changed;
    }

    public void markLaboratoryChanged() {
        prefs.edit().putBoolean("shuidi_laboratory_changed", true).apply();
    }

    public boolean consumeTaskChanged() {
       // The task, calendar, user-data, tags, search, widget-lock and sidebar flags below follow
       // the same mark-then-consume cycle.
       boolean changed = prefs.getBoolean("shuidi_task_changed", false);
       if (changed) {
           prefs.edit().putBoolean("shuidi_task_changed", false).apply();
       }

       return changed;
    }

    public void markTaskChanged() {
       prefs.edit().putBoolean("shuidi_task_changed", true).apply();
    }

    public boolean consumeCalendarChanged() {
        boolean changed = prefs.getBoolean("shuidi_calendar_changed", false);
        if (changed) {
            prefs.edit().putBoolean("shuidi_calendar_changed", false).apply();
        }

        return changed;
    }

    public void markCalendarChanged() {
        prefs.edit().putBoolean("shuidi_calendar_changed", true).apply();
    }

    public String getOnClickVoice() {
        // Returns the stored file name, or this default name when none has been saved.
        return prefs.getString("shuidi_onclick_voice", "on_click.mp3");
    }

    public String getTaskDoneVoice() {
        return prefs.getString("shuidi_task_done_voice", "task_done.mp3");
    }

    public boolean isShakingSort() {
        // Defaults to off; this class only ever writes true to it.
        return prefs.getBoolean("shuidi_shaking_sort", false);
    }

    public void enableShakingSort() {
        prefs.edit().putBoolean("shuidi_shaking_sort", true).apply();
    }

    public boolean isCalendarVedioTip() {
        // Both calendar flags default to true and only have writers for false, so once cleared
        // they stay false here.
        return prefs.getBoolean("shuidi_calendar_VedioTip", true);
    }

    public void dismissCalendarVedioTip() {
        prefs.edit().putBoolean("shuidi_calendar_VedioTip", false).apply();
    }

    public boolean isCalendarVedio() {
        return prefs.getBoolean("shuidi_calendar_vedio", true);
    }

    public void disableCalendarVedio() {
        prefs.edit().putBoolean("shuidi_calendar_vedio", false).apply();
    }

    public boolean isWidgetTipsText() {
        // Each of the three widget tip flags starts true and can only be turned off by its
        // matching disable method.
        return prefs.getBoolean("shuidi_widget_tips_text", true);
    }

    public void disableWidgetTipsText() {
        prefs.edit().putBoolean("shuidi_widget_tips_text", false).apply();
    }

    public boolean isWidgetTipsVoice() {
        return prefs.getBoolean("shuidi_widget_tips_voice", true);
    }

    public void disableWidgetTipsVoice() {
        prefs.edit().putBoolean("shuidi_widget_tips_voice", false).apply();
    }

    public boolean isWidgetTipsFinish() {
        return prefs.getBoolean("shuidi_widget_tips_finish", true);
    }

    public void disableWidgetTipsFinish() {
        prefs.edit().putBoolean("shuidi_widget_tips_finish", false).apply();
    }

    public void markSignInPoetrySaved() {
        prefs.edit().putBoolean("shuidi_sign_in_poetry_saved", true).apply();
    }

    public boolean isSignInPoetrySaved() {
        return prefs.getBoolean("shuidi_sign_in_poetry_saved", false);
    }

    public String getPunchinLastDay() {
        // Empty string when no punch-in day has been saved yet.
        return prefs.getString("shuidi_punchin_last_day", "");
    }

    public void setPunchinLastDay(String lastDay) {
        prefs.edit().putString("shuidi_punchin_last_day", lastDay).apply();
    }

    /**
     * Lists objects under the "droplist/tmp" prefix of the bucket and delivers the result to
     * callback. The credentials come from grantUrl at the moment the client needs them.
     */
    public void listCloudObjects(final Context context,
                                 final String clientId,
                                 final String grantUrl,
                                 final String endpoint,
                                 final String bucket,
                                 OSSCompletedCallback<ListObjectsRequest,
                                         ListObjectsResult> callback) {
        OSSFederationCredentialProvider credentialProvider;

        // Fetches temporary credentials with a blocking GET to grantUrl that carries a clientid
        // header. The response must be JSON whose "data" object holds AccessKeyId,
        // AccessKeySecret, Expiration and SecurityToken.
        credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken()
            {
                try
                {
                    Request request = new Request.Builder()
                            .addHeader("clientid", clientId)
                            .url(grantUrl)
                            .get()
                            .build();
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    // Reads the whole response body into one string before it is parsed.
                    String json = response.body().string();
                    JSONObject obj = JSON.parseObject(json);
                    // If "data" is absent this is null, the next read throws, and the catch below
                    // turns that into a null token.
                    JSONObject credentials = obj.getJSONObject("data");
                    String ak =credentials.getString("AccessKeyId");
                    String sk = credentials.getString("AccessKeySecret");
                    String exp = credentials.getString("Expiration");
                    String tn = credentials.getString("SecurityToken");

                    //设置获取到的ak, sk, token等信息
                    return new OSSFederationToken(ak, sk, tn, exp);
                }  catch (Exception e) {
                    // Any failure, whether network, malformed JSON or missing fields, is only
                    // printed, and the provider then returns null.
                    e.printStackTrace();
                }
                return null;
            }

        };

        // The client signs its requests to endpoint with credentials from the provider above.
        OSS oss = new OSSClient(context, endpoint, credentialProvider);

        // 构造ListObjectsRequest请求。
        ListObjectsRequest listObjects = new ListObjectsRequest(bucket);
        // 设置文件路径前缀。
        listObjects.setPrefix("droplist/tmp");

        // 异步同步列举。
        OSSAsyncTask task = oss.asyncListObjects(listObjects, callback);
        // Results reach the caller only through callback; the method itself returns nothing.
        task.waitUntilFinished(); //这行代表阻塞等待异步任务完成
    }

    /**
     * Uploads the local file at filePath to the key "droplist/data/avatars/" + fileName and
     * reports through callback. It fetches credentials the same way as listCloudObjects, but also
     * sends accessToken.
     */
    public void uploadAvatar(final Context context,
                             final String fileName,
                             String clientId,
                             String accessToken,
                             String grantUrl,
                             String endpoint,
                             String bucket,
                             String filePath,
                             OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        OSSFederationCredentialProvider credentialProvider;

        credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken()
            {
                try
                {
                    // Unlike the listing request, this one sends both clientid and authorization
                    // headers.
                    Request request = new Request.Builder()
                            .addHeader("clientid", clientId)
                            .addHeader("authorization",accessToken)
                            .url(grantUrl)
                            .get()
                            .build();
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String json = response.body().string();

                    JSONObject obj = JSON.parseObject(json);

                    JSONObject credentials = obj.getJSONObject("data");

                    String ak = credentials.getString("AccessKeyId");
                    String sk = credentials.getString("AccessKeySecret");
                    String exp = credentials.getString("Expiration");
                    String tn = credentials.getString("SecurityToken");


                    //设置获取到的ak, sk, token等信息
                    return new OSSFederationToken(ak, sk, tn, exp);
                }  catch (Exception e) {
                    e.printStackTrace();
                }
                // As in listCloudObjects, any failure while fetching or parsing the credentials
                // gives a null token.
                return null;
            }
        };

        OSS oss = new OSSClient(context, endpoint, credentialProvider);

        // 构造PutObjectRequest请求。
        PutObjectRequest putObject = new PutObjectRequest(bucket, "droplist/data/avatars/" + fileName, filePath);

        // 异步上传。
        OSSAsyncTask task = oss.asyncPutObject(putObject, callback);
        // The upload outcome, success or failure, is reported only through callback.
        task.waitUntilFinished(); //这行代表阻塞等待异步任务完成
    }

    public String getPreferredLanguage() {
        // Empty by default; LocaleUtils.setLocale treats an empty language as simplified Chinese.
        return prefs.getString("shuidi_prefers_display_language", "");
    }

    public void setPreferredLanguage(String lang) {
        prefs.edit().putString("shuidi_prefers_display_language", lang).apply();
    }

    public String getRemindType() {
        // Returns "default" when no remind type has been stored.
        return prefs.getString("shuidi_prefers_remind_type", "default");
    }

    public void setRemindType(String remindType) {
        prefs.edit().putString("shuidi_prefers_remind_type", remindType).apply();
    }

    public int getRemindTimes() {
        return prefs.getInt("shuidi_prefers_remind_times", 1); // 默认为1
    }

    public void setRemindTimes(int times) {
        prefs.edit().putInt("shuidi_prefers_remind_times", times).apply();
    }

    public boolean isClickVoiceShow() {
        return prefs.getBoolean("shuidi_click_voice_show", true);
    }

    public void setClickVoiceShow(boolean click) {
        prefs.edit().putBoolean("shuidi_click_voice_show", click).apply();
    }

    public boolean isOfficialRemind() {
        return prefs.getBoolean("shuidi_official_remind", true); // 默认为开启
    }

    public void setOfficialRemind(boolean officialRemind) {
        prefs.edit().putBoolean("shuidi_official_remind", officialRemind).apply();
    }

    public String getSecretWord() {
        // Empty until setSecretWord stores a word.
        return prefs.getString("shuidi_secret_word", ""); // 默认暗号为空
    }

    public void setSecretWord(String word) {
        prefs.edit().putString("shuidi_secret_word", word).apply();
    }

    public long getUnlockTime() {
        // Returns 0 when never set; the stored long is returned exactly as saved.
        return prefs.getLong("shuidi_unlock_time", 0); // 默认时间为0
    }

    public void setUnlockTime(long time) {
        prefs.edit().putLong("shuidi_unlock_time", time).apply();
    }

    public long getIntevalTime() {
        return prefs.getLong("shuidi_inteval_time", 0); // 默认时间为0
    }

    public void setIntevalTime(long time) {
        prefs.edit().putLong("shuidi_inteval_time", time).apply();
    }

    public String getAnalysisType() {
        return prefs.getString("shuidi_analysis_type", ""); // 默认查看类型为空
    }

    public void setAnalysisType(String type) {
        prefs.edit().putString("shuidi_analysis_type", type).apply();
    }

    public boolean isAfterAnalysisAction() {
        return prefs.getBoolean("shuidi_after_analysis_action", true); //默认为true
    }

    public void setAfterAnalysisAction(boolean afterAction) {
        prefs.edit().putBoolean("shuidi_after_analysis_action", afterAction).apply();
    }

    public boolean isPreferNotificationState() {
        return prefs.getBoolean("shuidi_prefer_notification_state", true);
    }

    public void setPreferNotificationState(boolean state) {
        prefs.edit().putBoolean("shuidi_prefer_notification_state", state).apply();
    }

    public String getCalendarAccountId() {
        // Returns this fixed id unless another value has been written under the key.
        return prefs.getString("shuidi_calendar_account_id", "shuidi_calendar");
    }

    public boolean isLaboratorySystemCalendarShow() {
        return prefs.getBoolean("shuidi_laboratory_system_calendar_show", false);
    }

    public void setLaboratorySystemCalendarShow(boolean shouldShow) {
        prefs.edit().putBoolean("shuidi_laboratory_system_calendar_show", shouldShow).apply();
    }

    public boolean isFirstSyncWithCalendar() {
        // Starts true; the setter stores whatever value it is given.
        return prefs.getBoolean("shuidi_first_sync_with_calendar", true);
    }

    public void setFirstSyncWithCalendar(boolean isFirstSync) {
        prefs.edit().putBoolean("shuidi_first_sync_with_calendar", isFirstSync).apply();
    }

    /**
     * Returns true at most once after markUserDataChanged(true), then false.
     */
    public boolean consumeUserDataChange() {
        boolean change = prefs.getBoolean("shuidi_is_userdata_change", false);
        if (change) {
            prefs.edit().putBoolean("shuidi_is_userdata_change", false).apply();
        }
        return change;
    }

    /**
     * Unlike the other mark methods, this writes the given value, so passing false cancels a
     * pending signal.
     */
    public void markUserDataChanged(boolean change) {
        prefs.edit().putBoolean("shuidi_is_userdata_change", change).apply();
    }

    public int getActivePunchinDay() {
        return prefs.getInt("shuidi_active_punchin_day", 0);
    }

    public void setActivePunchinDay(int day) {
        prefs.edit().putInt("shuidi_active_punchin_day", day).apply();
    }

    /**
     * Stores new punch-in pictures only when discount is a newer rule than the stored one,
     * returning whether a write happened.
     */
    public boolean updatePunchinPics(String discount, String jsonPics) {
        // The rule number of the stored pictures is kept beside them, since the pictures are JSON text.
        String pics = prefs.getString("shuidi_punchin_pics_rule", "0");
        // An identical rule string writes nothing and returns false.
        if (!discount.equals(pics)) {
            // Only the stored rule has "-" removed, so "-4" compares as 4, while discount is
            // parsed as given.
            String pics1 = pics.replace("-", "");
            // When the stored rule is the default "0" (or "-0"), any different discount is
            // accepted without being parsed.
            if (pics1.equals("0")) {
                // Both keys go through one editor, so the pictures and their rule are applied
                // together.
                prefs.edit().putString("shuidi_punchin_pics", jsonPics).putString("shuidi_punchin_pics_rule", discount).apply();
                return true;
            }
            // parseInt throws NumberFormatException for a non-numeric rule; nothing here catches
            // it.
            int discount_rule = Integer.parseInt(discount);
            int pics_rule = Integer.parseInt(pics1);
            // Example: stored "3" and discount "5" give 5 - 3 = 2 > 0, so both keys are written
            // and true is returned; discount "2" returns false and writes nothing.
            if (discount_rule - pics_rule > 0) {
                prefs.edit().putString("shuidi_punchin_pics",jsonPics).putString("shuidi_punchin_pics_rule", discount).apply();
                return true;
            }
            return false;
        }
        return false;
    }

    public String getNightModeStartHour() {
        // The hour and minute strings are kept apart from the int start and end keys below; no
        // setter updates the other form.
        return prefs.getString("shuidi_night_mode_start_hour", "21");
    }

    public String getNightModeStartMinute() {
        return prefs.getString("shuidi_night_mode_start_minute", "00");
    }

    public String getNightModeEndHour() {
        return prefs.getString("shuidi_night_mode_end_hour", "7");
    }

    public String getNightModeEndMinute() {
        return prefs.getString("shuidi_night_mode_end_minute", "00");
    }

    public void setNightModeStartHour(String hour) {
        prefs.edit().putString("shuidi_night_mode_start_hour", hour).apply();
    }

    public void setNightModeStartMinute(String minute) {
        prefs.edit().putString("shuidi_night_mode_start_minute", minute).apply();
    }

    public void setNightModeEndHour(String hour) {
        prefs.edit().putString("shuidi_night_mode_end_hour", hour).apply();
    }

    public void setNightModeEndMinute(String minute) {
        prefs.edit().putString("shuidi_night_mode_end_minute", minute).apply();
    }

    public int getNightModeStart() {
        // The int defaults 2100 and 700 line up with the string defaults of hour 21 minute 00 and
        // hour 7 minute 00.
        return prefs.getInt("shuidi_night_mode_start", 2100);
    }

    public int getNightModeEnd() {
        return prefs.getInt("shuidi_night_mode_end", 700);
    }

    public void setNightModeStart(int hourtime) {
        prefs.edit().putInt("shuidi_night_mode_start", hourtime).apply();
    }

    public void setNightModeEnd(int hourtime) {
        prefs.edit().putInt("shuidi_night_mode_end", hourtime).apply();
    }

    public int getLabSkinType() {
        return prefs.getInt("shuidi_lab_skin_type", 0);
    }

    public void setLabSkinType(int type) {
        prefs.edit().putInt("shuidi_lab_skin_type", type).apply();
    }

    public void setCicleTaskMode(int mode) {
        prefs.edit().putInt("shuidi_cicle_task_mode", mode).apply();
    }

    public int getCicleTaskMode() {
        // Returns mode 1 when no mode has been stored.
        return prefs.getInt("shuidi_cicle_task_mode", 1);
    }

    public String getCurrentSkinType() {
        // Stored as a file-style name: setCurrentSkinType(3) saves "3.skin", and the default
        // "0.skin" matches type 0.
        return prefs.getString("shuidi_current_skin_type", "0.skin");
    }

    public void setCurrentSkinType(int type) {
        prefs.edit().putString("shuidi_current_skin_type", type + ".skin").apply();
    }

    public boolean consumeTagsDeleted() {
        boolean deleted = prefs.getBoolean("shuidi_tags_has_been_delete", false);
        if (deleted) {
            prefs.edit().putBoolean("shuidi_tags_has_been_delete", false).apply();
        }

        return deleted;
    }

    public void markTagsDeleted() {
        prefs.edit().putBoolean("shuidi_tags_has_been_delete", true).apply();
    }

    public boolean consumeFromSearchChangeHome() {
        boolean fromSearch = prefs.getBoolean("shuidi_from_search_change_home", false);
        if (fromSearch) {
            prefs.edit().putBoolean("shuidi_from_search_change_home", false).apply();
        }
        return fromSearch;
    }

    public void markFromSearchChangeHome() {
        prefs.edit().putBoolean("shuidi_from_search_change_home", true).apply();
    }

    public boolean isSkinToUpdate() {
        // Starts true and stays true until clearSkinToUpdate writes false.
        return prefs.getBoolean("shuidi_skin_is_to_update1", true);
    }

    public void clearSkinToUpdate() {
        prefs.edit().putBoolean("shuidi_skin_is_to_update1", false).apply();
    }

    public boolean consumeLockFromWidgetShow() {
        boolean shown = prefs.getBoolean("shuidi_lock_from_widget_show", false);
        if (shown) {
            prefs.edit().putBoolean("shuidi_lock_from_widget_show", false).apply();
        }
        return shown;
    }

    public void markLockFromWidgetShow() {
        prefs.edit().putBoolean("shuidi_lock_from_widget_show", true).apply();
    }

    public boolean consumeSidebarTagChanged() {
        boolean changed = prefs.getBoolean("shuidi_sidebar_tag_changed", false);
        if (changed) {
            prefs.edit().putBoolean("shuidi_sidebar_tag_changed", false).apply();
        }
        return changed;
    }

    public void markSidebarTagChanged() {
        prefs.edit().putBoolean("shuidi_sidebar_tag_changed", true).apply();
    }
}
