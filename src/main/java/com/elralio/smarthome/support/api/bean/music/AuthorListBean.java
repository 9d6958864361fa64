package com.elralio.smarthome.support.api.bean.music;

import java.util.List;

/**
 * One page of authors; pageNum is the page this answer holds.
 */
public class AuthorListBean {
    public int pageNum;
    public List<Author> authors;
}
