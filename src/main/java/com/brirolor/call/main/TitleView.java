/*
 * A title bar that inflates view_title into this FrameLayout and offers chained setters for the
 * title text, the left and right image buttons, and a light or dark style. Each setter returns
 * this, so the calls can be chained on one line.
 */
package com.brirolor.call.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brirolor.call.R;

/**
 * Title控件
 */
public class TitleView extends FrameLayout {

    /**
     * Looked up once in initView and reused by every setter.
     */
    private TextView tv_title;
    private ImageView iv_left;
    private ImageView iv_right;

    /**
     * All three constructors call initView, so the child views exist whether the bar is created in
     * code or inflated from XML.
     */
    public TitleView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public TitleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as the root attaches the layout's views as children, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_title, this);
        tv_title = findViewById(R.id.tv_title);
        iv_left = findViewById(R.id.iv_left);
        iv_right = findViewById(R.id.iv_right);
    }

    /**
     * 设置Title
     */
    public TitleView title(String title) {
        // A null title leaves the current text unchanged.
        if (title != null) {
            tv_title.setText(title);
        }
        return this;
    }

    /**
     * 设置左上角按钮监听
     */
    public TitleView left(@DrawableRes int resId, OnClickListener listener) {
        // Forces the button visible whatever its visibility in the layout, and replaces any
        // earlier image and listener.
        iv_left.setVisibility(VISIBLE);
        iv_left.setImageResource(resId);
        iv_left.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置右上角按钮监听
     */
    public TitleView right(@DrawableRes int resId, OnClickListener listener) {
        iv_right.setVisibility(VISIBLE);
        iv_right.setImageResource(resId);
        iv_right.setOnClickListener(listener);
        return this;
    }

    /**
     * 获取右上角图片
     */
    public ImageView getRightImage() {
        // Returns the live view, so callers can change it beyond what right sets.
        return iv_right;
    }

    public TitleView setDarkMode(boolean isDarkMode) {
        // Dark mode gives a transparent background with white text. Otherwise the background is
        // white and the text black.
        if (isDarkMode) {
            setBackgroundResource(android.R.color.transparent);
            tv_title.setTextColor(Color.WHITE);
        } else {
            // 设置标题的背景颜色
            setBackgroundResource(android.R.color.white);
            // 设置标题的字体颜色
            tv_title.setTextColor(Color.BLACK);
        }
        return this;
    }
}
