/*
 * Stand-in for the WheelPicker library's WheelPicker, written for this app: a vertical wheel that
 * shows the texts of a list (String.valueOf of each item), the selected one in the middle. It is
 * dragged or flung with a finger and settles on the nearest item; tapping an item above or below
 * scrolls it to the middle. A settle made by the user is reported through OnWheelChangeListener;
 * setSelectedItemPosition moves the wheel without a report.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SCROLLING = 2;

    public interface OnWheelChangeListener {
        /**
         * @param offset distance in pixels of the wheel from its first item
         */
        void onWheelScrolled(int offset);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }

    private static final int VISIBLE_ITEM_COUNT = 7;
    private static final int COLOR_SELECTED = 0xFF333333;
    private static final int COLOR_NORMAL = 0xFF999999;

    private final List<Object> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int itemHeight;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private int selectedPosition;
    // distance in pixels of the wheel from its first item: position * itemHeight when settled
    private int scrollOffset;
    private OnWheelChangeListener listener;

    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private float downTouchY;
    private boolean dragging;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                setScrollOffset(scroller.getCurrY());
                postOnAnimation(this);
            } else if (scrollOffset != snappedOffset(scrollOffset)) {
                smoothScrollTo(snappedOffset(scrollOffset));
            } else {
                settle();
            }
        }
    };

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        // 40dp rows for 16sp text
        itemHeight = Math.max(1, Math.round(paint.getTextSize() * 2.5f));
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Replaces the items. The selected position is kept, or moved to the last item if the new
     * list is shorter.
     */
    public void setData(List data) {
        this.data.clear();
        // A null list only empties the wheel here, whereas the library's WheelPicker throws a
        // NullPointerException for null data.
        if (data != null) {
            this.data.addAll(data);
        }
        setSelectedItemPosition(selectedPosition);
        requestLayout();
    }

    public void setSelectedItemPosition(int position) {
        scroller.forceFinished(true);
        removeCallbacks(scrollTask);
        selectedPosition = Math.max(0, Math.min(position, data.size() - 1));
        scrollOffset = selectedPosition * itemHeight;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return selectedPosition;
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxTextWidth = 0;
        for (Object item : data) {
            maxTextWidth = Math.max(maxTextWidth, paint.measureText(String.valueOf(item)));
        }
        int width = (int) Math.ceil(maxTextWidth) + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEM_COUNT + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baselineShift = -(metrics.ascent + metrics.descent) / 2;

        // the two lines framing the middle item
        paint.setColor(0xFFDDDDDD);
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2f, getWidth() - getPaddingRight(), centerY + itemHeight / 2f, paint);

        int halfCount = (getHeight() / itemHeight) / 2 + 1;
        int first = Math.max(0, scrollOffset / itemHeight - halfCount);
        int last = Math.min(data.size() - 1, scrollOffset / itemHeight + halfCount);
        int current = Math.round(scrollOffset / (float) itemHeight);
        for (int i = first; i <= last; i++) {
            float itemCenterY = centerY + i * itemHeight - scrollOffset;
            float distance = Math.abs(itemCenterY - centerY) / (itemHeight * (halfCount + 0.5f));
            paint.setColor(i == current ? COLOR_SELECTED : COLOR_NORMAL);
            paint.setAlpha((int) (255 * Math.max(0f, 1f - distance * 0.7f)));
            canvas.drawText(String.valueOf(data.get(i)), centerX, itemCenterY + baselineShift, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scroller.forceFinished(true);
                removeCallbacks(scrollTask);
                downTouchY = event.getY();
                lastTouchY = downTouchY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downTouchY) > touchSlop) {
                    dragging = true;
                    notifyScrollState(SCROLL_STATE_DRAGGING);
                }
                if (dragging) {
                    setScrollOffset(clampOffset(scrollOffset + (int) (lastTouchY - event.getY())));
                }
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    notifyScrollState(SCROLL_STATE_SCROLLING);
                    if (Math.abs(velocity) > minFlingVelocity) {
                        scroller.fling(0, scrollOffset, 0, -velocity, 0, 0, 0, maxOffset());
                        // the fling ends on an item
                        scroller.setFinalY(snappedOffset(scroller.getFinalY()));
                        postOnAnimation(scrollTask);
                    } else {
                        smoothScrollTo(snappedOffset(scrollOffset));
                    }
                } else {
                    // a tap: the item under the finger comes to the middle
                    int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
                    int steps = Math.round((event.getY() - centerY) / itemHeight);
                    notifyScrollState(SCROLL_STATE_SCROLLING);
                    smoothScrollTo(clampOffset(snappedOffset(scrollOffset) + steps * itemHeight));
                    performClick();
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                smoothScrollTo(snappedOffset(scrollOffset));
                break;
            default:
                break;
        }
        return true;
    }

    private void smoothScrollTo(int offset) {
        scroller.startScroll(0, scrollOffset, 0, offset - scrollOffset, 250);
        removeCallbacks(scrollTask);
        postOnAnimation(scrollTask);
    }

    private void settle() {
        selectedPosition = Math.max(0, Math.min(scrollOffset / itemHeight, data.size() - 1));
        if (listener != null) {
            listener.onWheelSelected(selectedPosition);
            listener.onWheelScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }

    private void setScrollOffset(int offset) {
        if (offset != scrollOffset) {
            scrollOffset = offset;
            if (listener != null) {
                listener.onWheelScrolled(offset);
            }
            invalidate();
        }
    }

    private void notifyScrollState(int state) {
        if (listener != null) {
            listener.onWheelScrollStateChanged(state);
        }
    }

    private int maxOffset() {
        return Math.max(0, (data.size() - 1) * itemHeight);
    }

    private int clampOffset(int offset) {
        return Math.max(0, Math.min(offset, maxOffset()));
    }

    private int snappedOffset(int offset) {
        return clampOffset(Math.round(offset / (float) itemHeight) * itemHeight);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
