/*
 * Data holder for a trigger ability. Its getters replace a null category with an empty string and
 * a null parameter list with a new empty list, and store the replacement in the field.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class TriggerAbilityBean {
    public String identifier;
    public String uri;
    public String categoryType;
    public String dataType;
    /**
     * Writes the empty string back into the field, so later direct reads of categoryType also see
     * it instead of null.
     */
    public String getCategoryType() {
        if(categoryType == null){
            categoryType = "";
        }
        return categoryType;
    }
    public String name;
    public List<TriggerAbilityParamsBean> params;
    public List<TriggerAbilityParamsBean> getParams(){
        if(params == null){
            params = new ArrayList<>();
        }
        return params;
    }
}
