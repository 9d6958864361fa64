package com.elralio.smarthome.support.api.bean.area;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.List;

/**
 * The cloud answers a flat list of areas; AreaApiUnit turns areas into the tree of top-level
 * areas and puts every area, by code, into areasMap.
 */
public class AreaListBean {
    public List<AreaBean> areas;

    @JSONField(serialize = false, deserialize = false)
    public HashMap<String, AreaBean> areasMap;
}
