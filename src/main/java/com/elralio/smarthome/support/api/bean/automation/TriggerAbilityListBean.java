package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties and events of one device that can trigger an automation.
 */
public class TriggerAbilityListBean {
    public List<TriggerAbilityBean> abilities;

    /**
     * Null abilities become a stored empty list.
     */
    public List<TriggerAbilityBean> getAbilities() {
        if (abilities == null) {
            abilities = new ArrayList<>();
        }
        return abilities;
    }
}
