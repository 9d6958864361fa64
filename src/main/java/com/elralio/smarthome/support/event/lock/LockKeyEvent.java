package com.elralio.smarthome.support.event.lock;

import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;

/**
 * Lock key list change. action 1: a key was added; 2: a key was changed; 3: a key was deleted.
 */
public class LockKeyEvent {
    public int action;
    public LockKeyBean lockKeyBean;

    public LockKeyEvent(int action, LockKeyBean lockKeyBean) {
        this.action = action;
        this.lockKeyBean = lockKeyBean;
    }
}
