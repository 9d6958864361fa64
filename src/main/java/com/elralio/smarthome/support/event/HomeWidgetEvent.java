package com.elralio.smarthome.support.event;

/**
 * The home widget configuration changed. action 0: saved.
 */
public class HomeWidgetEvent {
    public int action;

    public HomeWidgetEvent(int action) {
        this.action = action;
    }
}
