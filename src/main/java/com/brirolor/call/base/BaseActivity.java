/*
 * Base for activities: the subclass supplies the layout id and initView, and the base then sets up
 * the window as either true fullscreen or content drawn under a transparent or translucent status
 * bar. In the second case the status bar gets dark icons, and top padding equal to the status bar
 * height is added so the content clears it. Clicks are routed through onClickView.
 */
package com.brirolor.call.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brirolor.call.utils.DisplayUtil;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentResId());
        // initView runs before the status-bar padding is added, so any padding it sets on the
        // padded view is kept and increased rather than replaced.
        initView();
        if (isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // API 21 and up: the layout extends under the status bar and the bar is made
            // transparent. On API 19 to 20 the translucent flag is used instead, and below 19
            // neither applies.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= 19) {
                Window window = getWindow();
                WindowManager.LayoutParams winParams = window.getAttributes();
                final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                winParams.flags |= bits;
                window.setAttributes(winParams);
            }
            setStatusBarThemeDark(true);
            if (isTopPaddingEnable()) {
                int statusBarHeight;
                //获取status_bar_height资源的ID
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    //根据资源ID获取响应的尺寸值
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                } else {
                    statusBarHeight = DisplayUtil.dip2Pix(BaseActivity.this, 20);
                }
                View view = getFullscreenPaddingLayout();
                // By default the padding goes on the first child of the content frame, which is
                // the root of the layout set through getContentResId.
                if (view == null) {
                    ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
                    view = viewGroup.getChildAt(0);
                }
                // Adds to the existing top padding, so a 16px top padding with a 24px status bar
                // becomes 40px.
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + statusBarHeight, view.getPaddingRight(), view.getPaddingBottom());
            }
        }
    }

    protected void setStatusBarThemeDark(boolean dark) {
        //只能是在6.0以上修改，这里用23不用21
        if (Build.VERSION.SDK_INT >= 23) {
            View decorView = getWindow().getDecorView();
            // Read-modify-write keeps the other visibility flags, such as the layout-fullscreen
            // flags set in onCreate; dark=true requests dark status bar icons.
            int ui = decorView.getSystemUiVisibility();
            if (dark) {
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            // Writes only when the flags actually change.
            if (decorView.getSystemUiVisibility() != ui) {
                decorView.setSystemUiVisibility(ui);
            }
        }
    }

    /**
     * 默认开启沉浸式顶部状态栏
     */
    public boolean isTopPaddingEnable() {
        // Matches the lowest API level that onCreate makes see-through, so by default there is no
        // padding where the content does not extend under the bar.
        return Build.VERSION.SDK_INT >= 19;
    }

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

    public boolean enableSwipeBack() {
        return true;
    }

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

    public void hideSoftKeyboard(View contentView) {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Skips the call if the input method service is unavailable.
        if (manager != null) {
            manager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }

}
