package com.elralio.smarthome.support.event.lock;

/**
 * Result of checking the lock's admin password; token allows the key management that follows.
 */
public class PasswordCheckEvent {
    public String thingId;
    public int state;
    public String token;
}
