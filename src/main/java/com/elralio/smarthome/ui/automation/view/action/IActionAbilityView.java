package com.elralio.smarthome.ui.automation.view.action;

import java.util.HashMap;

/**
 * An editor for one parameter of a device action. ActionLayoutHelper creates it by category type,
 * fills it with setData and later reads the chosen value back.
 */
public interface IActionAbilityView {

    /**
     * The chosen value as identifier -> value, merged into the action's args.
     */
    HashMap<String, Object> getData();

    /**
     * @param identifier the parameter's identifier
     * @param dataType   the parameter's data type as JSON text (its "specs" list the values)
     * @param args       the value to preselect, or null
     */
    void setData(String identifier, String dataType, String args);

    /**
     * The chosen value as text for the action's description.
     */
    String getDescription();
}
