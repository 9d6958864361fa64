/*
 * Draws a vertical timeline over the record rows. For each visible child it draws a line segment
 * and a dot at a fixed left offset, chosen by the isShowDate and isShowBottom flags the adapter
 * computed. The segments join, so rows that share a date form one continuous line, and a row that
 * shows a date places its dot below the date area. The adapter's list is read directly, so its
 * flags must be current when the list is drawn. All sizes are converted from dp once in the
 * constructor.
 */
package com.elralio.smarthome.ui.record.all;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * 记录左侧的连线和圆点
 */
public class AllRecordItemDecoration extends RecyclerView.ItemDecoration {

    private AllDeviceRecordAdapter adapter;
    // 左边距
    private int margin_left;
    // 第一个圆点距距离顶部，理论上是后续的Item都是一样的高度
    private int margin_top;
    // 日期显示区域高度
    private int date_height;
    // 圆点半径
    private int dot_radius;
    // 分割线宽度
    private int line_width;
    // 圆点颜色
    private @ColorInt
    int dot_color = 0xffd8d8d8;
    // 连线颜色
    private @ColorInt
    int line_color = 0xffe8e8e8;

    /**
     * One Paint is reused for both colours; the colour is set before each line and each dot.
     */
    private Paint paint;
    private Path mPath;

    public AllRecordItemDecoration(Context context, AllDeviceRecordAdapter adapter) {
        this.adapter = adapter;
        margin_left = DisplayUtil.dip2Pix(context, 23);
        margin_top = DisplayUtil.dip2Pix(context, 25);
        date_height = DisplayUtil.dip2Pix(context, 50);
        dot_radius = DisplayUtil.dip2Pix(context, 4);
        line_width = DisplayUtil.dip2Pix(context, 1);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(line_width);
        paint.setStyle(Paint.Style.FILL);
        mPath = new Path();
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        for (int i = 0; i < childCount; i++) {
            // The data index is child index plus the first visible position, which assumes
            // children are laid out in adapter order; indices past the end of the list are
            // skipped.
            int dataIndex = layoutManager.findFirstVisibleItemPosition() + i;
            if (dataIndex >= adapter.getData().size()) {
                continue;
            }
            final DeviceRecordBean recordBean = adapter.getData().get(dataIndex);
            final View child = parent.getChildAt(i);
            paint.setColor(line_color);
            // A row that starts a date group draws from its dot, 25+50 dp down, to its bottom, but
            // only when the next row has the same date; otherwise it draws no line.
            if (recordBean.isShowDate) {
                if (recordBean.isShowBottom) {
                    c.drawLine(child.getLeft() + margin_left,
                            child.getTop() + margin_top + date_height,
                            child.getLeft() + margin_left,
                            child.getBottom(),
                            paint);
                }
            } else {
                // Other rows draw from their top. The last row of a group stops at its dot, 25 dp
                // down, while a middle row spans its full height.
                if (!recordBean.isShowBottom) {
                    c.drawLine(child.getLeft() + margin_left,
                            child.getTop(),
                            child.getLeft() + margin_left,
                            child.getTop() + margin_top,
                            paint);
                } else {
                    c.drawLine(child.getLeft() + margin_left,
                            child.getTop(),
                            child.getLeft() + margin_left,
                            child.getBottom(),
                            paint);
                }
            }
            // The dot is drawn after the line so it covers the line's end; its centre is 25 dp
            // down, plus 50 dp in a row that shows a date.
            paint.setColor(dot_color);
            c.drawCircle(child.getLeft() + margin_left,
                    child.getTop() + margin_top + (recordBean.isShowDate ? date_height : 0),
                    dot_radius,
                    paint);
        }
    }


    /**
     * The default sets every offset to zero, so the timeline is drawn over the row content instead
     * of into added space.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }
}
