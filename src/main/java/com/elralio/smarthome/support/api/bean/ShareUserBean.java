package com.elralio.smarthome.support.api.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A user a device is shared with (or the one who shares it).
 */
public class ShareUserBean implements Serializable {
    public String uId;
    public String phone;
    public String nick;
    public String avatar;

    public ShareUserBean() {
    }

    /**
     * Copies id, phone, nickname and avatar; a null user gives an empty bean.
     */
    public ShareUserBean(UserBean userBean) {
        if (userBean != null) {
            uId = userBean.uId;
            phone = userBean.phone;
            nick = userBean.nick;
            avatar = userBean.avatar;
        }
    }

    /**
     * The nickname, or the phone number when no nickname is set.
     */
    public String getNickname() {
        if (TextUtils.isEmpty(nick)) {
            return phone;
        }
        return nick;
    }
}
