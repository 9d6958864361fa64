package com.elralio.smarthome.support.event.automation;

import com.elralio.smarthome.support.api.bean.automation.TriggerBean;

import java.util.List;

/**
 * Triggers picked on the add-trigger page, to be appended to the automation being edited.
 */
public class TriggerAddEvent {
    public List<TriggerBean> list;

    public TriggerAddEvent(List<TriggerBean> list) {
        this.list = list;
    }
}
