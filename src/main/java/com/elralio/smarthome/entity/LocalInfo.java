package com.elralio.smarthome.entity;

/**
 * 本机和App的信息，MainApplication启动时生成，注册终端和连接MQTT时使用
 */
public class LocalInfo {
    /**
     * 本次安装的唯一ID（注册终端的deviceId，MQTT的clientId前缀和notice主题）
     */
    public String appID;
    /**
     * 系统语言，如 "zh"
     */
    public String appLang;
    /**
     * versionName
     */
    public String appVersion;
    /**
     * versionCode，与服务器上的版本号比较以提示升级
     */
    public int appVersionCode;
    /**
     * 设备标识（Android ID）
     */
    public String deviceId;
    /**
     * 系统类型
     */
    public String os;
    /**
     * 系统版本，如 "14"
     */
    public String osVersion;
    /**
     * 渠道
     */
    public String market;
}
