package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole automation (scene, timer or trigger) as fetched from and sent to the cloud. The getters
 * never return null: a missing part is replaced by an empty one, which is stored. They are left
 * out of serialization, so a part set to null (as AddTriggerFragment does with empty conditions)
 * is not sent.
 */
public class AutomationDetailBean {
    public String sceneId;
    public String name;
    public String icon;
    /**
     * 0 scene, 1 timer, 2 trigger.
     */
    public int sceneType;
    public Triggers triggers;
    public Conditions conditions;
    public List<ActionBean> actions;

    @JSONField(serialize = false)
    public Triggers getTriggers() {
        if (triggers == null) {
            triggers = new Triggers();
        }
        return triggers;
    }

    @JSONField(serialize = false)
    public Conditions getConditions() {
        if (conditions == null) {
            conditions = new Conditions();
        }
        return conditions;
    }

    @JSONField(serialize = false)
    public List<ActionBean> getActions() {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }

    public static class Triggers {
        public List<TriggerBean> items;

        @JSONField(serialize = false)
        public List<TriggerBean> getItems() {
            if (items == null) {
                items = new ArrayList<>();
            }
            return items;
        }
    }

    public static class Conditions {
        public List<ConditionBean> items;

        @JSONField(serialize = false)
        public List<ConditionBean> getItems() {
            if (items == null) {
                items = new ArrayList<>();
            }
            return items;
        }
    }
}
