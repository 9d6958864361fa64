/*
 * An image view whose clip and border outlines are circles inscribed in the view, built through
 * the two path hooks of its base class.
 */
package com.elralio.smarthome.ui.device.music.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.elralio.smarthome.support.view.HoverImageView;

public class CircleImageView extends HoverImageView {
    private Paint paint;
    private Matrix matrix;
    private float lineWidth;
    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleImageView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void buildBoundPath(Path path) {
        path.reset();
        int w = getWidth();
        int h = getHeight();
        // Centre is the view's middle and radius half the shorter side, so a 200 by 100 view gets
        // radius 50 at (100, 50).
        path.addCircle(w * 0.5f, h * 0.5f, Math.min(w, h) * 0.5f, Path.Direction.CW);
    }

    @Override
    public void buildBorderPath(Path path) {
        path.reset();
        float borderW = 0.5f * getBorderWidth();
        int w = getWidth();
        int h = getHeight();
        // Shrunk by half the border width: with border 4 the radius is 48, so a 4-wide stroke
        // centred on it ends at the clip edge.
        path.addCircle(w * 0.5f, h * 0.5f, Math.min(w, h) * 0.5f - borderW, Path.Direction.CW);
    }

    private void init(Context context) {

    }

}
