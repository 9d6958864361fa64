/*
 * Data holder for one comparison, made up of a property name, a comparison type and a value, all
 * strings.
 */
package com.elralio.smarthome.support.api.bean.automation;

public class CompareBean {
    public String propertyName;
    public String compareType;
    public String compareValue;
}
