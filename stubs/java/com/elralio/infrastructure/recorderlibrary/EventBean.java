package com.elralio.infrastructure.recorderlibrary;

/**
 * Stand-in for the recorder library's event (the library is not available here): one app event
 * as AppApiUnit.uploadAppEvent sends it (fastjson serialises the getters).
 */
public class EventBean {
    private String name;
    private long time;

    public EventBean() {
    }

    public EventBean(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
