package com.elralio.smarthome.support.api.bean.automation;

/**
 * A time window condition, start and end as "HH:mm".
 */
public class ConditionBean {
    public String startTime;
    public String endTime;
}
