/*
 * One author of the music player, with its name, image and musicNum.
 */
package com.elralio.smarthome.support.api.bean.music;

public class Author {
    public String authorName;
    public String authorImage;
    public int musicNum;
}
