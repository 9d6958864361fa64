/*
 * Stand-in for Banner 1.x's ImageLoader, written for this app: the app's code that puts one image
 * (the element given to Banner.setImages) into the ImageView of its page.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
