/*
 * Holds the list of scene templates as the cloud returns it.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.List;

public class TemplateListBean {
    public List<TemplateBean> scenes;
}
