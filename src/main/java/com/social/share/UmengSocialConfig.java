/*
 * Shares to a single platform through the Umeng ShareAction.
 */
package com.social.share;

import android.app.Activity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Shares a link, with its title and description, to one platform.
 */
public class UmengSocialConfig {

    public static void shareSingle(Activity activity, SHARE_MEDIA platform, String url, String title, String content) {
        // The link goes as plain text after the title and the content, one per line; a null title
        // appears as "null".
        new ShareAction(activity).setPlatform(platform)
                .withText(title + "\n" + content + "\n" + url)
                .share();
    }
}
