package com.elralio.smarthome.support.api.bean.music;

/**
 * One song of the music player. musicTime is the length in milliseconds.
 */
public class Music {
    public String musicId;
    public String musicName;
    public String albumName;
    public String authorName;
    public String musicImage;
    public int musicTime;
    public boolean favorite;
}
