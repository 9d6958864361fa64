/*
 * Shared window setup for the activity and fragment base classes. setupWindow either hides the
 * status bar, or draws the content under a transparent bar and then moves one view down by the
 * bar's height. BaseSupportActivity and BaseSupportFragment call these package-level helpers.
 */
package com.elralio.smarthome.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.elralio.smarthome.support.util.DisplayUtil;

/**
 * 不带Fragment栈的Activity基类，即对讲模块的BaseActivity：子类提供布局(getContentResId)和initView；
 * 以本Activity为监听的点击都转到onClickView。下面的窗口设置也供带Fragment栈的基类使用。
 */
public abstract class BaseActivity extends com.brirolor.call.base.BaseActivity {

    /**
     * 全屏，或者内容绘制到透明状态栏下面（状态栏图标为深色），topPadding时给paddingView（为null时是
     * 内容布局的根View）的顶部加上状态栏的高度。
     */
    static void setupWindow(Activity activity, boolean fullScreen, boolean topPadding, View paddingView) {
        Window window = activity.getWindow();
        if (fullScreen) {
            // In full screen the status bar is hidden, so no padding is needed and everything
            // below is skipped.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }
        View decorView = window.getDecorView();
        // LAYOUT_FULLSCREEN draws content under the status bar, and LAYOUT_STABLE keeps the insets
        // fixed while the bars show or hide.
        int ui = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // 深色状态栏图标只在6.0以上有效
        if (Build.VERSION.SDK_INT >= 23) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(ui);
        // The window has to draw its own bar background for the transparent status bar color to
        // take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if (topPadding) {
            View view = paddingView;
            if (view == null) {
                // This needs setContentView to have run first; otherwise content has no child,
                // view is null, and addTopPadding does nothing.
                ViewGroup content = activity.findViewById(android.R.id.content);
                view = content.getChildAt(0);
            }
            addTopPadding(view, getStatusBarHeight(activity));
        }
    }

    static void addTopPadding(View view, int height) {
        if (view != null) {
            // Adds to the padding the view already has, so calling it twice on the same view moves
            // it down twice.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * 系统的status_bar_height，找不到时为20dp
     */
    static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no such resource exists, which is why the fallback is
        // chosen on a result that is not positive.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return DisplayUtil.dip2Pix(context, 20);
    }
}
