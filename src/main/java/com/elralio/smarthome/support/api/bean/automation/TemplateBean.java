/*
 * Data holder for an automation template summary; availability is derived from deviceFlag.
 */
package com.elralio.smarthome.support.api.bean.automation;

public class TemplateBean {
    public String id;
    public String name;
    public String icon;
    public String time;
    public int sceneType;
    public int deviceFlag;

    /**
     * Any nonzero deviceFlag counts as available; only 0 means unavailable.
     */
    public boolean isTemplateAvailable(){
        return deviceFlag != 0;
    }
}
