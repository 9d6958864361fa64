package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

/**
 * The services of one device that an automation can call.
 */
public class ActionAbilityListBean {
    public List<ActionAbilityBean> abilities;

    /**
     * Null abilities become a stored empty list.
     */
    public List<ActionAbilityBean> getAbilities() {
        if (abilities == null) {
            abilities = new ArrayList<>();
        }
        return abilities;
    }
}
