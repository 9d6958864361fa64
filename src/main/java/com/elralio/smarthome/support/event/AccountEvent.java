package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.api.bean.UserBean;

/**
 * Account change. action 1: the account info was (re)loaded and userBean holds it.
 */
public class AccountEvent {
    public int action;
    public UserBean userBean;

    public AccountEvent(int action, UserBean userBean) {
        this.action = action;
        this.userBean = userBean;
    }
}
