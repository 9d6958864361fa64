package com.elralio.smarthome.support.api.bean;

/**
 * The newest app version the cloud offers and where to download it.
 */
public class AppVersionBean {
    public int versionCode;
    public String versionName;
    public String url;
}
