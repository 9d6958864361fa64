/*
 * Cloud device-list response. Reading the list through getThings always gives a non-null list, and
 * since that list is stored, later calls return the same one.
 */
package com.elralio.smarthome.support.api.bean;

import com.elralio.smarthome.support.device.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceListBean {
    public List<Device> things;

    /**
     * Null things become a stored empty list.
     */
    public List<Device> getThings() {
        if (things == null) {
            things = new ArrayList<>();
        }
        return things;
    }
}
