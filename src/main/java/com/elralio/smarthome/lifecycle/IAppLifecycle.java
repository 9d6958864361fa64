/*
 * Modules implement this to follow app events. MainApplication calls AppLifecycleManager at
 * startup and on logout, and AppLifecycleManager forwards each call to the modules.
 */
package com.elralio.smarthome.lifecycle;

import android.app.Application;

/**
 * 模块的生命周期回调，由AppLifecycleManager按顺序分发给各模块
 */
public interface IAppLifecycle {

    /**
     * MainApplication.onCreate中调用
     */
    void onApplicationCreated(Application application);

    /**
     * App启动（启动页开始加载）时调用
     */
    void onAppStart(Application application);

    void onAppStop(Application application);

    /**
     * 登录成功（包括启动时用保存的token自动登录）后调用
     */
    void onLoginSuccess();

    /**
     * 退出登录时调用，此时账号信息还未清除
     */
    void onLogout();
}
