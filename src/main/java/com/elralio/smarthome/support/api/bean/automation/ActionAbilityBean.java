package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

/**
 * One service of a device that an automation can call, with the parameters it takes.
 */
public class ActionAbilityBean {
    public String identifier;
    public String uri;
    public String name;
    public List<ActionAbilityParamsBean> params;

    /**
     * Null params become a stored empty list.
     */
    public List<ActionAbilityParamsBean> getParams() {
        if (params == null) {
            params = new ArrayList<>();
        }
        return params;
    }
}
