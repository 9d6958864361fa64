/*
 * Keeps the terminal id, login token, user id, cloud keys, account JSON and alarm-push switch in
 * one private SharedPreferences file, behind a lazily created instance shared by the whole
 * process. Each setter opens its own editor and calls apply(), so later getters see the new value
 * at once while the disk write runs in the background. String getters return "" for a missing key
 * and boolean getters return false, with two exceptions: the AES key, which is read back as bytes
 * or null, and the alarm-push switch, which defaults to on. clearAccount() drops the login state
 * in a single edit.
 */
package com.elralio.smarthome.support.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elralio.smarthome.base.MainApplication;

/**
 * App settings and account state, kept in one SharedPreferences file. Strings default to "".
 */
public class Preference {

    /**
     * The file name on disk; renaming it would leave every value saved earlier behind in the old
     * file.
     */
    private static final String PREFERENCE_NAME = "smarthome_preference";

    /**
     * These strings are the stored key names; changing one makes the value saved under the old
     * name unreachable.
     */
    private static final String KEY_TERMINAL_ID = "terminal_id";
    private static final String KEY_APP_TOKEN = "app_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CLOUD_SECRET_KEY = "cloud_secret_key";
    private static final String KEY_CLOUD_AES_KEY = "cloud_aes_key";
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_THIRD_PARTY_LOGIN = "third_party_login";
    private static final String KEY_CURRENT_ACCOUNT_ID = "current_account_id";
    private static final String KEY_CURRENT_ACCOUNT_INFO = "current_account_info";
    private static final String KEY_TC_ACCOUNT_INFO = "tc_account_info";
    private static final String KEY_ALARM_PUSH = "alarm_push";

    /**
     * volatile so the double-checked lock in getPreferences() cannot hand another thread a
     * reference to a half-built instance.
     */
    private static volatile Preference instance;

    private final SharedPreferences sp;

    private Preference(Context context) {
        // The application context is held, not the caller's, so this long-lived object does not
        // keep an Activity alive.
        sp = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds the instance on first use from MainApplication.getApplication(); the second null
     * check inside the lock stops two threads that both passed the first check from each creating
     * one.
     */
    public static Preference getPreferences() {
        if (instance == null) {
            synchronized (Preference.class) {
                if (instance == null) {
                    instance = new Preference(MainApplication.getApplication());
                }
            }
        }
        return instance;
    }

    /**
     * apply() updates the in-memory map at once, writes to disk asynchronously and reports no
     * success flag.
     */
    private void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * 清除登录账号的状态（token、用户ID、云端密钥、账号信息、对讲账号、登录标记）。
     * 终端ID、当前手机号（登录页回填）和推送开关保留。
     */
    public void clearAccount() {
        // All removals share one editor and one apply(), so they take effect together rather than
        // leaving a token gone while the login flag is still set.
        sp.edit()
                .remove(KEY_APP_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_CLOUD_SECRET_KEY)
                .remove(KEY_CLOUD_AES_KEY)
                .remove(KEY_CURRENT_ACCOUNT_INFO)
                .remove(KEY_TC_ACCOUNT_INFO)
                .remove(KEY_IS_LOGIN)
                .remove(KEY_AUTO_LOGIN)
                .remove(KEY_THIRD_PARTY_LOGIN)
                .apply();
    }

    /****************************** 终端 ******************************/
    public void saveTerminalId(String terminalId) {
        putString(KEY_TERMINAL_ID, terminalId);
    }

    public String getTerminalId() {
        return sp.getString(KEY_TERMINAL_ID, "");
    }

    /****************************** 账号 ******************************/
    public void saveAppToken(String token) {
        putString(KEY_APP_TOKEN, token);
    }

    public String getAppToken() {
        return sp.getString(KEY_APP_TOKEN, "");
    }

    public void saveUserID(String userID) {
        putString(KEY_USER_ID, userID);
    }

    public String getUserID() {
        return sp.getString(KEY_USER_ID, "");
    }

    public void saveCloudSecretKey(String secretKey) {
        putString(KEY_CLOUD_SECRET_KEY, secretKey);
    }

    /**
     * 云端消息的 AES 密钥（原始字节，按 Base64 存放）
     */
    public void saveCloudAESKey(byte[] key) {
        // A null key stores null, which SharedPreferences treats as removing the entry; NO_WRAP
        // keeps the text on one line and must match the flag used when decoding.
        putString(KEY_CLOUD_AES_KEY, key == null ? null : Base64.encodeToString(key, Base64.NO_WRAP));
    }

    /**
     * 未保存时返回 null
     */
    public byte[] getCloudAESKey() {
        // Defaults to null here, unlike the other getters, and an empty stored string is also
        // treated as absent.
        String value = sp.getString(KEY_CLOUD_AES_KEY, null);
        if (value == null || value.isEmpty()) {
            return null;
        }
        return Base64.decode(value, Base64.NO_WRAP);
    }

    public void saveIsLogin(boolean isLogin) {
        putBoolean(KEY_IS_LOGIN, isLogin);
    }

    public boolean isLogin() {
        // false when never saved, so a fresh install starts logged out.
        return sp.getBoolean(KEY_IS_LOGIN, false);
    }

    public void saveAutoLogin(boolean autoLogin) {
        putBoolean(KEY_AUTO_LOGIN, autoLogin);
    }

    public void saveThirdPartyLogin(boolean thirdPartyLogin) {
        putBoolean(KEY_THIRD_PARTY_LOGIN, thirdPartyLogin);
    }

    /**
     * 当前账号（手机号）
     */
    public void saveCurrentAccountID(String accountID) {
        putString(KEY_CURRENT_ACCOUNT_ID, accountID);
    }

    public String getCurrentAccountID() {
        return sp.getString(KEY_CURRENT_ACCOUNT_ID, "");
    }

    /**
     * 当前账号的用户信息（UserBean 的 JSON）
     */
    public void saveCurrentAccountInfo(String accountInfo) {
        putString(KEY_CURRENT_ACCOUNT_INFO, accountInfo);
    }

    public String getCurrentAccountInfo() {
        return sp.getString(KEY_CURRENT_ACCOUNT_INFO, "");
    }

    /**
     * 对讲账号信息（TcAccountBean 的 JSON），空串表示没有
     */
    public void saveTcAccountInfo(String tcAccountInfo) {
        putString(KEY_TC_ACCOUNT_INFO, tcAccountInfo);
    }

    public String getTcAccountInfo() {
        return sp.getString(KEY_TC_ACCOUNT_INFO, "");
    }

    /****************************** 设置 ******************************/
    public void saveAlarmPush(boolean alarmPush) {
        putBoolean(KEY_ALARM_PUSH, alarmPush);
    }

    /**
     * 告警推送开关，默认开
     */
    public boolean getAlarmPush() {
        return sp.getBoolean(KEY_ALARM_PUSH, true);
    }
}
