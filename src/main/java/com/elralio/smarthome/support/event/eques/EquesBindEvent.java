package com.elralio.smarthome.support.event.eques;

/**
 * Progress of binding a doorbell. action 0: already bound elsewhere (reqId to acknowledge);
 * 1: the device asks to be bound (deviceId); 2: binding failed; 3: binding succeeded.
 */
public class EquesBindEvent {
    public int action;
    public String deviceId;
    public String reqId;

    public EquesBindEvent(int action) {
        this.action = action;
    }

    public EquesBindEvent(int action, String deviceId, String reqId) {
        this.action = action;
        this.deviceId = deviceId;
        this.reqId = reqId;
    }
}
