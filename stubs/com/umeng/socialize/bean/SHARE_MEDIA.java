// Stand-in for Umeng social share (com.umeng.socialize, not served): the platforms the app shares to
// or signs in with, each with the package of the app that serves it.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm", "WeChat"),
    WEIXIN_CIRCLE("com.tencent.mm", "WeChat"),
    QQ("com.tencent.mobileqq", "QQ"),
    SINA("com.sina.weibo", "Weibo");

    private final String packageName;
    private final String appName;

    SHARE_MEDIA(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }
}
