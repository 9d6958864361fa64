package com.elralio.smarthome.support.api.bean.music;

import java.util.List;

/**
 * One page of albums; pageNum is the page this answer holds.
 */
public class AlbumListBean {
    public int pageNum;
    public List<Album> albums;
}
