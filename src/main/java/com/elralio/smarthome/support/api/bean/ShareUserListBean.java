/*
 * Holds a list of share users as the cloud returns it.
 */
package com.elralio.smarthome.support.api.bean;

import java.util.List;

public class ShareUserListBean {
    public List<ShareUserBean> users;
}
