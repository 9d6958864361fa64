package com.elralio.smarthome.support.api.bean;

import java.util.List;

/**
 * One page of records; pageNum is the page this answer holds.
 */
public class DeviceRecordListBean {
    public int pageNum;
    public List<DeviceRecordBean> records;
}
