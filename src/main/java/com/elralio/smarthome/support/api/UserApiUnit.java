/*
 * Issues the user profile requests through a lazily created singleton: nickname update, avatar
 * upload, profile fetch and lookup by phone. Each one uses WApiCallback, which converts the body
 * into ResponseBean before onSuccess sees it. On success each method passes ResponseBean.data to
 * the listener; on a server failure it passes a code and description. Transport errors always
 * reach the listener as -1 with the Service_Error string. getUserInfo also caches the profile JSON
 * through Preference and posts an AccountEvent on the default EventBus, so other subscribers learn
 * of the refresh.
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
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.event.AccountEvent;
import com.elralio.smarthome.support.preference.Preference;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class UserApiUnit {

    private static UserApiUnit instance;

    /**
     * Lazy singleton. The inner null check under the class lock stops two racing threads from each
     * constructing an instance.
     */
    public static UserApiUnit getInstance() {
        if (instance == null) {
            synchronized (UserApiUnit.class) {
                if (instance == null) {
                    instance = new UserApiUnit();
                }
            }
        }
        return instance;
    }

    private UserApiUnit() {
    }

    /**
     * Sends the nickname as a JSON body such as {"nick":"Ann"} and passes the same string to
     * WApiCallback. A server failure is reported with code -1 rather than the server's result
     * code, so callers cannot tell kinds of failure apart here.
     */
    public void updateUserInfo(String nickname, final CommonApiListener listener) {
        HashMap<String, String> param = new HashMap<>();
        param.put("nick", nickname);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(param);
        String content = jsonObject.toJSONString();
        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_user_update_info).upJson(content);

        request.execute(new WApiCallback<ResponseBean<Object>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(-1, resp.resultDesc);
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
     * Uploads the file at path as the multipart field "file". An empty string goes to WApiCallback
     * because there are no other parameters to pass on.
     */
    public void uploadAvatar(String path, final CommonApiListener<Object> listener) {
        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_user_update_avatar)
                .params("file", new File(path));
        request.execute(new WApiCallback<ResponseBean<Object>>("") {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(resp.getResultCode(), resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }

    public void getUserInfo(final CommonApiListener<UserBean> listener) {
        HashMap<String, String> param = new HashMap<>();
        // The app token is read from Preference at call time and sent as a query parameter.
        param.put("token", Preference.getPreferences().getAppToken());
        GetRequest request = OkGo.<ResponseBean<UserBean>>get(ApiConstant.url_user_info).params(param);

        request.execute(new WApiCallback<ResponseBean<UserBean>>(param) {
            @Override
            public void onSuccess(Response<ResponseBean<UserBean>> response) {
                ResponseBean<UserBean> resp = response.body();
                if (resp.isSuccess()) {
                    String str = JSON.toJSONString(resp.data);
                    // The order matters: the profile is cached first, then the listener runs, then
                    // an AccountEvent of type 1 is posted. This way the listener and the event
                    // subscribers can all read the stored account.
                    Preference.getPreferences().saveCurrentAccountInfo(str);
                    listener.onSuccess(resp.data);
                    EventBus.getDefault().post(new AccountEvent(1, resp.data));
                } else {
                    listener.onFail(resp.getResultCode(), resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<UserBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    public void getUserInfoByPhone(String phone, final CommonApiListener<UserBean> listener) {
        HashMap<String, String> param = new HashMap<>();
        param.put("phone", phone);
        // The country code is fixed at 86, so the lookup always uses that prefix.
        param.put("phoneCountryCode", "86");
        GetRequest request = OkGo.<ResponseBean<UserBean>>get(ApiConstant.url_get_user_info_by_phone).params(param);

        request.execute(new WApiCallback<ResponseBean<UserBean>>(param) {
            @Override
            public void onSuccess(Response<ResponseBean<UserBean>> response) {
                ResponseBean<UserBean> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(resp.getResultCode(), resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<UserBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }
}
