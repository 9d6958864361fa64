package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.api.bean.ShareUserBean;

/**
 * Share change for one user. action 0: devices were shared with userBean; 1: sharing stopped.
 */
public class ShareUserEvent {
    public int action;
    public ShareUserBean userBean;

    public ShareUserEvent(int action, ShareUserBean userBean) {
        this.action = action;
        this.userBean = userBean;
    }
}
