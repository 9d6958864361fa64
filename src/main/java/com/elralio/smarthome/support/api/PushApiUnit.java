/*
 * Wraps the four push-notification settings calls to the backend behind a lazily created
 * singleton. Two calls read push settings with GET query parameters, either for all of a user's
 * devices or for one device. The other two switch pushing on or off, user-wide or per device, by
 * posting a JSON body. Every request carries the user id held in Preference at call time. Results
 * reach the caller only through the CommonApiListener: onSuccess gets the response data, and
 * onFail gets either the server's description or a localized service-error string after an error.
 * Reading the user-level settings also writes the alarm-push flag back into Preference.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.UserPushInfo;
import com.elralio.smarthome.support.preference.Preference;

import java.util.HashMap;

public class PushApiUnit {

    private static PushApiUnit instance;
    private PushApiUnit() {

    }

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static PushApiUnit getInstance() {
        if (instance == null) {
            synchronized (PushApiUnit.class) {
                if (instance == null) {
                    instance = new PushApiUnit();
                }
            }
        }
        return instance;
    }

    /**
     * 查询用户所有设备的推送设置
     *
     * @param listener listener
     */
    public void getUserPushInfo(final CommonApiListener<UserPushInfo> listener) {
        // 获取请求参数
        final HashMap params = new HashMap();
        params.put("uid", Preference.getPreferences().getUserID());

        // 使用params请求参数
        GetRequest getRequest = OkGo.<ResponseBean<UserPushInfo>>get(ApiConstant.url_user_get_push_info).params(params);
        // Each outcome ends in exactly one listener call. onSuccess calls onSuccess or onFail
        // depending on isSuccess, and onError always calls onFail.
        getRequest.execute(new WApiCallback<ResponseBean<UserPushInfo>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<UserPushInfo>> response) {
                ResponseBean<UserPushInfo> bean = response.body();
                if (bean.isSuccess()) {
                    // 同步告警推送设置到Preference
                    if (bean.data.pushInfos != null && bean.data.pushInfos.size() > 0) {
                        // Only the first entry is used to sync the local flag, and any non-zero
                        // pushFlag counts as enabled: 1 saves true, 0 saves false. A null or empty
                        // list leaves the stored flag unchanged.
                        UserPushInfo.UserPushInfoBean userPushInfoBean = bean.data.pushInfos.get(0);
                        Preference.getPreferences().saveAlarmPush(userPushInfoBean.pushFlag != 0);
                    }
                    // The listener still receives the data when the preference sync was skipped.
                    listener.onSuccess(bean.data);
                } else {
                    // Unlike the two setters, this passes on the server's own result code rather
                    // than -1.
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<UserPushInfo>> response) {
                super.onError(response);
                // The base callback's error handling runs first. Then -1 with the app's localized
                // service-error text tells the caller that no server result arrived.
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 设置用户的推送开关状态
     *
     * @param listener listener
     */
    public void setUserPushInfo(boolean pushFlag, final CommonApiListener listener) {
        // 获取post参数
        final HashMap params = new HashMap();
        params.put("uid", Preference.getPreferences().getUserID());
        // The flag is sent as the string "1" or "0", not as a JSON boolean. gradeType is "1" here,
        // while setDevicePushInfo sends "2".
        params.put("pushFlag", pushFlag ? "1" : "0");
        params.put("gradeType", "1");
        // fastjson converts the map to a JSONObject, and its text is posted as the request body.
        // The GET methods send a similar map as query parameters instead.
        JSONObject contentJson = (JSONObject) JSON.toJSON(params);
        String content = contentJson.toJSONString();
        // 使用params请求参数
        PostRequest postRequest = OkGo.<ResponseBean<Object>>post(ApiConstant.url_user_set_push_info).upJson(content);
        postRequest.execute(new WApiCallback<ResponseBean<Object>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    // Server-side failures also use -1, the same code as transport errors, so
                    // callers can tell the two apart only by the message.
                    listener.onFail(-1, bean.resultDesc);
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
     * 查询单一设备推送状态
     *
     * @param thingId  设备标识
     * @param listener listener
     */
    public void getDevicePushInfo(String thingId, final CommonApiListener<UserPushInfo> listener) {
        // 获取请求参数
        final HashMap params = new HashMap();
        params.put("uid", Preference.getPreferences().getUserID());
        // Same request as getUserPushInfo plus thingId, but a successful reply is only handed to
        // the listener, with no Preference sync.
        params.put("thingId", thingId);

        // 使用params请求参数
        GetRequest getRequest = OkGo.<ResponseBean<UserPushInfo>>get(ApiConstant.url_device_get_push_info).params(params);
        getRequest.execute(new WApiCallback<ResponseBean<UserPushInfo>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<UserPushInfo>> response) {
                ResponseBean<UserPushInfo> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getResultCode(), bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<UserPushInfo>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 设置特定设备的推送开关状态
     *
     * @param listener listener
     */
    public void setDevicePushInfo(String thingId, boolean pushFlag, final CommonApiListener listener) {
        // 获取post参数
        final HashMap params = new HashMap();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("pushFlag", pushFlag ? "1" : "0");
        // The device-level switch differs from the user-level one by this gradeType value and the
        // added thingId.
        params.put("gradeType", "2");
        params.put("thingId", thingId);
        JSONObject contentJson = (JSONObject) JSON.toJSON(params);
        String content = contentJson.toJSONString();
        // 使用params请求参数
        PostRequest postRequest = OkGo.<ResponseBean<Object>>post(ApiConstant.url_device_set_push_info).upJson(content);
        postRequest.execute(new WApiCallback<ResponseBean<Object>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    // As in setUserPushInfo, a server rejection is reported with -1 and the
                    // server's description.
                    listener.onFail(-1, bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }

}
