package com.elralio.smarthome.support.event.automation;

/**
 * The time picked for a timer: its cron expression and whether it repeats.
 */
public class TimerCronSettingEvent {
    public String cron;
    public int repeatFlag;

    public TimerCronSettingEvent(String cron, int repeatFlag) {
        this.cron = cron;
        this.repeatFlag = repeatFlag;
    }
}
