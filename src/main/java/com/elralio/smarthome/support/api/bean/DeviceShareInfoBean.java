package com.elralio.smarthome.support.api.bean;

import com.elralio.smarthome.support.device.Device;

import java.util.List;

/**
 * A device with the users it is shared with. For a device shared to this account, users holds
 * the one who shared it.
 */
public class DeviceShareInfoBean extends Device {
    public List<ShareUserBean> users;
}
