package com.elralio.smarthome.support.event.automation;

import com.elralio.smarthome.support.api.bean.automation.AutomationBean;

/**
 * Automation change. action 2: the list changed (bean is null); 3: bean was changed.
 */
public class AutomationEvent {
    public int action;
    public AutomationBean bean;

    public AutomationEvent(int action, AutomationBean bean) {
        this.action = action;
        this.bean = bean;
    }
}
