/*
 * Data holder for an automation scene whose cron string is turned into display texts for time and
 * week through CronExpresionHelper. Each getter parses only while its own field is still null, and
 * the result callback sets both fields at once, so a result delivered for one getter also serves
 * the other. Both derived fields are marked so fastjson leaves them out of JSON output.
 */
package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.annotation.JSONField;
import com.elralio.smarthome.ui.automation.timing.CronExpresionHelper;

public class AutomationBean {
    public String sceneId;
    public String name;
    public String description;
    public String cron;
    /**
     * isEnable treats any nonzero value, such as 1 or 2, as enabled and only 0 as disabled.
     */
    public int enable;
    public String icon;
    public int triggerTotal;
    public int actionTotal;
    public int sceneType;
    /**
     * Cache of the parsed week text; it stays null until a parse result arrives.
     */
    @JSONField(serialize = false)
    private String weekFromCron;
    @JSONField(serialize = false)
    private String timeFromCron;

    public boolean isEnable(){
        return enable != 0;
    }

    public String getWeekFromCron(){
        if(weekFromCron == null){
            CronExpresionHelper.parseCron(cron, new CronExpresionHelper.ParseStringCallback() {
                @Override
                public void onResult(String timeString, String weekString) {
                    timeFromCron = timeString;
                    weekFromCron = weekString;
                }

                // On a parse error both fields stay null, so each later call tries parsing again.
                @Override
                public void onError() {

                }
            });
        }
        // Null when no result has been delivered, for example after a parse error.
        return weekFromCron;
    }
    public String getTimeFromCron(){
        if(timeFromCron == null){
            CronExpresionHelper.parseCron(cron, new CronExpresionHelper.ParseStringCallback() {
                @Override
                public void onResult(String timeString, String weekString) {
                    timeFromCron = timeString;
                    weekFromCron = weekString;
                }

                @Override
                public void onError() {

                }
            });
        }

        return timeFromCron;
    }
}
