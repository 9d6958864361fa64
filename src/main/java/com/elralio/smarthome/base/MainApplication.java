/*
 * Process-wide entry point, kept in a static field so any class can reach it through
 * getApplication(). onCreate builds the shared objects first (LocalInfo, OkGo common headers, the
 * MQTT manager and the caches) and only then tells the modules. That way modules can already use
 * the getters. A lifecycle callback keeps a list of live activities, which logout walks to close
 * the ones that ask for it.
 */
package com.elralio.smarthome.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.elralio.smarthome.entity.LocalInfo;
import com.elralio.smarthome.lifecycle.AppLifecycleManager;
import com.elralio.smarthome.support.area.AreaCache;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.mqtt.MQTTManager;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 启动时生成本机信息(LocalInfo)，用保存的终端ID和token初始化OkGo的公共请求头，创建MQTT连接管理
 * 和设备、区域缓存，并通知各模块。logout清除账号状态并可跳转到登录页。
 */
public class MainApplication extends Application {

    /**
     * SharedPreferences file and key that keep the install ID across launches, until the app data
     * is cleared.
     */
    private static final String LOCAL_INFO_PREFERENCE = "local_info";
    private static final String KEY_APP_ID = "app_id";

    /**
     * Null until onCreate runs.
     */
    private static MainApplication application;

    /**
     * 登录成功（手动登录或启动时自动登录）后为true，退出登录后为false
     */
    public static boolean loginSuccess = false;

    private LocalInfo localInfo;
    private MQTTManager mqttManager;
    private DeviceCache deviceCache;
    private AreaCache areaCache;

    /**
     * 已创建、未销毁的Activity，退出登录时关闭其中finishWhenLogout的
     */
    private final List<Activity> activities = new ArrayList<>();

    public static MainApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that anything reached during the rest of onCreate can already call
        // getApplication().
        application = this;
        localInfo = createLocalInfo();

        OkGo.getInstance().init(this);
        HttpHeaders headers = new HttpHeaders();
        // The headers come from the saved values once, at startup, and empty values are left out.
        // On a fresh install neither header is sent until some other code adds them.
        String terminalId = Preference.getPreferences().getTerminalId();
        if (!TextUtils.isEmpty(terminalId)) {
            headers.put("W-TID", terminalId);
        }
        String token = Preference.getPreferences().getAppToken();
        if (!TextUtils.isEmpty(token)) {
            headers.put("W-TOKEN", token);
        }
        // Common headers are attached to every later OkGo request.
        OkGo.getInstance().addCommonHeaders(headers);

        mqttManager = new MQTTManager();
        deviceCache = new DeviceCache();
        areaCache = new AreaCache();

        // Activities are added when created and removed when destroyed, so the list holds only
        // activities that are still alive.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });

        // Runs last, after the MQTT manager and the caches exist, so modules can fetch them here.
        AppLifecycleManager.onApplicationCreated(this);
    }

    private LocalInfo createLocalInfo() {
        LocalInfo info = new LocalInfo();
        // 本次安装的ID，第一次启动时生成并保存
        SharedPreferences sp = getSharedPreferences(LOCAL_INFO_PREFERENCE, MODE_PRIVATE);
        String appID = sp.getString(KEY_APP_ID, null);
        if (TextUtils.isEmpty(appID)) {
            // A random UUID with its dashes removed gives 32 hex characters.
            appID = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_APP_ID, appID).apply();
        }
        info.appID = appID;
        info.appLang = Locale.getDefault().getLanguage();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            info.appVersion = packageInfo.versionName;
            info.appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            info.appVersion = "";
            info.appVersionCode = 0;
        }
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is empty, deviceId falls back to the install ID.
        info.deviceId = TextUtils.isEmpty(androidId) ? appID : androidId;
        info.os = "android";
        info.osVersion = Build.VERSION.RELEASE;
        info.market = readChannel();
        return info;
    }

    /**
     * 渠道名取自Manifest的meta-data UMENG_CHANNEL，没有时为official
     */
    private String readChannel() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String channel = appInfo.metaData.getString("UMENG_CHANNEL");
                if (!TextUtils.isEmpty(channel)) {
                    return channel;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "official";
    }

    public LocalInfo getLocalInfo() {
        return localInfo;
    }

    public MQTTManager getMqttManager() {
        return mqttManager;
    }

    public DeviceCache getDeviceCache() {
        return deviceCache;
    }

    public AreaCache getAreaCache() {
        return areaCache;
    }

    public void logout(boolean toLogin) {
        // Reason code 0 is a logout the user asked for.
        logout(toLogin, 0);
    }

    /**
     * 退出登录：通知各模块，断开MQTT，清除保存的账号状态、缓存和请求头中的token，关闭
     * finishWhenLogout的页面。
     *
     * @param toLogin    是否打开登录页
     * @param reasonCode 交给登录页的原因：0 主动退出，1 账号在其他手机登录，2 token失效
     */
    public void logout(boolean toLogin, int reasonCode) {
        // 已经退出过（如多个请求都返回token失效）时不再重复处理
        if (!loginSuccess && TextUtils.isEmpty(Preference.getPreferences().getAppToken())) {
            // The first logout sets loginSuccess to false and clears the token. If three requests
            // all return 10301, WApiCallback posts three logouts, and the second and third end
            // here.
            return;
        }
        // Modules are told before clearAccount, so they can still read the account.
        AppLifecycleManager.onLogout();
        mqttManager.disconnect();
        Preference.getPreferences().clearAccount();
        deviceCache.clear();
        areaCache.clear();
        // Only W-TOKEN is removed from the common headers; W-TID is left in place.
        HttpHeaders headers = OkGo.getInstance().getCommonHeaders();
        if (headers != null) {
            headers.remove("W-TOKEN");
        }
        loginSuccess = false;

        // Iterates over a copy, so the destroy callback removing an activity cannot change the
        // list while it is being walked.
        for (Activity activity : new ArrayList<>(activities)) {
            boolean finish = false;
            // Only these two base classes are asked whether to finish; other activities stay open.
            if (activity instanceof BaseSupportActivity) {
                finish = ((BaseSupportActivity) activity).finishWhenLogout();
            } else if (activity instanceof BaseActivity) {
                finish = ((BaseActivity) activity).finishWhenLogout();
            }
            // Activities that are already finishing are skipped, so finish is not called twice.
            if (finish && !activity.isFinishing()) {
                activity.finish();
            }
        }

        if (toLogin) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("reasonCode", reasonCode);
            // NEW_TASK is needed because the activity is started from the Application context, not
            // from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
