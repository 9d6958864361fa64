package com.espressif.iot.esptouch;

import java.net.InetAddress;

/**
 * Stand-in for the ESPTouch SDK's result (the SDK is not available here): whether a device
 * answered, its BSSID (12 hex digits) and address, or whether the task was cancelled.
 */
public interface IEsptouchResult {
    boolean isSuc();

    String getBssid();

    boolean isCancelled();

    InetAddress getInetAddress();
}
