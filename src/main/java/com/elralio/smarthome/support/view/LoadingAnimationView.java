/*
 * Loading indicator of seven dots that chase each other around a circle. startAnimation registers
 * the view as a Choreographer frame callback, which invalidates the view and re-posts itself every
 * frame while running. onDraw computes each dot's position from the time elapsed since startTime,
 * so the motion follows wall-clock time, not the frame count. stopAnimation unregisters the
 * callback and resets startTime, which leaves the dots stacked at the starting point.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

public class LoadingAnimationView extends View implements Choreographer.FrameCallback {
	private static final String TAG = "LoadingAnimationView";
	private int count = 7;          //小球数量
	private int duration = 2400;        //动画时间
	private int viewWidth, viewHeight;  //View宽高
	private int circleColor;            //小球颜色
	private int CIRCLE_RADIUS = 50;  //运动半径
	private float maxRadius;              //小球最大半径
	private float minRadius;
	private float radiusStep;            //小球半径步长
	private boolean mIsRunning = false;
	private Paint paint;
	private Choreographer choreographer;
	private long startTime;


	public LoadingAnimationView(Context context) {
		super(context);
		initView(context);
	}

	public LoadingAnimationView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LoadingAnimationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		circleColor = ContextCompat.getColor(context, R.color.colorPrimary);
		choreographer = Choreographer.getInstance();
		// Replaces the field default with a path radius of 20dp converted to pixels.
		CIRCLE_RADIUS = DisplayUtil.dip2Pix(context, 20);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(circleColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		// Divides as integers before converting to float. With a 60px radius, the dot radii run
		// from 12 down to 6 in steps of 1, and the dots travel on a circle of radius 48.
		maxRadius = CIRCLE_RADIUS / 5;
		minRadius = CIRCLE_RADIUS / 10;
		radiusStep = (maxRadius - minRadius) / (count - 1);
		float runDistance = CIRCLE_RADIUS - maxRadius;
		//当前已经进行了多少时间
		long runTime = System.currentTimeMillis() - startTime;
		runTime = runTime % duration;
		// With a duration of 2400ms, each dot takes 1200ms to go round once, and dot i starts
		// 200ms after dot i-1. So dot 6 starts at 1200ms and finishes at 2400ms.
		int runningAnimTime = (int) (duration * 0.5f);
		int subspaceAnimTime = (int) (duration - runningAnimTime) / (count - 1);
		float currentAngle;
		for (int i = 0; i < count; ++i) {
			//计算自己进行到第几个阶段
			float percentage = ((float) runTime - i * subspaceAnimTime) / runningAnimTime;
			//让前半段在后面等待
			percentage = percentage > 1 ? 1 : percentage;
			percentage = percentage < 0 ? 0 : percentage;
			// Dot 0 is the largest and leads; each later dot is smaller.
			int circleRadius = (int) (maxRadius - i * radiusStep);
			// Angle 0 is straight above the center. Because screen y grows downward, a growing
			// angle moves the dots clockwise.
			currentAngle = (float) (2 * Math.PI * percentage);
			int x = (int) (runDistance * Math.sin(currentAngle));
			int y = (int) (-runDistance * Math.cos(currentAngle));
			canvas.drawCircle(x + viewWidth / 2, y + viewHeight / 2, circleRadius, paint);
		}
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		if (mIsRunning) {
			invalidate();
			choreographer.postFrameCallback(this);
		}
	}

	public void startAnimation() {
		startTime = System.currentTimeMillis();
		if (!mIsRunning) {
			// Removing the callback first prevents the same callback from being posted twice.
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

		// With runTime near zero, every percentage is clamped to 0, so the redraw shows all the
		// dots at the top.
		startTime = System.currentTimeMillis();
		invalidate();
	}

}
