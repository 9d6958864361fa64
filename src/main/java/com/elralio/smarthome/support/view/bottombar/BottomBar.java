/*
 * Lays out tabs side by side at equal widths and keeps at most one of them selected, starting with
 * the first tab added. addTab links each tab's click to selectTab using the index the tab was
 * added at. selectTab moves the selected flag between tabs, which draw their own selected look in
 * setSelected, and then reports the change to the single listener. setCurrentItem goes through the
 * same path as a click.
 */
package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部切换栏：tab 水平均分排列，同一时刻只有一个选中（初始为第一个）。
 * 选中状态通过 View.setSelected 交给各 tab 自己显示。
 */
public class BottomBar extends LinearLayout {

    /**
     * Tabs in the order they were added; a tab's index here is the position passed to the
     * listener.
     */
    private final List<View> mTabs = new ArrayList<>();
    /**
     * Position of the selected tab; it is 0 before any tab exists, so the first tab added comes up
     * selected.
     */
    private int mCurrentPosition = 0;
    /**
     * Only one listener is kept; while it is null, changes are applied without any callback.
     */
    private OnTabSelectedListener mListener;

    public BottomBar(Context context) {
        super(context);
        init();
    }

    public BottomBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    public BottomBar addItem(BottomBarTab tab) {
        addTab(tab);
        return this;
    }

    /**
     * 追加一个 tab，占相同宽度。
     */
    protected void addTab(View tab) {
        // The size is taken before the add, so the first tab gets 0 and the second gets 1; the
        // click listener keeps this value.
        final int position = mTabs.size();
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(position);
            }
        });
        // Width 0 with weight 1 splits the bar evenly, e.g. three tabs in 360px get 120px each.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        tab.setSelected(position == mCurrentPosition);
        mTabs.add(tab);
    }

    private void selectTab(int position) {
        // Clicking the tab that is already selected changes nothing and only reports a
        // reselection.
        if (position == mCurrentPosition) {
            if (mListener != null) {
                mListener.onTabReselected(position);
            }
            return;
        }
        int prePosition = mCurrentPosition;
        mCurrentPosition = position;
        // The old tab is cleared before the new one is set, so two tabs never show as selected.
        mTabs.get(prePosition).setSelected(false);
        mTabs.get(position).setSelected(true);
        if (mListener != null) {
            // The new tab is reported before the old one, e.g. going from 0 to 2 calls
            // onTabSelected(2, 0) and then onTabUnselected(0).
            mListener.onTabSelected(position, prePosition);
            mListener.onTabUnselected(prePosition);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mListener = listener;
    }

    /**
     * 选中第 position 个 tab，与点击该 tab 相同（会回调监听器）。超出范围时忽略。
     */
    public void setCurrentItem(int position) {
        // The range check is needed because selectTab indexes mTabs directly; passing the current
        // position reports a reselection.
        if (position >= 0 && position < mTabs.size()) {
            selectTab(position);
        }
    }

    public interface OnTabSelectedListener {
        /**
         * @param position    新选中的位置
         * @param prePosition 之前选中的位置
         */
        void onTabSelected(int position, int prePosition);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }
}
