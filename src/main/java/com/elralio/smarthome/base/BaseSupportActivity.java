/*
 * Activity base class with a Fragment stack. onCreate builds the view in a fixed order (layout,
 * initView, window setup) and then registers with EventBus. onDestroy undoes that registration.
 * Subclasses tune the behavior by overriding the boolean hooks.
 */
package com.elralio.smarthome.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.support.event.AccountEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * 带Fragment栈的Activity基类，其余同BaseActivity：子类提供布局(getContentResId)和initView，
 * 点击转到onClickView，默认给顶部布局加状态栏高度的padding。
 * 默认注册EventBus（基类自带AccountEvent的订阅方法，子类都可以注册）。
 */
public abstract class BaseSupportActivity extends SupportActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window setup runs after setContentView and initView, so the content root exists and
        // getFullscreenPaddingLayout can return a view that initView found.
        setContentView(getContentResId());
        initView();
        BaseActivity.setupWindow(this, isFullScreen(), isTopPaddingEnable(), getFullscreenPaddingLayout());
        if (isEventBusEnable()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The isRegistered check lets subclasses that return false from isEventBusEnable pass
        // through without unregistering.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * 默认开启沉浸式顶部状态栏
     */
    public boolean isTopPaddingEnable() {
        return true;
    }

    protected View getFullscreenPaddingLayout() {
        return null;
    }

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
        return true;
    }

    /**
     * 账号信息变化（action 1：重新获取了账号信息），需要刷新账号显示的页面重写
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountEvent event) {
    }

    protected abstract int getContentResId();

    protected abstract void initView();

    @Override
    public void onClick(View view) {
        onClickView(view);
    }

    public abstract void onClickView(View view);
}
