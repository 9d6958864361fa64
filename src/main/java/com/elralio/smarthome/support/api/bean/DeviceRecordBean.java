package com.elralio.smarthome.support.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One alarm or event record of a device. timeStamp is in milliseconds. args is the record's
 * JSON arguments; WRecordApiCallback parses them into argsObj by alarm code (see RecordTypeMap).
 */
public class DeviceRecordBean {
    public String alarmId;
    public String alarmCode;
    public String alarmTitle;
    public String alarmMessage;
    public String thingId;
    public String thingName;
    // 设备产品码（字段名与云端一致）
    public String procuctCode;
    /**
     * For scene records: 0 scene, 1 timer, 2 trigger.
     */
    public int sceneType;
    public String args;
    public long timeStamp;

    @JSONField(serialize = false, deserialize = false)
    public Object argsObj;

    /**
     * View state of the record lists: the date header above the row and the row's bottom edge.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isShowDate;
    @JSONField(serialize = false, deserialize = false)
    public boolean isShowBottom;

    /**
     * The record's date, e.g. "2024-05-01".
     */
    @JSONField(serialize = false)
    public String getDate() {
        return format("yyyy-MM-dd");
    }

    /**
     * The record's time of day, e.g. "08:30:15".
     */
    @JSONField(serialize = false)
    public String getTime() {
        return format("HH:mm:ss");
    }

    /**
     * Date and time, e.g. "05-01 08:30".
     */
    @JSONField(serialize = false)
    public String getDateTime() {
        return format("MM-dd HH:mm");
    }

    private String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeStamp));
    }
}
