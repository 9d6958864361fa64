package com.elralio.smarthome.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elralio.smarthome.support.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * 不带Fragment栈的Activity基类。子类提供布局(getContentResId)和initView；以本Activity为监听的
 * 点击都转到onClickView。默认内容绘制到透明状态栏下面，并给顶部布局加上状态栏高度的padding。
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentResId());
        // initView在设置padding之前调用，getFullscreenPaddingLayout可以返回initView中找到的View
        initView();
        setupWindow(this, isFullScreen(), isTopPaddingEnable(), getFullscreenPaddingLayout());
        if (isEventBusEnable()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * 全屏，或者内容绘制到透明状态栏下面（状态栏图标为深色），topPadding时给paddingView（为null时是
     * 内容布局的根View）的顶部加上状态栏的高度。
     */
    static void setupWindow(Activity activity, boolean fullScreen, boolean topPadding, View paddingView) {
        Window window = activity.getWindow();
        if (fullScreen) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }
        View decorView = window.getDecorView();
        int ui = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // 深色状态栏图标只在6.0以上有效
        if (Build.VERSION.SDK_INT >= 23) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(ui);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if (topPadding) {
            View view = paddingView;
            if (view == null) {
                ViewGroup content = activity.findViewById(android.R.id.content);
                view = content.getChildAt(0);
            }
            addTopPadding(view, getStatusBarHeight(activity));
        }
    }

    static void addTopPadding(View view, int height) {
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * 系统的status_bar_height，找不到时为20dp
     */
    static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return DisplayUtil.dip2Pix(context, 20);
    }

    /**
     * 默认开启沉浸式顶部状态栏
     */
    public boolean isTopPaddingEnable() {
        return true;
    }

    /**
     * 加状态栏padding的View，默认是布局的根View
     */
    protected View getFullscreenPaddingLayout() {
        return null;
    }

    /**
     * 默认显示普通窗口,修改窗口则重写改方法
     *
     * @return true 全屏显示, false 普通窗口,
     */
    public boolean isFullScreen() {
        return false;
    }

    /**
     * 退出登录时是否关闭，见MainApplication.logout
     */
    public boolean finishWhenLogout() {
        return false;
    }

    public boolean isEventBusEnable() {
        return false;
    }

    protected abstract int getContentResId();

    protected abstract void initView();

    @Override
    public void onClick(View view) {
        onClickView(view);
    }

    public abstract void onClickView(View view);
}
