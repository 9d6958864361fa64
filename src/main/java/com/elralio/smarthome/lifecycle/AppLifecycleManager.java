/*
 * Fans each application lifecycle event and each login or logout event out to a fixed array of
 * modules. Every method walks that array in order and calls the matching method on each module.
 * The array is the only state, and it is static and shared. The order in which events arrive is
 * set by whoever calls these static methods.
 */
package com.elralio.smarthome.lifecycle;

import android.app.Application;

import com.elralio.smarthome.lifecycle.module.EquesModule;
import com.elralio.smarthome.lifecycle.module.TcModule;

/**
 * 用于管理App的模块初始化
 *
 */
public class AppLifecycleManager {

    /**
     * Array order is the dispatch order for every event, so TcModule always handles an event
     * before EquesModule.
     */
    private static final IAppLifecycle[] modules = {

            new TcModule(),
            new EquesModule()
    };


    /**
     * A module that throws ends the loop, and the modules after it in the array miss this event.
     */
    public static void onApplicationCreated(Application application) {
        for (IAppLifecycle appLifecycle : modules) {
            appLifecycle.onApplicationCreated(application);
        }
    }

    public static void onAppStart(Application application){
        for (IAppLifecycle appLifecycle : modules) {
            appLifecycle.onAppStart(application);
        }
    }

    public static void onAppStop(Application application){
        for (IAppLifecycle appLifecycle : modules) {
            appLifecycle.onAppStop(application);
        }
    }

    public static void onLoginSuccess(){
        for (IAppLifecycle appLifecycle : modules) {
            appLifecycle.onLoginSuccess();
        }
    }

    public static void onLogout(){
        for (IAppLifecycle appLifecycle : modules) {
            appLifecycle.onLogout();
        }
    }
}
