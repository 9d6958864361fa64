/*
 * A plain text tab with a centred 15sp title. When selected, the title is bold in the primary
 * colour; otherwise it uses normal weight and the normal text colour. setSelected keeps View's
 * state and this look in step.
 */
package com.elralio.smarthome.support.view.bottombar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;

/**
 * 文字 tab：选中时主题色加粗，未选中时普通文字色。
 */
public class TextTab extends TextView {

    private final int mSelectedColor;
    private final int mNormalColor;

    public TextTab(Context context, String title) {
        super(context);
        mSelectedColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mNormalColor = ContextCompat.getColor(context, R.color.text_normal);
        setText(title);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The tab starts in the unselected look until a bar selects it.
        showSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        showSelected(selected);
    }

    private void showSelected(boolean selected) {
        setTextColor(selected ? mSelectedColor : mNormalColor);
        // A null typeface with a style picks the default font family in that style.
        setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }
}
