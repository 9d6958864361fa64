/*
 * Cloud response whose slideshows hold the home banner slides.
 */
package com.elralio.smarthome.support.api.bean;

import java.util.List;

public class BannerListBean {
    public List<BannerDataBean> slideshows;
}
