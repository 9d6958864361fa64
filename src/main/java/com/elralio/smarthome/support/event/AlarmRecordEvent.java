package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;

/**
 * Posted after the short alarm record list was fetched.
 */
public class AlarmRecordEvent {
    public DeviceRecordListBean deviceRecordListBean;

    public AlarmRecordEvent(DeviceRecordListBean deviceRecordListBean) {
        this.deviceRecordListBean = deviceRecordListBean;
    }
}
