package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.device.Device;

/**
 * Device cache change. action 0: several devices or the whole list changed (device is null);
 * 1: one device changed; 3: one device was removed.
 */
public class DeviceEvent {
    public int action;
    public Device device;

    public DeviceEvent(int action, Device device) {
        this.action = action;
        this.device = device;
    }
}
