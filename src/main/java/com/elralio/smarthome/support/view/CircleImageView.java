/*
 * Draws the image shrunk to 95% around the view's center, then strokes a white ring 3dp wide over
 * it at the edge, so the picture sits inside the ring.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * 外圈描白圆的图标
 */
public class CircleImageView extends AppCompatImageView {
	private float lineWidth;
	private Paint paint;
	private Matrix matrix;

	public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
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

	private void init(Context context) {
		lineWidth = DisplayUtil.dip2Pix(context, 3f);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setColor(0xFFFFFFFF);

		matrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float scale = 0.95f;
		// The layer holds the scaled drawing. Restoring it also drops the scale matrix, so the
		// ring below is drawn at full size.
		int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null); // 离屏缓冲
		matrix.reset();
		matrix.postScale(scale, scale, getWidth()/2, getHeight()/2);
		canvas.setMatrix(matrix);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);

		// Averages half the width and half the height, then pulls in by half the stroke so the
		// ring's outer edge meets the view edge. A 100x100 view with a 6px stroke gives radius 47,
		// so the stroke covers 44 to 50.
		float radius = (getWidth() + getHeight()) * 0.25f - lineWidth / 2f;
		canvas.drawCircle(getWidth()/2f, getHeight()/2f, radius, paint);
	}
}
