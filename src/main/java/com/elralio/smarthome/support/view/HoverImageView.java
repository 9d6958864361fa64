/*
 * Image view that masks its drawing to a path and draws a thin translucent border on top. onLayout
 * rebuilds the mask path and the border path whenever the layout changes. onDraw renders the image
 * into an offscreen layer, masks it with the mask path, then strokes the border outside that
 * layer. Both paths are plain rectangles here, and the path builders take the path to fill and can
 * be overridden.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.elralio.smarthome.R;

public class HoverImageView extends AppCompatImageView {
	private static final ImageView.ScaleType SCALE_TYPE = ImageView.ScaleType.CENTER_CROP;
	private static final PorterDuffXfermode duffMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

	private Path borderPath, boundPath;
	private int borderColor;
	private float borderWidth;
	private Paint paint, borderPaint;
	private RectF rect;

	public HoverImageView(Context context) {
		super(context);

		// These defaults are set before setup, so attributes missing from the XML keep them. An
		// alpha of 0x44 makes the black border translucent.
		borderColor = 0x44000000;
		boundPath = new Path();
		borderPath = new Path();
		rect = new RectF();
		borderWidth = 1f;

		setup(null);
	}

	public HoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		borderColor = 0x44000000;
		boundPath = new Path();
		borderPath = new Path();
		rect = new RectF();
		borderWidth = 1f;

		setup(attrs);
	}

	public HoverImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		borderColor = 0x44000000;
		boundPath = new Path();
		borderPath = new Path();
		rect = new RectF();
		borderWidth = 1f;

		setup(attrs);
	}

	private void setup(AttributeSet attrs) {
		if (null != attrs) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundImageView);
			// indices within the RoundImageView styleable: 0 = border color, 2 = border width
			borderColor = a.getColor(0, borderColor);
			borderWidth = a.getDimension(2, borderWidth);
			a.recycle();
		}

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The stroke is drawn one pixel wider than borderWidth.
		borderPaint.setStrokeWidth(borderWidth + 1);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

	protected void drawBorder(Canvas canvas) {
		if (null != borderPath && null != borderPaint) {
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(borderColor);
			canvas.drawPath(borderPath, borderPaint);
		}
	}

	public void buildBorderPath(Path p) {
		p.reset();
		final float half = borderWidth * 0.5f;
		// Insets the rectangle by half the width so the stroke, which is centered on the path,
		// stays inside the view bounds.
		p.addRect(half, half, getWidth() - half, getHeight() - half, Path.Direction.CW);
	}

	public void buildBoundPath(Path p) {
		p.reset();
		p.addRect(0f, 0f, getWidth(), getHeight(), Path.Direction.CW);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The paths depend only on the view size, so they are rebuilt only when the layout
		// changed. Before the first layout they are empty.
		if (changed) {
			buildBoundPath(boundPath);
			buildBorderPath(borderPath);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0f, 0f, getWidth(), getHeight());

		paint.setColor(0xffffffff); // full visible
		paint.setXfermode(null);

		// Draws into an offscreen layer so that DST_IN below affects only the image, not what is
		// already on screen.
		int count = canvas.saveLayer(rect, paint, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);

		paint.setColor(0xffffffff);
		// DST_IN keeps the image's pixels only where the filled path is opaque, cutting away
		// everything outside boundPath.
		paint.setXfermode(duffMode);
		canvas.drawPath(boundPath, paint);
		paint.setXfermode(null);

		canvas.restoreToCount(count);

		// Drawn after the layer is restored so the border is not masked.
		drawBorder(canvas);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
	}

	public float getBorderWidth() {
		return borderWidth;
	}
}
