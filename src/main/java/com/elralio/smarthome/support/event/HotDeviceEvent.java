package com.elralio.smarthome.support.event;

/**
 * The hot device configuration changed. action 0: saved.
 */
public class HotDeviceEvent {
    public int action;

    public HotDeviceEvent(int action) {
        this.action = action;
    }
}
