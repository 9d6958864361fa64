/*
 * A text tab in a frame: the title fills the tab, and a 24dp by 2dp bar in the primary colour sits
 * at the bottom centre. setSelected recolours the title and shows or hides the bar through
 * showSelected.
 */
package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * 带下划线的文字 tab：选中时文字为主题色并在底部显示一条主题色短线。
 */
public class TextLineTab extends FrameLayout {

    private final TextView mTitle;
    private final View mLine;
    private final int mSelectedColor;
    private final int mNormalColor;

    public TextLineTab(Context context, String title) {
        super(context);
        mSelectedColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mNormalColor = ContextCompat.getColor(context, R.color.text_normal);

        mTitle = new TextView(context);
        mTitle.setText(title);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mLine = new View(context);
        // The bar is always the primary colour; selection only changes whether it shows.
        mLine.setBackgroundColor(mSelectedColor);
        LayoutParams lineParams = new LayoutParams(DisplayUtil.dip2Pix(context, 24),
                DisplayUtil.dip2Pix(context, 2), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(mLine, lineParams);

        // The tab starts unselected, with the bar hidden and the text in the normal colour.
        showSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        showSelected(selected);
    }

    private void showSelected(boolean selected) {
        mTitle.setTextColor(selected ? mSelectedColor : mNormalColor);
        // INVISIBLE hides the bar but keeps its laid-out place, so switching tabs does not move
        // the title.
        mLine.setVisibility(selected ? VISIBLE : INVISIBLE);
    }
}
