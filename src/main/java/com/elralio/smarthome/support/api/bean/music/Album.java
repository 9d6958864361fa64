/*
 * One album of the music player, with its name, image and musicNum.
 */
package com.elralio.smarthome.support.api.bean.music;

public class Album {
    public String albumName;
    public String albumImage;
    public int musicNum;
}
