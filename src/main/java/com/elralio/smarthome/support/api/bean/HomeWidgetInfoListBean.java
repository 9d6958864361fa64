/*
 * Carries the home page widget list; getWidgets stores an empty list in place of null, so what
 * callers add to it is kept.
 */
package com.elralio.smarthome.support.api.bean;

import java.util.ArrayList;
import java.util.List;

public class HomeWidgetInfoListBean {
    public List<HomeWidgetInfoBean> widgets;

    /**
     * Null widgets become a stored empty list.
     */
    public List<HomeWidgetInfoBean> getWidgets() {
        if (widgets == null) {
            widgets = new ArrayList<>();
        }
        return widgets;
    }
}
