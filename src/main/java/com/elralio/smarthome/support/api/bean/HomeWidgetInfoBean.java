package com.elralio.smarthome.support.api.bean;

/**
 * One widget of the home page: its code (see HomeWidgetInfoMap) and its place, smallest first.
 */
public class HomeWidgetInfoBean {
    public String code;
    public int sortNum;
}
