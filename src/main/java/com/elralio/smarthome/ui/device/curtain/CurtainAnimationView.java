/*
 * Draws a two-panel curtain of vertical strips whose opening is driven by a progress value from 0
 * to 100, and animates it frame by frame. setProgress jumps straight to a value and cancels any
 * animation, while moveToProgress records a target and startAnimation registers the view with the
 * Choreographer. Each doFrame interpolates progress from originProgress toward dstProgress by
 * elapsed wall-clock time, redraws, and either posts itself again or ends through stopAnimation.
 * onDraw turns progress into a sideways offset for both halves.
 */
package com.elralio.smarthome.ui.device.curtain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.support.util.DisplayUtil;

public class CurtainAnimationView extends View implements Choreographer.FrameCallback {
    private Paint paint;
    // 主要使用宽度，所以一般宽度要比高度稍大一些
    private int viewWidth;
    private int viewHeight;
    private int mColor = 0xff6cb3ef;
    //竖条的个数
    private int mCount = 5;
    // 动画时长，整个窗帘从关闭到打开，所需时间
    private int duration = 2000;
    /**
     * Length of the current move in ms, scaled from duration by the distance to travel; set by
     * startAnimation.
     */
    private int animateDuration = 0;

    // 0 为完全关闭 100 为完全打开
    private float progress;
    //动画起点，与终点
    private float originProgress;
    private float dstProgress;

    private long startTime;
    private boolean mIsRunning = false;
    private Choreographer choreographer;

    /**
     * Height in pixels of the small hook drawn above each strip, 20dp; the strips start below it.
     */
    private float hook_height;
    /**
     * A 1dp inset on each side of a strip, leaving a visible gap between neighbouring strips.
     */
    private float gap_width;

    public CurtainAnimationView(Context context) {
        super(context);
        initView(context);
    }

    public CurtainAnimationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CurtainAnimationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 设置窗帘的颜色
     *
     * @param color
     */
    public void setColor(int color) {

        mColor = color;
        paint.setColor(mColor);
        postInvalidate();
    }

    /**
     * Also stops a running animation, so a later frame cannot overwrite the value just set.
     */
    public void setProgress(int progress) {
        stopAnimation();
        this.progress = progress;
        postInvalidate();
    }

    public void moveToProgress(int dstProgress) {
        this.dstProgress = dstProgress;
        startAnimation();
    }


    private void initView(Context context) {
        // Given a value here, but startAnimation resets it before any frame reads it.
        startTime = System.currentTimeMillis();
        choreographer = Choreographer.getInstance();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mColor);

        hook_height = DisplayUtil.dip2Pix(getContext(), 20.0f);
        gap_width = DisplayUtil.dip2Pix(getContext(), 1.0f);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        viewWidth = getWidth();
        viewHeight = getHeight();

        // Worked example: width 1000 and mCount 5 give pillar_width 100 and hook_width 31. At
        // progress 50 the offset is 250, so the left set of strips shifts 250 to the left. The
        // right set, drawn at +500 + 2·offset, ends up 250 to the right of its closed spot. At 0
        // the two sets meet at the centre; at 100 both lie fully outside the view.
        float rate = progress / 100;
        float pillar_width = (float) viewWidth / (mCount * 2);
        float hook_width = pillar_width * 0.31f;

        for (int i = 0; i < mCount; i++) {
            float offset = viewWidth * rate / 2;
            float left = i * pillar_width - offset + gap_width;
            float right = i * pillar_width - offset + pillar_width - gap_width;

            canvas.drawRect(left, hook_height, right, viewHeight, paint);
            canvas.drawRect(left + (viewWidth / 2f + offset * 2), hook_height, right + (viewWidth / 2f + offset * 2), viewHeight, paint);

            float hookLeft = i * pillar_width + (pillar_width - hook_width) / 2 - offset;
            canvas.drawRect(hookLeft, 0, hookLeft + hook_width, hook_height, paint);
            canvas.drawRect(hookLeft + (viewWidth / 2f + offset * 2), 0, hookLeft + hook_width + (viewWidth / 2f + offset * 2), hook_height, paint);
        }
    }


    @Override
    public void doFrame(long frameTimeNanos) {
        if (mIsRunning) {
            long curTime = System.currentTimeMillis();
            // Local duration shadows the field and holds the elapsed ms since startTime.
            long duration = curTime - startTime;
            //虽然是一帧进行一次，但是不要忘记duration差值会是很大
            progress = originProgress + duration / (float) animateDuration * (dstProgress - originProgress);
            invalidate();
            // When the distance is zero, animateDuration is 0 and this first frame ends the run at
            // dstProgress.
            if (duration >= animateDuration) {
                progress = dstProgress;
                stopAnimation();
            } else {
                choreographer.postFrameCallback(this);
            }
        }
    }

    public void startAnimation() {
        originProgress = progress;
        // Example: moving from 20 to 70 gives 2000 × 50 / 100 = 1000 ms, so the speed is the same
        // for short and long moves.
        animateDuration = (int) (duration * Math.abs(dstProgress - originProgress) / 100);
        startTime = System.currentTimeMillis();
        // If the animation is already running, only the origin, length and start time are reset,
        // and the callback already posted carries on toward the new target.
        if (!mIsRunning) {
            //防止多次注册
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
        // Reset even when nothing was running; the invalidate then redraws at the current
        // progress.
        startTime = System.currentTimeMillis();
        invalidate();
    }

}
