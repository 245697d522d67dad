/*
 * Gathers the server addresses and small helpers their callers share. Every address is built by
 * concatenation from one base URL when the class loads, so the system property takes effect only
 * if set before first use. The helpers cover the common request fields, the success test for a
 * reply, the preset reminder times, the calendar pager's month numbering, the punch-in day format
 * and the drop reward. The calendar helpers use the default locale and time zone. monthIndex and
 * epochCalendar both treat January 1970 as month 0.
 */
package com.nortator.shuidilist;

import android.text.TextUtils;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.nortator.shuidilist.database.UserSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Addresses of the app server and the small helpers its callers share. Every address hangs off one
 * base URL, the system property "shuidi.api.base" (read here only); runs and tests point it at a
 * server on this machine.
 */
public class ApiConfig {

    public static final String baseUrl = System.getProperty("shuidi.api.base", "https://api.example");

    public static final String wechatAuthUrl = baseUrl + "/user/wechat_auth";
    public static final String huaweiAuthUrl = baseUrl + "/user/huawei_auth";
    public static final String emailAuthUrl = baseUrl + "/user/email_auth";
    public static final String signupUrl = baseUrl + "/user/signup";
    public static final String logoutUrl = baseUrl + "/user/logout";
    public static final String userInfoUrl = baseUrl + "/user/info";
    public static final String statsUrl = baseUrl + "/user/stats";
    public static final String dropsUrl = baseUrl + "/user/drops";
    public static final String rewardsUrl = baseUrl + "/user/rewards";
    /** Web page of the lab features; each link opens one feature's page. */
    public static final String featuresUrl = baseUrl + "/lab/features";
    /** Web page of one feature, formatted with its fid. */
    public static final String featureViewUrl = baseUrl + "/lab/feature/%d";
    public static final String switchFeatureUrl = baseUrl + "/lab/switch";
    public static final String purchaseUrl = baseUrl + "/lab/purchase";
    /** Invitation page; the member's invite code is appended. */
    public static final String inviteUrl = baseUrl + "/invite/";

    /**
     * Form fields every request carries: the signed-in member's token. The owner's going away
     * cancels the request; null leaves it unowned.
     */
    public static RequestParams createParams(HttpCycleContext owner) {
        RequestParams params = new RequestParams(owner);
        String token = UserSession.getInstance().getAccessToken();
        // With no token the parameters are sent without a token field.
        if (!TextUtils.isEmpty(token)) {
            params.addFormDataPart("token", token);
        }
        return params;
    }

    /** The server answers {"code": 0, "data": ...} on success, another code and a message otherwise. */
    public static boolean isSuccess(JSONObject json) {
        // Comparing through Integer.valueOf(0).equals avoids unboxing, so a reply without a code,
        // for which getInteger returns null, counts as a failure instead of throwing.
        return json != null && Integer.valueOf(0).equals(json.getInteger("code"));
    }

    /** The "today" preset: the next whole hour of today, at most 23:00. */
    public static Calendar getNextHourToday() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // At 14:35 this gives 15:00; at 23:10 the hour stays capped at 23, which gives 23:00 of
        // the same day, not the next day.
        int hour = Math.min(calendar.get(Calendar.HOUR_OF_DAY) + 1, 23);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The "tomorrow" preset in milliseconds: tomorrow at 08:00. */
    public static long getTomorrowMorning() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Adding a day rolls over month and year, so the last day of a month gives the first of
        // the next.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Month 0 of the calendar pager: January 1970, local time. */
    public static Calendar epochCalendar() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // clear resets every field, including the time of day, so the result is midnight on the
        // first, not the current time on that day.
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1);
        return calendar;
    }

    public static int monthIndex(Calendar calendar) {
        return monthIndex(calendar.get(Calendar.YEAR) - 1970, calendar.get(Calendar.MONTH));
    }

    /** yearIndex 0 is 1970, month 0 is January. */
    public static int monthIndex(int yearIndex, int month) {
        // yearIndex 1 and month 2 give 1 * 12 + 2 = 14, the pager position for that month; a year
        // before 1970 gives a negative index.
        return yearIndex * 12 + month;
    }

    /** Today as yyyy-MM-dd, the form the punch-in day is kept in. */
    public static String todayDate() {
        // A formatter is built on every call, so no SimpleDateFormat instance is shared between
        // callers.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /** Drops a punch-in earns on the given day of a streak: 10 a day, up to 7 days. */
    public static int pointsForDuration(int days) {
        // Days below 1 count as 1 and above 7 as 7: day 0 earns 10, day 3 earns 30 and day 12
        // earns 70.
        return Math.min(Math.max(days, 1), 7) * 10;
    }

    public static String punchinImageUrl(String name) {
        // The name is appended as given, with no encoding.
        return baseUrl + "/droplist/tmp/" + name;
    }
}
