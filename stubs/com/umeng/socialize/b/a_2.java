// Stand-in for Umeng social share (com.umeng.socialize, not served): the obfuscated name of the
// platform list, the same platforms as SHARE_MEDIA.
package com.umeng.socialize.b;

import com.umeng.socialize.bean.SHARE_MEDIA;

public final class a_2 {
    public static final SHARE_MEDIA WEIXIN = SHARE_MEDIA.WEIXIN;
    public static final SHARE_MEDIA WEIXIN_CIRCLE = SHARE_MEDIA.WEIXIN_CIRCLE;

    private a_2() {
    }
}
