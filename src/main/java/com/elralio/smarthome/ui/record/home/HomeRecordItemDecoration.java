/*
 * Draws a vertical timeline over a RecyclerView's visible rows: a line through the rows and a dot
 * at each row's marker point. Sizes are converted from dp once in the constructor, and one Paint
 * switches between the line and dot colours for each row.
 */
package com.elralio.smarthome.ui.record.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * RecyclerView Item点画线分隔装饰器
 */
public class HomeRecordItemDecoration extends RecyclerView.ItemDecoration {

    @ColorInt
    private int dot_color = 0xffd8d8d8;
    @ColorInt
    private int line_color = 0xffe8e8e8;
    /**
     * Dot centre offsets from a row's left and top edges, plus the dot radius and line stroke, all
     * in pixels.
     */
    private int margin_top, margin_left, dot_radius, line_width;
    private Paint paint;

    public HomeRecordItemDecoration(Context context) {
        margin_left = DisplayUtil.dip2Pix(context, 35);
        margin_top = DisplayUtil.dip2Pix(context, 15);
        dot_radius = DisplayUtil.dip2Pix(context, 4);
        line_width = DisplayUtil.dip2Pix(context, 1);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(line_width);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childNum = parent.getChildCount();
        for (int i = 0; i < childNum; i++) {
            View thisView = parent.getChildAt(i);

            // 按顺序画 线 点
            // 第一个 只画一半线 第一个只有一个 不画
            // 画点
            paint.setColor(line_color);
            // The first row's line starts at its dot so nothing sticks out above the timeline, and
            // a lone visible row gets only its dot; the last row's line stops at its dot; middle
            // rows get a full-height line joining their neighbours.
            if (i == 0) {
                if(childNum > 1) {
                    canvas.drawLine(thisView.getLeft() + margin_left, thisView.getTop() + margin_top, thisView.getLeft() + margin_left, thisView.getBottom(), paint);
                }
            } else if (i == (childNum - 1)) {
                canvas.drawLine(thisView.getLeft() + margin_left, thisView.getTop(), thisView.getLeft() + margin_left, thisView.getTop() + margin_top, paint);
            } else {
                canvas.drawLine(thisView.getLeft() + margin_left, thisView.getTop(), thisView.getLeft() + margin_left, thisView.getBottom(), paint);
            }
            // The dot is drawn after the line so it covers the line's end.
            paint.setColor(dot_color);
            canvas.drawCircle(thisView.getLeft() + margin_left, thisView.getTop() + margin_top, dot_radius, paint);
        }
    }

    /**
     * Keeps the base offsets, so the timeline is drawn inside the rows' own bounds.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }
}
