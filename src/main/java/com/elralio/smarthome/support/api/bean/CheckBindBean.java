package com.elralio.smarthome.support.api.bean;

import android.text.TextUtils;

/**
 * Whether a device is bound already: flag 1 means bound, to the account uid whose phone is given.
 */
public class CheckBindBean {
    public int flag;
    public String uid;
    public String phone;

    /**
     * The owner's phone with its middle digits hidden, e.g. "13812345678" gives "138****5678".
     * Numbers of fewer than 8 digits are returned unchanged; null gives "".
     */
    public String getAnonymousPhone() {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        if (phone.length() < 8) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
