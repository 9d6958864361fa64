/*
 * Static helpers that start Glide loads of a URL into an ImageView, each pairing the load with a
 * fixed set of RequestOptions. Shared options are built once as constants and reused across calls,
 * while the blur and disc-image options are built per call. Avatar, lock-key and disc-image loads
 * crop to a circle and show a default image both while loading and on error. The avatar, lock-key,
 * icon and general image loads cross-fade the result in; the blur and disc-image loads do not.
 */
package com.elralio.smarthome.support.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.elralio.smarthome.R;

public class GlideUtil {

    /**
     * In Glide, transform replaces transformations set earlier, so after centerCrop the CircleCrop
     * is the one that applies.
     */
    private static final RequestOptions options_avatar = new RequestOptions()
            .centerCrop()
            .transform(new CircleCrop())
            .placeholder(R.mipmap.default_avatar)
            .error(R.mipmap.default_avatar);

    private static final RequestOptions options_lock_key_avatar = new RequestOptions()
            .centerCrop()
            .transform(new CircleCrop())
            .placeholder(R.mipmap.default_lock_key_avatar)
            .error(R.mipmap.default_lock_key_avatar);

    /**
     * AUTOMATIC lets Glide choose whether to cache source or transformed data on disk based on
     * where the image came from.
     */
    private static final RequestOptions options_icon = new RequestOptions()
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

    private static final RequestOptions options_normal = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);


    // 加载用户头像
    public static void loadAvatar(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url)
                .apply(options_avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    // 加载门锁钥匙头像
    public static void loadLockKeyAvatar(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url)
                .apply(options_lock_key_avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    // 加载图标
    public static void loadIcon(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url)
                .apply(options_icon)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    // 加载图片
    public static void loadImage(Context context, String url, ImageView imageView, RequestOptions options) {
        // A null options argument falls back to options_normal, which sets only the disk cache
        // strategy.
        if (options == null) {
            options = options_normal;
        }
        Glide.with(context).load(url)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    // 加载背景模糊图片
    public static void loadBlurImage(Context context, String url, ImageView imageView) {
        // Built per call because BlurTransformation holds the given context; as transform replaces
        // the earlier centerCrop, the view receives the shrunk, blurred bitmap.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .transform(new BlurTransformation(context))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    // 加载唱片/歌手图
    public static void loadMusicPlayerDiskImage(Context context, String url, ImageView imageView) {
        // Same circle-crop pattern as the avatar options, with the player's default disc image as
        // placeholder and error image.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .transform(new CircleCrop())
                .placeholder(R.mipmap.image_player_default_disk)
                .error(R.mipmap.image_player_default_disk)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(context).load(url).apply(requestOptions).into(imageView);
    }

}
