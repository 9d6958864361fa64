package com.elralio.smarthome.support.api.bean;

/**
 * The account's own info.
 */
public class UserBean {
    public String uId;
    public String phone;
    public String nick;
    public String avatar;
}
