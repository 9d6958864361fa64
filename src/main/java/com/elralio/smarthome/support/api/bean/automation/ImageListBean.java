package com.elralio.smarthome.support.api.bean.automation;

import java.util.List;

/**
 * The picture URLs a scene can use.
 */
public class ImageListBean {
    public List<String> list;
}
