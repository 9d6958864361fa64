/*
 * Draws a dashed ring with two filled dots on opposite sides that circle it once every duration
 * milliseconds. While the animation is running, a Choreographer frame callback invalidates the
 * view on each frame and re-posts itself. onDraw derives the dot angle from the time elapsed since
 * startTime. startAnimation and stopAnimation toggle mIsRunning and reset startTime, so each run
 * begins with the dots at 0 and 180 degrees. setColor changes the color used for both the ring and
 * the dots.
 */
package com.elralio.smarthome.ui.device.safety;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.support.util.DisplayUtil;

public class SafetyMonitorView  extends View implements Choreographer.FrameCallback {
    private Choreographer choreographer;
    private Paint paint;
    /**
     * Starting ARGB color, used for both the ring and the dots until setColor replaces it.
     */
    private int circleColor = 0xFF52D279;
    private int viewWidth;
    private int viewHeight;
    /**
     * Ring radius, recomputed on each draw from the current size.
     */
    private int circle_r;
    private DashPathEffect dashPathEffect;
    private int dot_r;
    private int line_width;
    private long startTime;
    /**
     * Milliseconds per full turn of the dots.
     */
    private int duration = 2000;

    public SafetyMonitorView(Context context) {
        super(context);
        initView(context);
    }

    public SafetyMonitorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SafetyMonitorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setColor(int color){
        this.circleColor = color;
        // postInvalidate can be called from any thread; the new color applies on the next draw.
        postInvalidate();
    }

    private void initView(Context context) {
        this.startTime = System.currentTimeMillis();
        choreographer = Choreographer.getInstance();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);

        dot_r = DisplayUtil.dip2Pix(getContext(), 5);
        line_width = DisplayUtil.dip2Pix(getContext(), 1);
        // The dash pattern alternates dot_r pixels drawn with dot_r pixels skipped.
        dashPathEffect = new DashPathEffect(new float[]{dot_r, dot_r}, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.viewWidth = getWidth();
        this.viewHeight = getHeight();

        long delta = System.currentTimeMillis() - this.startTime;
        // For example, 2500 ms elapsed gives 500 ms into the cycle, progress 0.25, and an angle of
        // 90 degrees.
        int currentTime = (int) (delta % duration);
        float progress = (float) currentTime / duration;

        // The radius is reduced by dot_r so the dots, centered on the ring, stay inside the view.
        // For example, a 200 by 150 px view with dot_r 10 gives a radius of 65.
        circle_r = Math.min(viewWidth, viewHeight) / 2 - dot_r;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(circleColor);
        paint.setStrokeWidth(line_width);
        // The dash effect must be cleared before the dots are drawn, or the filled dots would be
        // drawn dashed too.
        paint.setPathEffect(dashPathEffect);
        canvas.drawCircle(viewWidth >> 1, viewHeight >> 1, circle_r, paint);

        paint.setAlpha(255);
        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);

        // two dots on opposite sides of the circle, rotating with progress
        float angle = 360 * progress;
        float x1 = viewWidth >> 1;
        // 0.017453 converts degrees to radians. Canvas y grows downward, so at 90 degrees the
        // first dot sits below the center and the second sits above it.
        x1 += circle_r * Math.cos((0 + angle) * 0.017453f);
        float y1 = viewHeight >> 1;
        y1 += circle_r * Math.sin((0 + angle) * 0.017453f);
        canvas.drawCircle(x1, y1, dot_r, paint);

        float x2 = viewWidth >> 1;
        x2 += circle_r * Math.cos((180 + angle) * 0.017453f);
        float y2 = viewHeight >> 1;
        y2 += circle_r * Math.sin((180 + angle) * 0.017453f);
        canvas.drawCircle(x2, y2, dot_r, paint);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // While running, every frame forces a redraw and schedules the next frame. Once stopped,
        // the callback is not re-posted and the loop ends.
        if (mIsRunning) {
            invalidate();
            choreographer.postFrameCallback(this);
        }
    }

    private boolean mIsRunning = false;

    public void startAnimation() {
        // Resetting startTime restarts the cycle at angle 0 even if the animation is already
        // running.
        this.startTime = System.currentTimeMillis();
        if (!mIsRunning) {
            // Removing the callback before posting keeps only one callback pending.
            choreographer.removeFrameCallback(this);
            choreographer.postFrameCallback(this);
            mIsRunning = true;
        }
    }

    public void stopAnimation() {
        if (mIsRunning) {
            choreographer.removeFrameCallback(this);
            mIsRunning = false;
        }
        // The final redraw shows the dots near their starting positions at 0 and 180 degrees.
        this.startTime = System.currentTimeMillis();
        invalidate();
    }
}
