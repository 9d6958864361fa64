/*
 * A BottomBar that takes TextLineTab items; layout, single selection and listener calls work as in
 * BottomBar.
 */
package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * 带下划线的文字切换栏（TextLineTab），用法与 BottomBar 相同。
 */
public class TextLineTabBar extends BottomBar {

    public TextLineTabBar(Context context) {
        super(context);
    }

    public TextLineTabBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TextLineTabBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns this subclass, so chained addItem calls keep adding TextLineTab items.
     */
    public TextLineTabBar addItem(TextLineTab tab) {
        addTab(tab);
        return this;
    }
}
