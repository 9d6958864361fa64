/*
 * Fragment base class. onCreateView inflates the layout, calls initView and then pads the top.
 * onViewCreated registers with EventBus and then calls initData, so initData can use both the
 * views and events. EventBus registration lasts only while the view exists, ending in
 * onDestroyView.
 */
package com.elralio.smarthome.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Fragment基类。onCreateView加载getLayoutResID()到rootView并调用initView，View创建后调用
 * initData(savedInstanceState)；点击转到onClickView。isTopPaddingEnable时给
 * getFullscreenPaddingLayout()（为null时是rootView）的顶部加上状态栏的高度。
 * isEventBusEnable时在View存在期间注册EventBus。
 */
public abstract class BaseSupportFragment extends SupportFragment implements View.OnClickListener {
    protected final String TAG = getClass().getSimpleName();

    protected View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds rootView to the container
        // itself.
        rootView = inflater.inflate(getLayoutResID(), container, false);
        // initView runs before the padding, so getFullscreenPaddingLayout can return a view that
        // initView looked up in rootView.
        initView();
        if (isTopPaddingEnable()) {
            View view = getFullscreenPaddingLayout();
            // rootView is inflated fresh on every onCreateView, so the padding starts from the
            // layout's own value each time and does not build up.
            BaseActivity.addTopPadding(view != null ? view : rootView, BaseActivity.getStatusBarHeight(inflater.getContext()));
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The isRegistered check stops a second registration when the view is recreated without
        // onDestroyView, which EventBus would reject.
        if (isEventBusEnable() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initData(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    public abstract int getLayoutResID();

    public abstract void initView();

    public abstract void initData(Bundle savedInstanceState);

    @Override
    public void onClick(View v) {
        onClickView(v);
    }

    public abstract void onClickView(View v);

    /**
     * 默认开启沉浸式顶部状态栏
     */
    public boolean isTopPaddingEnable() {
        return true;
    }

    protected View getFullscreenPaddingLayout() {
        return null;
    }

    public boolean isEventBusEnable() {
        // Off by default, unlike BaseSupportActivity; a subclass that turns it on must declare its
        // own @Subscribe method.
        return false;
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view is ignored, so this can be called before the views exist.
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
