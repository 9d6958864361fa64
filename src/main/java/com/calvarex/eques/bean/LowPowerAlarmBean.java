package com.calvarex.eques.bean;

/**
 * Message "battery_low": a doorbell (from) reports a low battery.
 */
public class LowPowerAlarmBean {
    public String method;
    public String from;
    public int level;
}
