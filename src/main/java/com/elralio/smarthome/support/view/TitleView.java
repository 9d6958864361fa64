package com.elralio.smarthome.support.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * App title bar: the call module's title view (title, left and right image buttons, dark mode)
 * plus a right text button and a back button. The builder methods return this type, so calls chain.
 * It starts in light mode (white background unless the layout gives one, black text);
 * setDarkMode(true) makes it transparent with white text.
 */
public class TitleView extends com.brirolor.call.main.TitleView {

    private TextView tv_right;

    public TitleView(@NonNull Context context) {
        super(context);
        initLightMode();
    }

    public TitleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLightMode();
    }

    public TitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLightMode();
    }

    /**
     * Light mode, keeping a background set in the layout.
     */
    private void initLightMode() {
        if (getBackground() == null) {
            setDarkMode(false);
        } else {
            getTitleText().setTextColor(Color.BLACK);
        }
    }

    private TextView getTitleText() {
        return findViewById(com.brirolor.call.R.id.tv_title);
    }

    @Override
    public TitleView title(String title) {
        super.title(title);
        return this;
    }

    @Override
    public TitleView left(@DrawableRes int resId, OnClickListener listener) {
        super.left(resId, listener);
        return this;
    }

    /**
     * Right image button; hides the right text button.
     */
    @Override
    public TitleView right(@DrawableRes int resId, OnClickListener listener) {
        if (tv_right != null) {
            tv_right.setVisibility(GONE);
        }
        super.right(resId, listener);
        return this;
    }

    /**
     * Right text button; hides the right image button.
     */
    public TitleView right(String text, OnClickListener listener) {
        getRightImage().setVisibility(GONE);
        TextView textView = getRightText();
        textView.setText(text);
        textView.setOnClickListener(listener);
        textView.setVisibility(VISIBLE);
        return this;
    }

    /**
     * The right text button, created on first use (hidden until right(String, ...) is called); its
     * text colour follows the title's.
     */
    public TextView getRightText() {
        if (tv_right == null) {
            Context context = getContext();
            tv_right = new TextView(context);
            tv_right.setGravity(Gravity.CENTER);
            tv_right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tv_right.setTextColor(getTitleText().getTextColors());
            int padding = DisplayUtil.dip2Pix(context, 15);
            tv_right.setPadding(padding, 0, padding, 0);
            tv_right.setVisibility(GONE);
            // same place as the right image button: the bottom 48dp, at the end
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, DisplayUtil.dip2Pix(context, 48),
                    Gravity.END | Gravity.BOTTOM);
            addView(tv_right, params);
        }
        return tv_right;
    }

    @Override
    public TitleView setDarkMode(boolean isDarkMode) {
        super.setDarkMode(isDarkMode);
        if (tv_right != null) {
            tv_right.setTextColor(getTitleText().getTextColors());
        }
        return this;
    }

    /**
     * Left back button that acts as the system back key of the activity.
     */
    public TitleView enableBack(final Activity activity) {
        return left(R.mipmap.icon_back, new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Left back button that acts as the system back key of the fragment's activity (the fragment
     * stack pops the top fragment, or the activity closes).
     */
    public TitleView enableBack(final Fragment fragment) {
        return left(R.mipmap.icon_back, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }
}
