/*
 * Wraps three lock-related HTTP calls behind one lazily created shared instance: fetching key
 * details for a device by GET, saving key details as a JSON POST, and uploading an avatar image as
 * a file POST. Each method builds its request and hands it to OkGo with a WApiCallback subclass.
 * When the body reports success, the callback passes the response's data field to
 * listener.onSuccess; otherwise it calls onFail. Errors reported by OkGo go to onFail with code -1
 * and the localized Service_Error text.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.AvatarUrlBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyListBean;

import java.io.File;
import java.util.HashMap;

public class LockApiUnit {

    /**
     * Set on the first getInstance call and reused afterwards; nothing in this class clears it.
     */
    private static LockApiUnit instance = null;

    /**
     * Checks the field once without locking and again inside the class lock, so concurrent first
     * callers construct only one object through this method.
     */
    public static LockApiUnit getInstance(){
        if (instance == null){
            synchronized (LockApiUnit.class){
                if (instance == null){
                    instance = new LockApiUnit();
                }
            }
        }
        return instance;
    }

    private LockApiUnit(){

    }

    /**
     * Sends thingId as a query parameter, unlike the other methods here, which post a body; the
     * same map is also passed to the callback's constructor.
     */
    public void getLockKeyDetails(final String thingId, final CommonApiListener<LockKeyListBean> listener){
        HashMap params = new HashMap();
        params.put("thingId", thingId);
        OkGo.<ResponseBean<LockKeyListBean>>get(ApiConstant.url_get_lock_key_details)
                .params(params)
                .execute(new WApiCallback<ResponseBean<LockKeyListBean>>(params) {
                    @Override
                    public void onSuccess(Response<ResponseBean<LockKeyListBean>> response) {
                        ResponseBean<LockKeyListBean> bean = response.body();
                        // A reply that parsed but reports failure is passed on with code -1 and
                        // the server's resultDesc text.
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else{
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<LockKeyListBean>> response) {
                        // The base callback's error handling runs first; then the listener gets -1
                        // and the localized Service_Error message instead of any server text.
                        super.onError(response);
                        listener.onFail(-1,MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Each argument becomes a JSON field under its own name. With fastjson's default settings,
     * null arguments are left out of the posted text rather than sent as null; a null avatar, for
     * example, yields a body with thingId, name, userId, keyType and keyId only. The listener is
     * raw, so the reply's data is passed through untyped.
     */
    public void saveLockKeyDetails(final String thingId, String name,String userId,String avatar,Integer keyType,String keyId,
                                   final CommonApiListener listener){
        HashMap params = new HashMap();
        params.put("thingId", thingId);
        params.put("name", name);
        params.put("userId", userId);
        params.put("avatar", avatar);
        params.put("keyType", keyType);
        params.put("keyId", keyId);
        // Converting the map to a JSONObject and then to text gives the one string that is both
        // posted and handed to the callback.
        JSONObject jsonObject = (JSONObject) JSON.toJSON(params);
        String json = jsonObject.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_save_lock_key_details)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else {
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1,MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Posts the local file at filePath under the form field named file; the callback receives an
     * empty string where the other methods pass the request body.
     */
    public void uploadAvatar(String filePath,
                             final CommonApiListener<AvatarUrlBean> listener){
        OkGo.<ResponseBean<AvatarUrlBean>>post(ApiConstant.url_upload_user_avatar)
                .params("file", new File(filePath))
                .execute(new WApiCallback<ResponseBean<AvatarUrlBean>>("") {
                    @Override
                    public void onSuccess(Response<ResponseBean<AvatarUrlBean>> response) {
                        ResponseBean<AvatarUrlBean> bean = response.body();
                        if (bean.isSuccess()){
                            listener.onSuccess(bean.data);
                        }else {
                            // Unlike the other failure paths here, this one forwards the server's
                            // own result code rather than -1.
                            listener.onFail(bean.getResultCode(), bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AvatarUrlBean>> response) {
                        super.onError(response);
                        listener.onFail(-1,MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }
}
