/*
 * Data holder for a template's details, grouping device lists for triggers, conditions and
 * actions. Each group getter, and each nested getItems, creates an empty holder or list on first
 * access and stores it in the field. Callers can therefore chain getTriggers().getItems() without
 * null checks. The public fields can still be read directly and may then be null.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class TemplateDetailBean {
    public String name;
    public String img;
    public int sceneType;
    public TemplateTriggers triggers;
    public TemplateConditions conditions;
    public TemplateActions actions;

    /**
     * After this call the field is never null, even when the loaded data had no triggers, because
     * the new holder is stored back.
     */
    public TemplateTriggers getTriggers(){
        if(triggers == null){
            triggers = new TemplateTriggers();
        }
        return triggers;
    }
    public TemplateConditions getConditions(){
        if(conditions == null){
            conditions = new TemplateConditions();
        }
        return conditions;
    }
    public TemplateActions getActions(){
        if(actions == null){
            actions = new TemplateActions();
        }
        return actions;
    }

    /**
     * One device slot in a template, given by its type and icon.
     */
    public static class TemplateDevice{
        public String deviceType;
        public String icon;
    }
    /**
     * The three group classes share this shape. getItems returns the same stored list on each
     * call, so entries added through it persist in the bean.
     */
    public static class TemplateTriggers{
        public List<TemplateDevice> items;
        public List<TemplateDevice> getItems(){
            if(items == null){
                items = new ArrayList<>();
            }
            return items;
        }
    }
    public static class TemplateConditions{
        public List<TemplateDevice> items;
        public List<TemplateDevice> getItems(){
            if(items == null){
                items = new ArrayList<>();
            }
            return items;
        }
    }
    public static class TemplateActions{
        public List<TemplateDevice> items;
        public List<TemplateDevice> getItems(){
            if(items == null){
                items = new ArrayList<>();
            }
            return items;
        }
    }
}
