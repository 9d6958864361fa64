/*
 * Wraps the cloud endpoints for sharing devices between accounts: reading who a device is shared
 * with, sharing one or several devices with a grantee, revoking a share, and listing the user's
 * devices with their share state. Each call adds the current user id from Preference as uid, sends
 * lookups as GET parameters and changes as JSON POST bodies, and reports through a
 * CommonApiListener. Nothing is stored locally. Every failure reaches the listener with code -1,
 * whether the server refused or the request failed, so callers can tell them apart only by
 * message. The W-TID and W-TOKEN headers set in SSOApiUnit ride along through OkGo's common
 * headers.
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
import com.elralio.smarthome.support.api.bean.DeviceShareInfoListBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.api.bean.ShareUserListBean;
import com.elralio.smarthome.support.preference.Preference;

import java.util.HashMap;
import java.util.List;

/**
 * Kept as one lazily created instance with no per-call fields; each method reads what it needs
 * from Preference at call time.
 */
public class ShareApiUnit {

    /**
     * Creates the instance under the class lock with a second null check, the same pattern as
     * SSOApiUnit; the field it fills is declared just below.
     */
    public static ShareApiUnit getInstance() {
        if (instance == null) {
            synchronized (ShareApiUnit.class) {
                if (instance == null) {
                    instance = new ShareApiUnit();
                }
            }
        }
        return instance;
    }

    private static ShareApiUnit instance;

    private ShareApiUnit() {

    }

    /**
     * 获取设备的分享用户信息
     *
     * @param thingId  设备ID
     * @param listener 回调
     */
    public void getShareUserInfo(String thingId, final CommonApiListener<ShareUserBean> listener) {
        // The uid is read from Preference when the call is made, so it reflects the account most
        // recently saved by SSOApiUnit.saveAccount.
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", thingId);
        GetRequest request = OkGo.<ResponseBean<ShareUserBean>>get(ApiConstant.url_get_share_user_info);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<ShareUserBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<ShareUserBean>> response) {
                ResponseBean<ShareUserBean> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    // The server's own result code is dropped here, as in every method of this
                    // class; the listener gets -1 with the server's message.
                    listener.onFail(-1, bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<ShareUserBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * Same request parameters as getShareUserInfo, sent to a different endpoint and parsed as a
     * ShareUserListBean instead of a ShareUserBean.
     */
    public void getShareUsers(String thingId, final CommonApiListener<ShareUserListBean> listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", thingId);
        GetRequest request = OkGo.<ResponseBean<ShareUserListBean>>get(ApiConstant.url_get_share_users);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<ShareUserListBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<ShareUserListBean>> response) {
                ResponseBean<ShareUserListBean> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(-1, bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<ShareUserListBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 分享设备给指定账户
     *
     * @param thingId  需要分享的设备ID
     * @param listener 回调
     */
    public void shareDevice(String thingId, String granteeId, final CommonApiListener<Object> listener) {
        // uid, thingId and granteeId go up as one flat JSON object converted from the map.
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", thingId);
        params.put("granteeId", granteeId);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String requestBody = jsonObject.toJSONString();
        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_share_thing);
        request.upJson(requestBody);
        request.execute(new WApiCallback<ResponseBean<Object>>(requestBody) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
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
     * 分享多台设备给同一个账户
     *
     * @param thingIds 需要分享的设备id 列表
     * @param listener 回调
     */
    public void shareDeviceBatch(List<String> thingIds, String granteeId, final CommonApiListener<Object> listener) {
        // The body is built directly as a JSONObject, so the id list serializes as a JSON array.
        // For example, ids d1 and d2 give "thingIds":["d1","d2"], with uid and granteeId beside it
        // in the same body.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", Preference.getPreferences().getUserID());
        jsonObject.put("thingIds", thingIds);
        jsonObject.put("granteeId", granteeId);
        String requestBody = jsonObject.toJSONString();
        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_batch_share_thing);
        request.upJson(requestBody);
        request.execute(new WApiCallback<ResponseBean<Object>>(requestBody) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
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
     * 停止向指定账户分享设备
     *
     * @param thingId  设备ID
     * @param listener 回调
     */
    public void stopShareDevice(String thingId, String granteeId, final CommonApiListener<Object> listener) {
        // Mirrors shareDevice: the same three fields are posted to the unshare endpoint instead.
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", thingId);
        params.put("granteeId", granteeId);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String requestBody = jsonObject.toJSONString();
        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_unshare_thing);
        request.upJson(requestBody);
        request.execute(new WApiCallback<ResponseBean<Object>>(requestBody) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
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
     * 查询云端设备及其分享状态
     *
     * @param listener 回调函数
     */
    public void getDevicesWithShareInfo(final CommonApiListener<DeviceShareInfoListBean> listener) {
        // Only uid is sent; the answer is parsed into one DeviceShareInfoListBean and handed to
        // the listener as is.
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        GetRequest request = OkGo.<ResponseBean<DeviceShareInfoListBean>>get(ApiConstant.url_get_all_devices_with_share_info);
        request.params(params);
        request.execute(new WApiCallback<ResponseBean<DeviceShareInfoListBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceShareInfoListBean>> response) {
                ResponseBean<DeviceShareInfoListBean> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(-1, bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceShareInfoListBean>> response) {
                super.onError(response);
                // Request failures report the localized Service_Error text with the same -1 code
                // used for server rejections.
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }


}
