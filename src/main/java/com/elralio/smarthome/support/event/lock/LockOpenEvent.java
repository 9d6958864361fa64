package com.elralio.smarthome.support.event.lock;

/**
 * The lock reported an open attempt: its state, and the key that was used.
 */
public class LockOpenEvent {
    public String thingId;
    public int state;
    public int keyID;
    public int keyType;
}
