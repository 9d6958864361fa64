package com.elralio.smarthome.support.event.lock;

/**
 * The lock's back latch changed. status 1: latched out; 0: withdrawn.
 */
public class BackLockEvent {
    public String thingId;
    public int status;
}
