/*
 * Holds a device's battery level and its uid string.
 */
package com.elralio.smarthome.ui.device.eques.data;

public class EquesData {
    public int battery_level; // 电池等级
    public String uid;
}
