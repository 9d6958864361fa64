package com.elralio.smarthome.support.api.bean.music;

/**
 * The player's state. playStatus: 1 playing, 0 or 2 not playing. playMode 1 to 4.
 * playProgress in milliseconds. soundEffects is the style id.
 */
public class PlayerInfoBean {
    public Music music;
    public int playStatus;
    public int playMode;
    public int playProgress;
    public int soundEffects;
}
