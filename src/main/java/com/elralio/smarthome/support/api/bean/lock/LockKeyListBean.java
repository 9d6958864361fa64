/*
 * Holds the keys of a lock as the cloud returns them.
 */
package com.elralio.smarthome.support.api.bean.lock;

import java.util.List;

public class LockKeyListBean {
    public List<LockKeyBean> keys;
}
