package com.calvarex.eques.bean;

/**
 * Message "battery_status": battery of one doorbell (from = its uid).
 */
public class BatteryStatusBean {
    public String method;
    public String from;
    /** 电池电量(百分比) */
    public int level;
    /** 1 充电中 */
    public int status;
}
