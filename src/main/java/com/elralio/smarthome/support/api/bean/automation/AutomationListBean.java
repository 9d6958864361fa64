/*
 * Holds the automation list from the cloud; getScenes stores an empty list in place of null, so
 * callers can add to it.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class AutomationListBean {
    public List<AutomationBean> scenes;

    /**
     * Null scenes become a stored empty list.
     */
    public List<AutomationBean> getScenes() {
        if (scenes == null) {
            scenes = new ArrayList<>();
        }
        return scenes;
    }
}
