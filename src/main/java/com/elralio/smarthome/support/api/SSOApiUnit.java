/*
 * Wraps the account endpoints of the cloud service. These cover registering this install as a
 * terminal, phone login by password or SMS code, registration, password reset, sending and
 * checking verification codes, logout, and fetching MQTT details by token. Each request method
 * builds its parameters and sends them through OkGo, either as a JSON POST body or as GET query
 * parameters, then reports through a CommonApiListener: the response data on success, or a code
 * plus message on failure. The login, registration and reset paths share one tail: saveAccount
 * stores the token, user id and keys in Preference and in OkGo's common headers, then
 * onLoginSuccess marks the session logged in, connects MQTT and refreshes the area and device
 * caches. saveAccount reads back the terminal id that doRegisterDevice stores, so terminal
 * registration has to come first for W-TID to carry a value.
 */
package com.elralio.smarthome.support.api;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.entity.LocalInfo;
import com.elralio.smarthome.lifecycle.AppLifecycleManager;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.sso.MqttInfoBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterDeviceBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.api.bean.sso.TokenToMqttBean;
import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.MQTTManager;
import com.elralio.smarthome.support.mqtt.Topic;
import com.elralio.smarthome.support.mqtt.parser.DataMessageParser;
import com.elralio.smarthome.support.mqtt.parser.NoticeMessageParser;
import com.elralio.smarthome.support.mqtt.parser.PushMessageParser;
import com.elralio.smarthome.support.mqtt.parser.StatusMessageParser;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.MD5Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields beyond its own instance, so all state it touches lives in Preference, OkGo's
 * global headers and MainApplication.
 */
public class SSOApiUnit {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static SSOApiUnit instance;

    private SSOApiUnit() {
    }

    /**
     * The second null check inside the lock lets a thread that waited on the lock reuse the object
     * built by the thread ahead of it instead of building another.
     */
    public static SSOApiUnit getInstance() {
        if (instance == null) {
            synchronized (SSOApiUnit.class) {
                if (instance == null) {
                    instance = new SSOApiUnit();
                }
            }
        }
        return instance;
    }

    /**
     * Registers this installation using LocalInfo from MainApplication; the server's deviceId
     * field gets the app id, and imei gets the local device id. On success the returned terminal
     * id is stored and attached as the W-TID header to later OkGo requests. On a rejected response
     * the listener gets -1 and the server's message, not its result code.
     */
    public void doRegisterDevice(final CommonApiListener<RegisterDeviceBean> listener) {
        LocalInfo localInfo = MainApplication.getApplication().getLocalInfo();
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", localInfo.appID);
        params.put("appLang", localInfo.appLang);
        params.put("appVersion", localInfo.appVersion);
        params.put("imei", localInfo.deviceId);
        params.put("osType", localInfo.os);
        params.put("osVersion", localInfo.osVersion);
        params.put("market", localInfo.market);
        // fastjson turns the map into a JSONObject; its string form is both the POST body and the
        // value passed to WApiCallback.
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String requestBody = jsonObject.toJSONString();
        PostRequest request = OkGo.<ResponseBean<RegisterDeviceBean>>post(ApiConstant.url_terminal);
        request.upJson(requestBody);
        request.execute(new WApiCallback<ResponseBean<RegisterDeviceBean>>(requestBody) {
            @Override
            public void onSuccess(Response<ResponseBean<RegisterDeviceBean>> response) {
                ResponseBean<RegisterDeviceBean> bean = response.body();
                if (bean.isSuccess()) {
                    // The id is stored first and read back on the next line, so the header carries
                    // the value exactly as Preference holds it.
                    Preference.getPreferences().saveTerminalId(bean.data.terminalId);
                    // OkGo may have no common headers yet, in which case a fresh set is made;
                    // addCommonHeaders then puts W-TID into the global headers used by requests
                    // issued afterwards.
                    HttpHeaders headers = OkGo.getInstance().getCommonHeaders();
                    if (headers == null) {
                        headers = new HttpHeaders();
                    }
                    headers.put("W-TID", Preference.getPreferences().getTerminalId());
                    OkGo.getInstance().addCommonHeaders(headers);
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(-1, bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<RegisterDeviceBean>> response) {
                // super.onError runs the shared callback handling first. The listener then gets -1
                // and the localized Service_Error text, the same pair every request method here
                // reports when the request itself fails.
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /************************************** 手机登录相关 Start *****************************************/
    public void doLoginByPhone(String phoneStr, String password, final CommonApiListener<RegisterPhoneBean> listener) {
        // Password login sends the fixed country code "86" and an MD5 hash of the plain password
        // as a JSON body. On success, saveAccount and onLoginSuccess run before the listener is
        // told, so the listener already sees headers, preferences and MQTT set up. On rejection
        // the server's result code and message are passed through.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("phoneCountryCode", "86");
        params.put("password", MD5Util.encrypt(password));// 登录时输入的密码是明文 所以要加密
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String requestBody = jsonObject.toJSONString();
        PostRequest request = OkGo.<ResponseBean<RegisterPhoneBean>>post(ApiConstant.url_login_by_phone);
        request.upJson(requestBody);
        request.execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(requestBody) {
            @Override
            public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                ResponseBean<RegisterPhoneBean> bean = response.body();
                if (bean.isSuccess()) {
                    saveAccount(bean.data);
                    onLoginSuccess(bean.data.mqttInfo);
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }

    /**
     * Same login tail as doLoginByPhone, but the phone, country code and SMS code travel as GET
     * query parameters rather than a JSON body.
     */
    public void doLoginByVerifyCode(String phoneStr, String code, final CommonApiListener<RegisterPhoneBean> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("phoneCountryCode", "86");
        params.put("authCode", code);
        GetRequest request = OkGo.<ResponseBean<RegisterPhoneBean>>get(ApiConstant.url_login_by_verifycode);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                ResponseBean<RegisterPhoneBean> bean = response.body();
                if (bean.isSuccess()) {
                    saveAccount(bean.data);
                    onLoginSuccess(bean.data.mqttInfo);
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * Asks the server to send a login code; nothing is stored locally, and the listener gets
     * whatever data the server returns.
     */
    public void getVerifyCodeForLogin(String phoneStr, final CommonApiListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("phoneCountryCode", "86");
        GetRequest request = OkGo.<ResponseBean<Object>>get(ApiConstant.url_login_send_verifycode);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<Object>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }
    /************************************** 手机登录相关 End *****************************************/

    public void doTokenToMqtt(final CommonApiListener<TokenToMqttBean> listener) {
        // Sends the saved app token as a query parameter to fetch MQTT connection details. Unlike
        // the login paths, the result is only handed to the listener, and any connecting is left
        // to the caller.
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", Preference.getPreferences().getAppToken());
        GetRequest<ResponseBean<TokenToMqttBean>> request = OkGo.get(ApiConstant.url_mqtt_by_token);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<TokenToMqttBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<TokenToMqttBean>> response) {
                ResponseBean<TokenToMqttBean> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<TokenToMqttBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }

    /**
     * Sends the saved token to the logout endpoint. Local teardown through
     * MainApplication.logout(true) happens only after the server confirms, and before the listener
     * is told; on any failure local state stays as it was.
     */
    public void logout(final CommonApiListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", Preference.getPreferences().getAppToken());
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String requestBody = jsonObject.toJSONString();
        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_logout);
        request.upJson(requestBody);
        request.execute(new WApiCallback<ResponseBean<Object>>(requestBody) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    MainApplication.getApplication().logout(true);
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * The password is hashed with MD5Util exactly as doLoginByPhone does, so the value registered
     * matches what later logins send. A successful registration logs the user straight in through
     * saveAccount and onLoginSuccess.
     */
    public void doRegisterByPhone(String phoneStr, String passwordStr, String verifyCode, final CommonApiListener<RegisterPhoneBean> listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("phoneCountryCode", "86");
        params.put("password", MD5Util.encrypt(passwordStr));
        params.put("authCode", verifyCode);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String requestBody = jsonObject.toJSONString();
        PostRequest request = OkGo.<ResponseBean<RegisterPhoneBean>>post(ApiConstant.url_reg_by_phone);
        request.upJson(requestBody);
        request.execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(requestBody) {
            @Override
            public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                ResponseBean<RegisterPhoneBean> bean = response.body();
                if (bean.isSuccess()) {
                    saveAccount(bean.data);
                    onLoginSuccess(bean.data.mqttInfo);
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * Requests a registration code; same shape as getVerifyCodeForLogin but against the
     * registration endpoint, and it only reports the outcome.
     */
    public void getVerifyCodeForRegister(String phoneStr, final CommonApiListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("phoneCountryCode", "86");
        GetRequest request = OkGo.<ResponseBean<Object>>get(ApiConstant.url_reg_send_verifycode);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<Object>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }

    /**
     * Checks a registration code on its own; doRegisterByPhone still sends the code again as
     * authCode, so this check does not replace that one.
     */
    public void checkVerifyCodeForRegister(String phoneStr, String verifyCode, final CommonApiListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("phoneCountryCode", "86");
        params.put("authCode", verifyCode);
        GetRequest request = OkGo.<ResponseBean<Object>>get(ApiConstant.url_reg_check_verifycode);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<Object>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * Sets a new password using the SMS code, hashed as in the other password calls. A successful
     * reset also logs in with the returned account, exactly as a password login would.
     */
    public void resetPassword(String phoneStr, String passwordStr, String verifyCode, final CommonApiListener<RegisterPhoneBean> listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("phoneCountryCode", "86");
        params.put("password", MD5Util.encrypt(passwordStr));
        params.put("authCode", verifyCode);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String requestBody = jsonObject.toJSONString();
        PostRequest request = OkGo.<ResponseBean<RegisterPhoneBean>>post(ApiConstant.url_reset_password);
        request.upJson(requestBody);
        request.execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(requestBody) {
            @Override
            public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                ResponseBean<RegisterPhoneBean> bean = response.body();
                if (bean.isSuccess()) {
                    saveAccount(bean.data);
                    onLoginSuccess(bean.data.mqttInfo);
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }

    /**
     * Requests a code for a password reset and only reports the outcome.
     */
    public void getVerifyCodeForResetPassword(String phoneStr, final CommonApiListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("phoneCountryCode", "86");
        GetRequest request = OkGo.<ResponseBean<Object>>get(ApiConstant.url_reset_password_send_verifycode);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<Object>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }

    /**
     * Checks a reset code with the same phone, country code and authCode that resetPassword later
     * sends alongside the new password.
     */
    public void checkVerifyCodeForResetPassword(String phoneStr, String verifyCode, final CommonApiListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("phoneCountryCode", "86");
        params.put("authCode", verifyCode);
        GetRequest request = OkGo.<ResponseBean<Object>>get(ApiConstant.url_reset_password_check_verifycode);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<Object>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /************************************** 手机号登录获取MQTT信息并连接MQTT服务器相关 Start *****************************************/
    public void onLoginSuccess(MqttInfoBean mqttInfo) {
        // This is the shared tail of every successful login, registration and reset. Callers run
        // saveAccount first because connectMQTT reads the user id and token back from Preference.
        // The stored login flag is set here before connecting, while MainApplication.loginSuccess
        // is set only at the very end, after the cache refreshes have been started.
        Preference.getPreferences().saveIsLogin(true);
        connectMQTT(mqttInfo);
        //登陆后 从服务器中拉取区域和设备信息
        AreaApiUnit.getInstance().refreshAreaCacheNet(null);
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
        AppLifecycleManager.onLoginSuccess();
        MainApplication.loginSuccess=true;

    }

    /**
     * 根据服务器信息连接MQTT.
     *
     * @param mqttInfo 服务器信息
     */
    private void connectMQTT(MqttInfoBean mqttInfo) {
        // A null mqttInfo skips the connection without any report, while onLoginSuccess still
        // marks the user as logged in.
        if (mqttInfo != null) {
            MQTTManager mqttManager = MainApplication.getApplication().getMqttManager();
            // The will payload is built from the saved token and wrapped by
            // CipherUtil.createCloudMessage. It is set before connect because an MQTT last-will
            // travels in the connect request itself.
            String will_payload = MQTTCmdHelper.createCloudWill(Preference.getPreferences().getAppToken());
            String will_data = CipherUtil.createCloudMessage(will_payload);
            mqttManager.setWill("biz/user/al_app/" + Preference.getPreferences().getUserID() + "/will", will_data, 1, false);
            List<Topic> topics = new ArrayList<>();
            // Each topic sits under biz/user/al_app/<userId>/ and is paired with its own parser;
            // MQTTManager receives the whole list on connect.
            topics.add(new Topic("biz/user/al_app/" + Preference.getPreferences().getUserID() + "/data", new DataMessageParser()));
            topics.add(new Topic("biz/user/al_app/" + Preference.getPreferences().getUserID() + "/status", new StatusMessageParser()));
            topics.add(new Topic("biz/user/al_app/" + Preference.getPreferences().getUserID() + "/push", new PushMessageParser()));
            // Only the notice topic adds this install's appID. For example, user id u1 and appID
            // a1 give biz/user/al_app/u1/a1/notice, so notices are addressed per installation
            // while data, status and push are per user.
            topics.add(new Topic("biz/user/al_app/" + Preference.getPreferences().getUserID() + "/" + MainApplication.getApplication().getLocalInfo().appID + "/notice", new NoticeMessageParser()));
            // The broker address joins host and port with a colon; host h and port 1883 become
            // h:1883. User, password and protocal are passed through from mqttInfo unchanged.
            mqttManager.connect(mqttInfo.user, mqttInfo.passwd, mqttInfo.host + ":" + mqttInfo.port, mqttInfo.protocal, topics);
        }
    }

    /**
     * 保存AccessToken、用户ID及云端密钥
     */
    private void saveAccount(RegisterPhoneBean registerBean) {
        // Headers are updated before the token is persisted, so OkGo requests issued after this
        // carry W-TOKEN for the new account. W-TID is re-read from the value doRegisterDevice
        // stored.
        HttpHeaders headers = OkGo.getInstance().getCommonHeaders();
        if (headers == null) {
            headers = new HttpHeaders();
        }
        headers.put("W-TID", Preference.getPreferences().getTerminalId());
        headers.put("W-TOKEN", registerBean.token);
        OkGo.getInstance().addCommonHeaders(headers);
        // The token, user id and secret key persist in Preference, where connectMQTT, logout,
        // doTokenToMqtt and the ShareApiUnit calls read them back.
        Preference.getPreferences().saveAppToken(registerBean.token);
        Preference.getPreferences().saveUserID(registerBean.uId);
        Preference.getPreferences().saveCloudSecretKey(registerBean.secretKey);
        // The hash is taken before the empty check, and only its last 16 characters are used
        // below. The substring runs from length minus 16 to length, so a 32-character string
        // yields characters 16 through 31.
        String md5Str = MD5Util.encrypt(registerBean.uId);
        if (!TextUtils.isEmpty(registerBean.uId)) {
            // The bytes saved as the cloud AES key come from Base64-decoding one string:
            // secretKey, then those 16 hash characters, then "==". When uid is empty this step is
            // skipped and no AES key is saved.
            byte[] bytes = Base64.decode(registerBean.secretKey + md5Str.substring(md5Str.length() - 16, md5Str.length()) + "==", Base64.NO_WRAP);
            Preference.getPreferences().saveCloudAESKey(bytes);
        }
    }
}
