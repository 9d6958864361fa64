package com.elralio.smarthome.ui.automation.view.trigger;

import com.elralio.smarthome.support.api.bean.automation.CompareBean;

/**
 * An editor for one property or event parameter of a trigger. TriggerLayoutHelper creates it by
 * category type, fills it with setData and later reads the chosen condition back.
 */
public interface ITriggerAbilityView {

    /**
     * The chosen condition, or null when nothing is chosen.
     */
    CompareBean getData();

    /**
     * @param identifier  the property's identifier
     * @param dataType    the property's data type as JSON text (its "specs" list the values)
     * @param compareBean the condition to preselect, or null
     */
    void setData(String identifier, String dataType, CompareBean compareBean);

    /**
     * The chosen value as text for the trigger's description.
     */
    String getDescription();
}
