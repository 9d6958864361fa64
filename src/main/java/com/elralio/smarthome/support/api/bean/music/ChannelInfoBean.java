package com.elralio.smarthome.support.api.bean.music;

/**
 * One sound channel (speaker) of the player and its volume.
 */
public class ChannelInfoBean {
    public int volume;
}
