package com.espressif.iot.esptouch;

/**
 * Stand-in for the ESPTouch SDK's result listener (Wi-Fi provisioning of a device; the SDK is not
 * available here). Called on the task's thread for each device that answers.
 */
public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
