/*
 * Keeps a video service alive between app start and app stop. After login, it looks up the account
 * by the current account ID and connects CloudCall with that account's talk password. Logout
 * overwrites the saved account info. Connecting happens only inside the success callback, never
 * directly in onLoginSuccess.
 */
package com.elralio.smarthome.lifecycle.module;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.brirolor.call.CloudCall;
import com.elralio.smarthome.lifecycle.IAppLifecycle;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.TcApiUnit;
import com.elralio.smarthome.support.api.bean.TcAccountBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.device.tcdevices.TcVideoService;

/**
 *
 * 泰川摄像头初始化模块
 */
public class TcModule implements IAppLifecycle {


    @Override
    public void onApplicationCreated(Application application) {
    }

    @Override
    public void onAppStart(Application application) {
        // This runs on every app start; Android keeps a single service instance and delivers each
        // repeated start to it.
        application.startService(new Intent(application, TcVideoService.class));
    }

    @Override
    public void onAppStop(Application application) {
        application.stopService(new Intent(application, TcVideoService.class));
    }

    @Override
    public void onLoginSuccess() {
        TcApiUnit.getInstance().getTcAccountInfoByPhone(Preference.getPreferences().getCurrentAccountID(), new CommonApiListener<TcAccountBean>() {
            @Override
            public void onSuccess(TcAccountBean account) {
                String tcPwd = account.getTalkPassword();
                // TextUtils.isEmpty is true for both null and "", so an account without a talk
                // password is never connected.
                if(!TextUtils.isEmpty(tcPwd)){
                    CloudCall.connect(tcPwd);
                }
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    @Override
    public void onLogout() {
        Preference.getPreferences().saveTcAccountInfo("");
    }
}
