package com.elralio.smarthome.support.api.bean.automation;

/**
 * One parameter of an action ability. dataType is JSON text whose "specs" list the values.
 */
public class ActionAbilityParamsBean {
    public String identifier;
    public String name;
    public String categoryType;
    public String dataType;

    /**
     * Null is replaced by a stored empty string, so callers need no null check.
     */
    public String getCategoryType() {
        if (categoryType == null) {
            categoryType = "";
        }
        return categoryType;
    }
}
