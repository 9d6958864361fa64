package com.calvarex.eques.bean;

/**
 * Message "deviceinfo_result": details of one doorbell, from = its uid.
 */
public class EquesInfoBean {
    public String method;
    public String from;
    public String name;
    /** 电池电量(百分比) */
    public int battery_level;
    public String sw_version;
}
