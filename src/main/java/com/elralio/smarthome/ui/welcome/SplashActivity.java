/*
 * Shows the splash screen while it gets the needed permissions, registers the device with the SSO
 * service and then picks the next screen. Once write-storage and read-phone-state permissions are
 * granted, startApp records a start time and registers the device, and autoLogin follows whatever
 * the result. A stored app token leads to the token-to-MQTT exchange and then MainActivity, no
 * token leads to LoginActivity, and either screen opens no sooner than DELAY_TIME after startApp.
 * The destroyed flag and the cleared handler keep late callbacks from opening a screen once the
 * activity is gone.
 */
package com.elralio.smarthome.ui.welcome;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.lifecycle.AppLifecycleManager;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterDeviceBean;
import com.elralio.smarthome.support.api.bean.sso.TokenToMqttBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.elralio.smarthome.ui.main.MainActivity;

public class SplashActivity extends BaseActivity {
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    private static final long DELAY_TIME = 1000;
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * onDestroy and the permission-denied path remove every pending post on this handler,
     * including startHomeTask.
     */
    private Handler handler = new Handler();
    private Runnable startHomeTask = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };
    private SSOApiUnit ssoApiUnit;
    private long saveStartTime;
    /**
     * Set in onDestroy so network callbacks that return afterwards skip navigation.
     */
    private boolean destroyed;

    @Override
    protected void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermission();
    }

    private void checkPermission() {
        // Both permissions are requested together if either one is missing; startApp runs straight
        // away only when both are already granted.
        if (ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, PERMISSION_READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[] {PERMISSION_WRITE_EXTERNAL_STORAGE, PERMISSION_READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
        } else {
            startApp();
        }
    }

    private void startApp() {
        saveStartTime = System.currentTimeMillis();
        AppLifecycleManager.onAppStart(MainApplication.getApplication());
        ssoApiUnit = SSOApiUnit.getInstance();
        checkTerminalId();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean granted = grantResults != null && grantResults.length > 0;
            // A null or empty result array leaves granted false, so the splash finishes.
            if (grantResults != null) {
                // AND-ing each result means a single denial makes the whole request fail.
                for (int permissionResult : grantResults) {
                    granted &= (permissionResult == PackageManager.PERMISSION_GRANTED);
                }
            }
            if (granted) {
                startApp();
            } else {
                ToastUtil.show(R.string.Toast_Permission_Denied);
                handler.removeCallbacksAndMessages(null);
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    private void checkTerminalId() {
        // Registration failure is not fatal: both outcomes continue to autoLogin.
        ssoApiUnit.doRegisterDevice(new CommonApiListener<RegisterDeviceBean>() {
            @Override
            public void onSuccess(RegisterDeviceBean result) {
                autoLogin();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                autoLogin();
            }
        });
    }

    private void autoLogin() {
        if (destroyed) return;
        // Pads the splash to DELAY_TIME in total: if 300 ms have passed since startApp the jump
        // waits 700 ms, and after 1500 ms the wait is clamped to 0 and runs at once.
        long costTime = System.currentTimeMillis() - saveStartTime;
        long leftTime = DELAY_TIME - costTime;
        if (leftTime < 0) leftTime = 0;

        // 根据存储的APPToken判断是否登录过
        if (!TextUtils.isEmpty(Preference.getPreferences().getAppToken())) {
            getMQTTInfo();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 没有登录过，跳转登录页面
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                }
            }, leftTime);
        }
    }

    private void getMQTTInfo() {
        ssoApiUnit.doTokenToMqtt(new CommonApiListener<TokenToMqttBean>() {
            @Override
            public void onSuccess(TokenToMqttBean result) {
                // Only a non-null result with state 0 counts as success; any other state is
                // handled like a network failure.
                if (result != null && result.state == 0) {
                    // 缓存MQTT信息
                    ssoApiUnit.onLoginSuccess(result.mqttInfo);

                    // User info is requested but not awaited; the jump to MainActivity is
                    // scheduled regardless of its outcome.
                    getUserInfo();
                    long costTime = System.currentTimeMillis() - saveStartTime;
                    long leftTime = DELAY_TIME - costTime;
                    if (leftTime < 0) leftTime = 0;
                    // Same remaining-time calculation as autoLogin, measured after the MQTT
                    // exchange, so a slow exchange shortens or removes the wait.
                    if (!destroyed) handler.postDelayed(startHomeTask, leftTime);
                } else {
                    // 失败跳转到登录界面
                    MainApplication.getApplication().logout(true, 2);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // 失败跳转到登录界面
                MainApplication.getApplication().logout(true, 2);
            }
        });
    }

    private void getUserInfo() {
        UserApiUnit.getInstance().getUserInfo(new CommonApiListener<UserBean>() {
            @Override
            public void onSuccess(UserBean result) {

            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // 获取用户信息失败（family id等信息），不影响后面的操作
            }
        });
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initView() {

    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onClickView(View view) {

    }

}
