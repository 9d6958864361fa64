/*
 * Draws count filled dots in the primary color, each with a 6 dp radius and 16 dp apart, centered
 * horizontally and vertically inside the padding. Height wraps the dot diameter plus vertical
 * padding, while width follows the parent's measure spec. setCount() stores the number and
 * invalidate() triggers a redraw, so the row grows or shrinks as digits are typed or deleted.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * 密码输入指示：每输入一位显示一个实心圆点，圆点在控件内水平居中排成一行。
 */
public class LockPasswordView extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dotRadius;
    private int dotSpace;
    private int count;

    public LockPasswordView(Context context) {
        super(context);
        init(context);
    }

    public LockPasswordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockPasswordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        dotRadius = DisplayUtil.dip2Pix(context, 6);
        dotSpace = DisplayUtil.dip2Pix(context, 16);
    }

    /**
     * 设置已输入的位数
     */
    public void setCount(int count) {
        // Negative counts are clamped to 0, which draws nothing.
        this.count = Math.max(0, count);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only height has a wanted size; width goes through getDefaultSize, so wrap_content takes
        // all the width offered.
        int desiredHeight = dotRadius * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Row width: 4 dots with radius 6 px and space 16 px give 4 * 12 + 3 * 16 = 96 px.
        int rowWidth = count * dotRadius * 2 + (count - 1) * dotSpace;
        // Starts at the first dot's center: the left inset of the centered row plus one radius; a
        // row wider than the content spills out evenly on both sides.
        float cx = getPaddingLeft() + (contentWidth - rowWidth) / 2f + dotRadius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(cx, cy, dotRadius, dotPaint);
            cx += dotRadius * 2 + dotSpace;
        }
    }
}
