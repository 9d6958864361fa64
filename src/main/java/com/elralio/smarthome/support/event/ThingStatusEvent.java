package com.elralio.smarthome.support.event;

/**
 * A device went online or offline. status 0 means offline.
 */
public class ThingStatusEvent {
    public String thingId;
    public int status;
}
