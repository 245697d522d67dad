/*
 * Passes every argument unchanged to UmengSocialConfig.shareSingle.
 */
package com.social.share;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * The older name of {@link UmengSocialConfig#shareSingle}.
 */
public class ShareHelper {

    public static void share(Activity activity, SHARE_MEDIA platform, String url, String title, String content) {
        UmengSocialConfig.shareSingle(activity, platform, url, title, content);
    }
}
