/*
 * Helpers shared by the lab tests. Each instance signs up a new account over HTTP, grants features
 * on AppServer and saves the member into UserSession. The static helpers post forms, pump the main
 * looper until a condition holds, and read the latest toast or a shown fragment. post returns only
 * the data object of each reply, and the constructor, refresh and credit all rely on that.
 */
package com.nortator.shuidilist;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.server.AppServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A member signed up on the app-server stand-in, owning the given lab features, signed in on the device. */
class LabMember {
    /**
     * Static for the whole run, so every new member gets a different email even when tests share a
     * server.
     */
    private static int count;
    final String email = "lab" + (++count) + "@mail.example";
    final String token;

    LabMember(int... fids) throws Exception {
        token = post(ApiConfig.signupUrl, "email", email, "pass", "secret1").getString("access_token");
        // Features are granted before refresh, so the saved session already includes them.
        for (int fid : fids) AppServer.start().grantFeature(email, fid);
        refresh();
    }

    /** Takes the member as the server now has it. */
    void refresh() throws Exception {
        UserSession.getInstance().saveMember(post(ApiConfig.userInfoUrl, "token", token), RuntimeEnvironment.getApplication());
    }

    /** A test's own credit of drops (a coin is 1024 drops). */
    void credit(int drops) throws Exception {
        // The key is built from the amount, for example test30720 for a credit of 30 coins.
        post(ApiConfig.dropsUrl, "token", token, "key", "test" + drops, "type", "test", "drops", String.valueOf(drops));
    }

    static JSONObject post(String url, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // The form is read as name, value pairs; an odd count throws on the last name.
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request request = new Request.Builder().url(url).post(body.build()).build();
        // The call blocks on the test thread, and only the data object of the JSON reply is
        // returned.
        return JSON.parseObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("data");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The main looper is idled before every check, so posted work and replies run between
        // polls; after 5000 ms of wall time the test fails.
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.call(); shadowOf(Looper.getMainLooper()).idle()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    static String toast() {
        // Returns null when no toast has been shown; otherwise it expects the toast's view to be a
        // TextView.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Idles first so pending fragment transactions commit before the manager is searched; the
        // first fragment of the type is returned, or null if there is none.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }
}
