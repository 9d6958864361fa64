/*
 * Glide bitmap transformation that shrinks the source by a scale factor and then blurs the smaller
 * copy with the RenderScript intrinsic blur, returning that small blurred bitmap. Radius and scale
 * default to 25 and 0.3 unless the three-argument constructor sets them. The stored context is
 * used to create a new RenderScript instance on each blur.
 */
package com.elralio.smarthome.support.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {
    /**
     * Blur radius in pixels of the shrunk bitmap; ScriptIntrinsicBlur accepts values above 0 up to
     * 25, so the default is the largest it allows.
     */
    private float radius = 25f;
    /**
     * Factor applied to both sides before blurring, e.g. a 1000x600 source becomes 300x180, which
     * cuts blur work and makes the same radius cover more of the picture.
     */
    private float scale = 0.3f;
    private Context context;

    public BlurTransformation(Context context) {
        super();
        this.context = context;
    }

    public BlurTransformation(Context context, float radius, float scale) {
        super();
        this.context = context;
        this.radius = radius;
        this.scale = scale;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int height = toTransform.getHeight();
        int width = toTransform.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The matrix scales the full source rectangle; filter false means no bilinear filtering
        // while shrinking.
        Bitmap shrinkBitmap = Bitmap.createBitmap(toTransform, 0, 0, width, height, matrix, false);
        Bitmap blur = blur(shrinkBitmap, radius);
        return blur;
    }

    private Bitmap blur(Bitmap bmp, float radius) {
        Bitmap out = Bitmap.createBitmap(bmp);
        RenderScript rs = RenderScript.create(context);
        // U8_4 matches pixels with four 8-bit channels, as in ARGB_8888 bitmaps.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, bmp);
        Allocation tmpOut = Allocation.createFromBitmap(rs, out);
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // forEach writes the blurred pixels into the output allocation, and copyTo moves them back
        // into out before the RenderScript context is destroyed.
        tmpOut.copyTo(out);
        rs.destroy();
        return out;
    }

}
