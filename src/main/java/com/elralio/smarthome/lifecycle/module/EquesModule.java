/*
 * Ties a background service to login and app stop. The service is started after login succeeds and
 * stopped when the app stops, and logout calls a static logout on the service. Creation and start
 * do nothing here.
 */
package com.elralio.smarthome.lifecycle.module;

import android.app.Application;
import android.content.Intent;

import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.lifecycle.IAppLifecycle;
import com.elralio.smarthome.ui.device.eques.EquesService;

/**
 *
 * Eques摄像头初始化模块
 */

public class EquesModule implements IAppLifecycle {

    @Override
    public void onApplicationCreated(Application application) {

    }

    @Override
    public void onAppStart(Application application) {

    }

    @Override
    public void onAppStop(Application application) {
        // Android's stopService returns false and does nothing else if the service is not running,
        // so this also works when no login happened.
        application.stopService(new Intent(application, EquesService.class));
    }

    @Override
    public void onLoginSuccess() {
        // onLoginSuccess receives no Application argument, so the context comes from
        // MainApplication instead.
        Application application = MainApplication.getApplication();
        application.startService(new Intent(application, EquesService.class));
    }

    @Override
    public void onLogout() {
        EquesService.equesLogout();
    }
}
