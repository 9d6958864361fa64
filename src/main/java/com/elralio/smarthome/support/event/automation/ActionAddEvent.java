package com.elralio.smarthome.support.event.automation;

import com.elralio.smarthome.support.api.bean.automation.ActionBean;

import java.util.List;

/**
 * Actions picked on the add-action page, to be appended to the automation being edited.
 */
public class ActionAddEvent {
    public List<ActionBean> list;

    public ActionAddEvent(List<ActionBean> list) {
        this.list = list;
    }
}
