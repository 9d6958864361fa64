package com.elralio.smarthome.support.event.automation;

/**
 * The picture chosen for a scene.
 */
public class SceneImageSettingEvent {
    public String url;

    public SceneImageSettingEvent(String url) {
        this.url = url;
    }
}
