package com.elralio.smarthome.support.api.bean.area;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One area (room or floor) of the area tree. Levels run from 1 (top) to 3; parentCode names the
 * area one level up. child is filled by AreaApiUnit when it builds the tree.
 */
public class AreaBean implements Serializable {
    public String code;
    public String name;
    public int level;
    public String parentCode;
    public List<AreaBean> child;

    /**
     * View state of the area lists: the indent level shown and whether the children are expanded.
     */
    @JSONField(serialize = false, deserialize = false)
    public int showLevel;
    @JSONField(serialize = false, deserialize = false)
    public boolean isExpanded;

    /**
     * A copy of this area and, recursively, of its children, so the copy can be changed without
     * touching the cached tree.
     */
    public AreaBean deepClone() {
        AreaBean bean = new AreaBean();
        bean.code = code;
        bean.name = name;
        bean.level = level;
        bean.parentCode = parentCode;
        bean.showLevel = showLevel;
        bean.isExpanded = isExpanded;
        if (child != null) {
            bean.child = new ArrayList<>();
            for (AreaBean c : child) {
                bean.child.add(c.deepClone());
            }
        }
        return bean;
    }
}
