package com.elralio.smarthome.support.event.lock;

import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;

/**
 * The lock reports a key was added: state and reason of the operation, and the key.
 */
public class KeyAddedEvent {
    public String thingId;
    public int state;
    public String reason;
    public LockKeyBean lockKeyBean;
}
