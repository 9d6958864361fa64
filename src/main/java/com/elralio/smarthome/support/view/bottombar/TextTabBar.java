/*
 * A BottomBar that takes TextTab items, with the same equal-width layout, single selection and
 * listener as BottomBar.
 */
package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * 文字切换栏（TextTab），用法与 BottomBar 相同。
 */
public class TextTabBar extends BottomBar {

    public TextTabBar(Context context) {
        super(context);
    }

    public TextTabBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TextTabBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns this subclass, so chained addItem calls stay typed to TextTab.
     */
    public TextTabBar addItem(TextTab tab) {
        addTab(tab);
        return this;
    }
}
