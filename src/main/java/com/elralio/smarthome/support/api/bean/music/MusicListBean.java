package com.elralio.smarthome.support.api.bean.music;

import java.util.List;

/**
 * One page of songs; pageNum is the page this answer holds.
 */
public class MusicListBean {
    public int pageNum;
    public List<Music> musics;
}
