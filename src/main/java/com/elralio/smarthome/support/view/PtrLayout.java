/*
 * Wraps one content child and a header built in code; the header sits just above the top padding,
 * and both move down by mOffset while the user pulls. onInterceptTouchEvent takes the gesture only
 * for a downward move past the touch slop while the content cannot scroll up. onTouchEvent then
 * turns finger travel into offset at half rate, and on release past the header height it enters
 * refreshing and calls the listener. moveTo() is the only place that changes mOffset and moves the
 * children; animateOffsetTo() drives it for settling and collapsing.
 */
package com.elralio.smarthome.support.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * 下拉刷新容器。包含一个内容子 View（布局中声明）：内容已滚到顶部时向下拉，头部随之出现；
 * 拉过头部高度后松手即进入刷新状态并回调 OnRefreshListener.onRefresh()，
 * 数据取回后由调用方 setRefreshing(false) 收起头部。
 */
public class PtrLayout extends ViewGroup {

    /**
     * Ratio of finger travel to offset: a 120 px pull moves the content 60 px.
     */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Duration in milliseconds of each settle or collapse animation.
     */
    private static final long ANIMATION_DURATION = 200;

    private static final String TEXT_PULL = "下拉刷新";
    private static final String TEXT_RELEASE = "释放立即刷新";
    private static final String TEXT_REFRESHING = "正在刷新...";

    private LinearLayout mHeader;
    private ProgressBar mHeaderProgress;
    private TextView mHeaderText;
    private int mHeaderHeight;

    private View mContent;
    private OnRefreshListener mListener;

    private boolean mCanDoRefresh = true;
    private boolean mDisableWhenHorizontalMove = false;
    private boolean mRefreshing = false;

    /**
     * 当前下拉距离（px），内容向下平移这么多
     */
    private int mOffset = 0;
    /**
     * At most one animation runs at a time: a new animation, a drag start or detaching cancels the
     * old one.
     */
    private ValueAnimator mAnimator;

    /**
     * The system's minimum movement before a touch counts as a drag.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Finger y when dragging began; the offset is measured from here, not from ACTION_DOWN, so the
     * slop distance is not added to the pull.
     */
    private float mDragStartY;
    /**
     * Set from startDrag() until the finger lifts; while it is set, intercept claims every move,
     * and setRefreshing(false) leaves the offset to the release handler.
     */
    private boolean mDragging;
    /**
     * Set once a gesture is judged horizontal; only the next ACTION_DOWN clears it, so the pull
     * stays blocked for the rest of that gesture.
     */
    private boolean mHorizontalMoving;

    public PtrLayout(Context context) {
        this(context, null);
    }

    public PtrLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        initHeader(context);
    }

    private void initHeader(Context context) {
        // This height is both the header's laid-out size and the pull needed to trigger a refresh.
        mHeaderHeight = DisplayUtil.dip2Pix(context, 50);
        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.HORIZONTAL);
        mHeader.setGravity(Gravity.CENTER);

        int progressSize = DisplayUtil.dip2Pix(context, 20);
        mHeaderProgress = new ProgressBar(context);
        mHeaderProgress.setIndeterminate(true);
        mHeaderProgress.setVisibility(GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(progressSize, progressSize);
        progressParams.rightMargin = DisplayUtil.dip2Pix(context, 8);
        mHeader.addView(mHeaderProgress, progressParams);

        mHeaderText = new TextView(context);
        mHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mHeaderText.setTextColor(ContextCompat.getColor(context, R.color.text_normal_light));
        mHeaderText.setText(TEXT_PULL);
        mHeader.addView(mHeaderText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Added in the constructor, before any children declared in the layout are inflated, so
        // the header comes first in child order.
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
    }

    /**
     * 内容 View：除头部外的第一个子 View
     */
    private View getContent() {
        // The cached view is searched for again if it was removed from this layout.
        if (mContent == null || mContent.getParent() != this) {
            mContent = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mHeader) {
                    mContent = child;
                    break;
                }
            }
        }
        return mContent;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * 是否允许下拉刷新（例如列表项拖动排序时关闭）
     */
    public void setCanDoRefresh(boolean canDoRefresh) {
        mCanDoRefresh = canDoRefresh;
    }

    /**
     * 为 true 时，先出现的横向滑动（如列表项侧滑）不会触发下拉
     */
    public void disableWhenHorizontalMove(boolean disable) {
        mDisableWhenHorizontalMove = disable;
    }

    /**
     * true：显示刷新头部（不回调 onRefresh）；false：结束刷新，收起头部。
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing) {
            // Shows the spinner and slides the header fully into view, without calling onRefresh.
            showHeaderState(TEXT_REFRESHING, true);
            animateOffsetTo(mHeaderHeight);
        } else {
            // During a drag the finger holds the offset; the release in onTouchEvent decides where
            // it settles.
            if (!mDragging) {
                animateOffsetTo(0);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View content = getContent();
        if (content != null && content.getVisibility() != GONE) {
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // For non-exact specs this layout takes the content's size plus padding.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                width = content.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                height = content.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            }
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        // The header is measured after this view's own size is known: padded width and fixed
        // height, both exact.
        mHeader.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mHeaderHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // The header's bottom is at top + mOffset, so at offset 0 it lies wholly above the top
        // padding; including mOffset keeps the pull position across a relayout.
        mHeader.layout(left, top + mOffset - mHeaderHeight, left + mHeader.getMeasuredWidth(), top + mOffset);
        View content = getContent();
        if (content != null && content.getVisibility() != GONE) {
            // The cast relies on checkLayoutParams() and the generate methods giving every child
            // MarginLayoutParams.
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            int cl = left + lp.leftMargin;
            int ct = top + lp.topMargin + mOffset;
            content.layout(cl, ct, cl + content.getMeasuredWidth(), ct + content.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getContent() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mHorizontalMoving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once dragging, every move is claimed so it reaches onTouchEvent.
                if (mDragging) {
                    return true;
                }
                if (!mCanDoRefresh || mRefreshing || mHorizontalMoving) {
                    return false;
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // A move that is mainly sideways and past the slop locks out the pull for the rest
                // of the gesture, letting a child such as a swipeable row keep it.
                if (mDisableWhenHorizontalMove && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mHorizontalMoving = true;
                    return false;
                }
                // The move must be mainly downward: dx 5, dy 20 with slop 8 starts a drag, while
                // dx 15, dy 12 does not.
                if (dy > mTouchSlop && dy > Math.abs(dx) && !canChildScrollUp(getContent())) {
                    startDrag(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // no child took the touch: follow it ourselves
                mDownX = ev.getX();
                mDownY = ev.getY();
                mHorizontalMoving = false;
                // Returning true while enabled keeps the following events of this gesture coming
                // here.
                return isEnabled();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    if (!mCanDoRefresh || mRefreshing || mHorizontalMoving) {
                        return true;
                    }
                    float dy = ev.getY() - mDownY;
                    // Unlike intercept, this path has no horizontal-versus-vertical test; any
                    // downward move past the slop starts the drag.
                    if (dy > mTouchSlop && !canChildScrollUp(getContent())) {
                        startDrag(ev.getY());
                    } else {
                        return true;
                    }
                }
                // A 240 px move past the drag start gives 120 px; moving above the start clamps to
                // 0.
                int offset = (int) Math.max(0, (ev.getY() - mDragStartY) * DRAG_RATE);
                moveTo(offset);
                // The label switches to release once the pull reaches the header height.
                showHeaderState(offset >= mHeaderHeight ? TEXT_RELEASE : TEXT_PULL, false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Only ACTION_UP starts a refresh; ACTION_CANCEL collapses even past the
                    // threshold.
                    if (mOffset >= mHeaderHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        mRefreshing = true;
                        showHeaderState(TEXT_REFRESHING, true);
                        animateOffsetTo(mHeaderHeight);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        animateOffsetTo(0);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(float y) {
        mDragging = true;
        mDragStartY = y;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Stops parents such as scrolling containers from intercepting the rest of this gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * 内容（或其中可见的可滚动子 View）是否还能向上滚动，即还没到顶部
     */
    private static boolean canChildScrollUp(View view) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        // Descendants are searched so a scrollable view nested in wrappers still blocks the pull;
        // any visible descendant that can scroll up counts.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canChildScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void moveTo(int offset) {
        // offsetTopAndBottom is relative, so only the change is applied while mOffset keeps the
        // absolute value: moving from 30 to 45 shifts both children by 15.
        int delta = offset - mOffset;
        if (delta == 0) {
            return;
        }
        mOffset = offset;
        mHeader.offsetTopAndBottom(delta);
        View content = getContent();
        if (content != null) {
            content.offsetTopAndBottom(delta);
        }
        invalidate();
    }

    private void animateOffsetTo(int target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mOffset == target) {
            // With no animation to run, the label is reset here, because the update listener that
            // normally does it never fires.
            if (target == 0) {
                showHeaderState(TEXT_PULL, false);
            }
            return;
        }
        mAnimator = ValueAnimator.ofInt(mOffset, target);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                moveTo(value);
                // The label goes back to pull once fully collapsed, ready for the next gesture.
                if (value == 0) {
                    showHeaderState(TEXT_PULL, false);
                }
            }
        });
        mAnimator.start();
    }

    private void showHeaderState(String text, boolean loading) {
        mHeaderText.setText(text);
        mHeaderProgress.setVisibility(loading ? VISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // A pending pull is dropped so the view returns collapsed; a refreshing header keeps its
        // offset.
        if (mOffset != 0 && !mRefreshing) {
            moveTo(0);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get MarginLayoutParams, so their margins reach onMeasure and
        // onLayout.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
