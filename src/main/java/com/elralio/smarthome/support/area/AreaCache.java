/*
 * Holds areas in a static list and a static map by id, so every AreaCache instance shares one
 * store. The list and the map are filled separately, by addAll and putAll, and clear empties both.
 */
package com.elralio.smarthome.support.area;

import com.elralio.smarthome.support.api.bean.area.AreaBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AreaCache {
    private static ArrayList<AreaBean> areaList = new ArrayList<>();
    private static HashMap<String, AreaBean> areasMap = new HashMap<>();

    /**
     * Builds a new list of deepClone results in list order; changing that list leaves the cached
     * list unchanged, whereas get returns the cached object itself.
     */
    public ArrayList<AreaBean> getAreas() {
        ArrayList<AreaBean> areas = new ArrayList<>();
        for (AreaBean bean : areaList) {
            areas.add(bean.deepClone());
        }
        return areas;
    }

    public AreaBean get(String areaId) {
        return areasMap.get(areaId);
    }

    /**
     * Appends with no duplicate check, so adding the same areas twice stores them twice.
     */
    public void addAll(Collection<AreaBean> areas) {
        areaList.addAll(areas);
    }

    public void putAll(HashMap<String, AreaBean> areas) {
        areasMap.putAll(areas);
    }

    public void clear() {
        areaList.clear();
        areasMap.clear();
    }
}
