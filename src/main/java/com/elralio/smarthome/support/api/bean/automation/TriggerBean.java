/*
 * Data holder for one automation trigger. Its uri names the kind of trigger, and it sits alongside
 * device identity, comparison, localized display text and cron timing fields.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class TriggerBean {
    /**
     * Values that uri can be compared against, for property, event and timer triggers.
     */
    public static final String Property = "trigger/thing/property";
    public static final String Event = "trigger/thing/event";
    public static final String Timer = "trigger/timer";
    public String uri;
    public String thingId;
    public String compareValue;
    public int repeatFlag;
    public String productKey;
    public String deviceName;
    public String compareType;
    public String identifier;
    public String iotId;
    public String propertyName;
    public String localizedCompareValueName;
    public String deviceNickName;
    public String localizedProductName;
    public String localizedPropertyName;
    public String cron;
    /**
     * Defaults set on every new instance; they change only when assigned explicitly.
     */
    public String cronType = "linux";
    public String timezoneID = "Asia/Shanghai";
    public String des;
    public List<CompareBean> compares;

    /**
     * On the first call with compares null, an empty list is created and stored, so callers can
     * add entries directly.
     */
    public List<CompareBean> getCompares(){
        if(compares == null){
            compares = new ArrayList<>();
        }
        return compares;
    }
}
