package com.elralio.smarthome.support.api.bean;

/**
 * One slide of the home banner: its picture, and the page (url) opened on a tap.
 */
public class BannerDataBean {
    public String name;
    public String imageUrl;
    public String url;
}
