/*
 * Stand-in for Banner 1.x's OnBannerListener, written for this app: told the position (index into
 * the images given to setImages) of the page that was tapped.
 */
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
