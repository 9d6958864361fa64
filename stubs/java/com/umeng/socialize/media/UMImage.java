package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the share SDK's image (the share service is not available here): a drawable
 * resource used as a thumbnail.
 */
public class UMImage {
    private final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
