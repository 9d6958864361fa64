/*
 * A bottom-bar tab drawn as a 24dp icon above 11sp text. The constructor builds both children and
 * resolves the two icons and two colours once. setSelected, which BottomBar calls, swaps the icon
 * and the text colour through showSelected.
 */
package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * 底部栏的一项：图标在上、文字在下，选中与未选中各用一张图标。
 */
public class BottomBarTab extends LinearLayout {

    private final ImageView mIcon;
    private final TextView mTitle;
    private final int mSelectedIcon;
    private final int mNormalIcon;
    private final int mSelectedColor;
    private final int mNormalColor;

    /**
     * @param selectedIcon 选中时的图标
     * @param title        文字
     * @param normalIcon   未选中时的图标
     */
    public BottomBarTab(Context context, @DrawableRes int selectedIcon, String title, @DrawableRes int normalIcon) {
        super(context);
        mSelectedIcon = selectedIcon;
        mNormalIcon = normalIcon;
        // Colours are read once here: the theme's primary colour for selected, the light normal
        // text colour otherwise.
        mSelectedColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mNormalColor = ContextCompat.getColor(context, R.color.text_normal_light);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        // 24dp is converted to pixels for the device density, so the icon keeps its physical size
        // on every screen.
        int iconSize = DisplayUtil.dip2Pix(context, 24);
        mIcon = new ImageView(context);
        addView(mIcon, new LayoutParams(iconSize, iconSize));

        mTitle = new TextView(context);
        mTitle.setText(title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        mTitle.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A 2dp gap separates the title from the icon.
        titleParams.topMargin = DisplayUtil.dip2Pix(context, 2);
        addView(mTitle, titleParams);

        // The tab starts with its unselected icon and colour; BottomBar.addTab then sets its real
        // state.
        showSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        // Calling super keeps View's own selected state, so isSelected and state-based drawables
        // agree with the look.
        super.setSelected(selected);
        showSelected(selected);
    }

    private void showSelected(boolean selected) {
        mIcon.setImageResource(selected ? mSelectedIcon : mNormalIcon);
        mTitle.setTextColor(selected ? mSelectedColor : mNormalColor);
    }
}
