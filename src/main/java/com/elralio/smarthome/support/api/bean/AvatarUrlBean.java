package com.elralio.smarthome.support.api.bean;

/**
 * The URL of an uploaded avatar picture.
 */
public class AvatarUrlBean {
    public String avatarUrl;
}
