package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;

/**
 * Alarm record change. action 0: the first page of records was loaded (deviceRecordListBean);
 * action 1: one new record arrived (deviceRecordBean).
 */
public class RecordEvent {
    public int action;
    public DeviceRecordListBean deviceRecordListBean;
    public DeviceRecordBean deviceRecordBean;

    public RecordEvent(DeviceRecordListBean deviceRecordListBean) {
        this.action = 0;
        this.deviceRecordListBean = deviceRecordListBean;
    }

    public RecordEvent(DeviceRecordBean deviceRecordBean) {
        this.action = 1;
        this.deviceRecordBean = deviceRecordBean;
    }
}
