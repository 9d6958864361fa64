package com.umeng.socialize.bean;

/**
 * Stand-in for the share SDK's platform list (the share service is not available here), with the
 * package of the app each platform shares through.
 */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm");

    private final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
