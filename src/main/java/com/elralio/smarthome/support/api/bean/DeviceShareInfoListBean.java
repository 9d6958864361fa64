/*
 * Holds the shared devices, each with its share users, as the cloud returns them.
 */
package com.elralio.smarthome.support.api.bean;

import java.util.List;

public class DeviceShareInfoListBean {
    public List<DeviceShareInfoBean> things;
}
