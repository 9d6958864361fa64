package com.elralio.smarthome.support.event;

import com.elralio.smarthome.support.api.bean.area.AreaBean;

/**
 * Area change. action 0: the whole area list changed (area is null); 1: an area was added;
 * 3: an area was deleted.
 */
public class AreaEvent {
    public int action;
    public AreaBean area;

    public AreaEvent(int action, AreaBean area) {
        this.action = action;
        this.area = area;
    }
}
