/*
 * Draws an animated status badge: a filled gradient circle with a centred label, and a pale wave
 * circle that keeps growing outward and fading. In the guarding state it also draws a ring that
 * sweeps clockwise from the top, with a small ball at its leading end. All motion comes from the
 * time elapsed since startTime, read in onDraw. startAnimation registers the view as a
 * Choreographer frame callback that invalidates and reposts itself each frame while mIsRunning is
 * true; stopAnimation cancels it and redraws once. Status 0 selects the guarding colours, text and
 * ring, and any other value selects the attention ones.
 */
package com.elralio.smarthome.ui.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * 气泡动画
 */
public class HomeMonitorView extends View implements Choreographer.FrameCallback {

    private Paint paint;
    /**
     * Radius the wave reaches at the end of each pulse; initView sets it to one and a half times
     * inner_r.
     */
    private int outter_r;
    private int inner_r;
    private int line_width;
    private int circleColor = 0xFF298DFF;
    /**
     * initView replaces these starting wave colours, so only the values assigned there are drawn.
     */
    private int waveGuardingColor = 0x2764ACFE;
    private int waveAtentionColor = 0x80FFF3B7;
    private int textSize;
    private String text_guarding;
    private String text_attention;
    private long startTime;
    /**
     * Length of one full ring sweep; each wave pulse lasts this divided by the pulse count.
     */
    private int duration = 3600;  // 毫秒
    private RectF ovalRectF = new RectF();
    private int viewWidth;
    private int viewHeight;
    private Choreographer choreographer;
    private boolean mIsRunning = false;
    private int status = 0;  // 0：显示布防，其他：显示警戒
    private LinearGradient bgGuardingGradient;
    private LinearGradient bgAtentionGradient;

    public HomeMonitorView(Context context) {
        super(context);
        initView(context);
    }

    public HomeMonitorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HomeMonitorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public int getStatus() {
        return status;
    }

    /**
     * postInvalidate lets the status change from a non-UI thread; the new value takes effect on
     * the next draw.
     */
    public void setStatus(int status) {
        this.status = status;
        postInvalidate();
    }

    private void initView(Context context) {
        waveGuardingColor = 0xFFE7F2FF;
        waveAtentionColor = 0xFFFFF9DB;
        textSize = DisplayUtil.dip2Pix(getContext(), 18);
        text_guarding = getContext().getString(R.string.guarding);
        text_attention = getContext().getString(R.string.attention);
        choreographer = Choreographer.getInstance();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        inner_r = DisplayUtil.dip2Pix(getContext(), 80);  // 80dp
        // For example, an inner_r of 80dp gives 80 * 6 / 4 = 120dp.
        outter_r = inner_r * 6 / 4; // 120dp
        line_width = DisplayUtil.dip2Pix(getContext(), 2.0f); // 2dp
        // Each gradient spans canvas x from 0 to twice inner_r and clamps to its end colours
        // outside that range.
        bgGuardingGradient = new LinearGradient(0, 0, inner_r * 2, 0, new int[]{0xFFA2E2FF , 0xFF64ACFE}, null, Shader.TileMode.CLAMP);
        bgAtentionGradient = new LinearGradient(0, 0, inner_r * 2, 0, new int[]{0xFFFAD961 , 0xFFF76B1C}, null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 获取气泡大小
        viewWidth = getWidth();
        viewHeight = getHeight();


        // 圆环位置
        long deltaTime = System.currentTimeMillis() - startTime;
        // rate runs from 0 to just under 1 over each duration; for example, 900 ms into a 3600 ms
        // cycle gives 0.25, a quarter turn.
        int time = (int) (deltaTime % duration);
        float rate = (float) time / duration;  // 旋转的位置

        // 水波
        paint.setStyle(Paint.Style.FILL);
        if (status == 0) {
            paint.setColor(waveGuardingColor);
        }
        else {
            paint.setColor(waveAtentionColor);
        }

        int diffuseCount;  // 扩散次数，布防3次，警戒5次
        if (status == 0) {
            diffuseCount = 3;
        }
        else {
            diffuseCount = 5;
        }
        deltaTime = System.currentTimeMillis() - startTime;
        // Worked example for guarding: each pulse lasts 3600 / 3 = 1200 ms. At 1000 ms, waveRate
        // is about 0.833, so the wave radius is inner_r plus 83% of the gap to outter_r, and alpha
        // is (1 - 0.833) * 255 / 0.3, about 141.
        time = (int) (deltaTime % (duration / diffuseCount));
        float waveRate = (float) time/(duration / diffuseCount);  // 扩散的位置
        // 水波纹
        if (waveRate < 0.7f) {
            paint.setAlpha(255);
        }
        else {
            // .7 - 1的时间，透明度从255-0
            paint.setAlpha((int) ((1 - waveRate) * 255 / (1 - 0.7f)));
        }
        float cycleR = inner_r + (outter_r - inner_r) * waveRate;
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, cycleR, paint);
        // Restores full opacity so the solid circle and text drawn next do not take the wave's
        // fade.
        paint.setAlpha(255);


        paint.setColor(circleColor);
        if (status == 0) {
            paint.setShader(bgGuardingGradient);
        }
        else {
            paint.setShader(bgAtentionGradient);
        }
        // Adding half the stroke width makes the fill reach the outer edge of the ring stroke,
        // which is centred on inner_r.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, inner_r + line_width / 2, paint);

        // 画文字
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        // Clears the shader so the label is drawn in plain white rather than with the gradient.
        paint.setShader(null);
        if (status == 0) {
            // Adding half the text size to the centre moves the baseline down, so the text sits
            // roughly centred vertically.
            canvas.drawText(text_guarding, viewWidth / 2, viewHeight/2 + textSize / 2, paint);
        }
        else {
            canvas.drawText(text_attention, viewWidth / 2, viewHeight/2 + textSize / 2, paint);
        }

        // 画旋转的圆环 和 小球
        if (status == 0) {
            paint.setColor(circleColor);
            paint.setStrokeWidth(line_width);
            paint.setStyle(Paint.Style.STROKE);
            ovalRectF.set(viewWidth/2 - inner_r, viewHeight/2 - inner_r, viewWidth/2 + inner_r, viewHeight/2 + inner_r);
            // Canvas angles grow clockwise from the positive x axis, with y pointing down, so 270
            // degrees is the top of the circle.
            canvas.drawArc(ovalRectF, 270, 360 * rate, false, paint);

            paint.setStyle(Paint.Style.FILL);
            // Multiplying by 0.017453 converts degrees to radians. At a rate of 0.25 the angle is
            // 360 degrees, which puts the ball on the right-hand edge of the ring.
            double radian = (360 * rate + 270) * 0.017453f;
            float x = viewWidth / 2 + (float) (inner_r * Math.cos(radian));
            float y = viewHeight / 2 + (float) (inner_r * Math.sin(radian));
            canvas.drawCircle(x, y, line_width * 2, paint);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Each frame requests a redraw and reposts itself, so the loop runs once per display frame
        // until mIsRunning turns false.
        if (mIsRunning) {  // 判断一下是否正在执行
            invalidate();  // 刷新  会调用 onDraw
            choreographer.postFrameCallback(this);
        }
    }

    /*  开启匀速动画 */
    public void startAnimation() {
        // The clock restarts on every call, so the animation returns to its first phase even when
        // it is already running.
        startTime = System.currentTimeMillis();
        if (!mIsRunning) {
            // Removing the callback first ensures it is never registered twice.
            choreographer.removeFrameCallback(this);  // 先取消
            choreographer.postFrameCallback(this);
            mIsRunning = true;

        }
    }

    public void stopAnimation() {
        if (mIsRunning) {
            choreographer.removeFrameCallback(this);  // 取消
            mIsRunning = false;
        }
        // Resetting the clock and invalidating draws one still frame at the starting point: the
        // wave at inner_r and a ring with almost no sweep.
        startTime = System.currentTimeMillis();
        invalidate();
    }
}
