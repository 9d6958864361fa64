/*
 * Wraps a few app-level HTTP calls on OkGo: banner data, home widgets, feedback, event upload and
 * version info. Each one turns a ResponseBean into a call on a CommonApiListener. A response
 * counts as success only when body.isSuccess() is true; otherwise the listener gets the body's
 * description with either -1 or the body's result code, depending on the method. Transport errors
 * map to -1 with the localized Service_Error text. The two GETs that use FIRST_CACHE_THEN_REQUEST
 * can call their listener twice, once from cache and once from the network.
 */
package com.elralio.smarthome.support.api;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.Response;
import com.elralio.infrastructure.recorderlibrary.EventBean;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.AppVersionBean;
import com.elralio.smarthome.support.api.bean.BannerListBean;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoBean;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoListBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 用于提供App业务的API接口
 */

public class AppApiUnit {

    private static AppApiUnit instance;

    /**
     * Creates the instance on the first call and returns that same object on later calls. The
     * class holds no other state.
     */
    public static AppApiUnit getInstance() {
        if (instance == null) {
            synchronized (AppApiUnit.class) {
                if (instance == null)
                    instance = new AppApiUnit();
            }
        }
        return instance;
    }

    private AppApiUnit() {

    }

    public void getBannerData(final CommonApiListener<BannerListBean> listener) {
        final Map<String, String> params = new HashMap<>();

        // FIRST_CACHE_THEN_REQUEST can deliver a cached body through onCacheSuccess and then a
        // network body through onSuccess. Listeners must accept two results for one call.
        OkGo.<ResponseBean<BannerListBean>>get(ApiConstant.url_banner)
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                .execute(new WApiCallback<ResponseBean<BannerListBean>>(params) {
                    @Override
                    public void onCacheSuccess(Response<ResponseBean<BannerListBean>> response) {
                        ResponseBean<BannerListBean> body = response.body();
                        if (body.isSuccess()) {
                            listener.onSuccess(body.data);
                        } else {
                            // The banner failure always reports -1, even when the body carries a
                            // result code.
                            listener.onFail(-1, body.resultDesc);
                        }
                    }

                    @Override
                    public void onSuccess(Response<ResponseBean<BannerListBean>> response) {
                        ResponseBean<BannerListBean> body = response.body();
                        if (body.isSuccess()) {
                            listener.onSuccess(body.data);
                        } else {
                            listener.onFail(-1, body.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<BannerListBean>> response) {
                        // super.onError runs first, then the listener gets a generic message. No
                        // server text reaches it on transport errors.
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    public void getHomeWidgetInfo(final CommonApiListener<HomeWidgetInfoListBean> listener) {
        final Map<String, String> params = new HashMap<>();
        OkGo.<ResponseBean<HomeWidgetInfoListBean>>get(ApiConstant.url_get_widget_info)
                .params(params)
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                .execute(new WApiCallback<ResponseBean<HomeWidgetInfoListBean>>(params) {
                    @Override
                    public void onCacheSuccess(Response<ResponseBean<HomeWidgetInfoListBean>> response) {
                        ResponseBean<HomeWidgetInfoListBean> body = response.body();
                        if (body.isSuccess()) {
                            listener.onSuccess(body.data);
                        } else {
                            // Unlike the banner call, this passes the server's result code on to
                            // the listener.
                            listener.onFail(body.getResultCode(), body.resultDesc);
                        }
                    }

                    @Override
                    public void onSuccess(Response<ResponseBean<HomeWidgetInfoListBean>> response) {
                        ResponseBean<HomeWidgetInfoListBean> body = response.body();
                        if (body.isSuccess()) {
                            listener.onSuccess(body.data);
                        } else {
                            listener.onFail(body.getResultCode(), body.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<HomeWidgetInfoListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    public void saveHomeWidgetInfo(final List<HomeWidgetInfoBean> widgets, final CommonApiListener<Object> listener) {
        JSONObject json = new JSONObject();
        // The body is a fastjson object with keys "uid" and "widgets"; the widget list is
        // serialized as a JSON array. The request has no cache mode, so the listener is called
        // once.
        json.put("uid", Preference.getPreferences().getUserID());
        json.put("widgets", widgets);
        final String jsonStr = json.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_save_widget_info)
                .upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<Object>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> body = response.body();
                        if (body.isSuccess()) {
                            listener.onSuccess(body.data);
                        } else {
                            listener.onFail(-1, body.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    public void feedback(String content, String contact, final CommonApiListener listener) {
        final Map<String, Object> params = new HashMap<>();
        params.put("phone", Preference.getPreferences().getCurrentAccountID());
        params.put("appVersion", MainApplication.getApplication().getLocalInfo().appVersion);
        // Brand, model and release are joined with spaces; for example, "acme", "X1" and "13" give
        // "acme X1 13".
        params.put("phoneModel", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
        params.put("uId", Preference.getPreferences().getUserID());
        params.put("feedbackContent", content);
        params.put("email", contact);
        // JSON.toJSON of a Map yields a JSONObject, so this cast holds. The contact text is sent
        // under the key "email".
        String json = ((JSONObject) JSON.toJSON(params)).toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_feedback)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> body = response.body();
                        if (body.isSuccess()) {
                            listener.onSuccess(body.data);
                        } else {
                            listener.onFail(-1, body.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });

    }

    public void uploadAppEvent(List<EventBean> events) {
        // A null or empty list sends nothing and logs nothing.
        if (events != null && events.size() > 0) {
            Object obj = JSON.toJSON(events);
            JSONObject json = new JSONObject();
            json.put("userId", Preference.getPreferences().getUserID());
            json.put("events", obj);
            String jsonString = json.toJSONString();
            // The full request body, including the user ID and all events, is written to the log
            // before sending.
            WLog.i("uploadAppEvent", jsonString);

            OkGo.<ResponseBean<Object>>post(ApiConstant.url_data_upload_event)
                    .upJson(jsonString)
                    .execute(new WApiCallback<ResponseBean<Object>>(jsonString) {
                        // Both callbacks are empty, so the upload is fire-and-forget: a failed
                        // batch is neither reported nor retried here.
                        @Override
                        public void onSuccess(Response<ResponseBean<Object>> response) {

                        }

                        @Override
                        public void onError(Response<ResponseBean<Object>> response) {

                        }
                    });
        }

    }

    public void getAppVersionInfo(final CommonApiListener<AppVersionBean> listener) {
        final  Map<String, String> params = new HashMap<>();
        // The query parameter os is fixed at "3" for every version request.
        params.put("os", "3");

        OkGo.<ResponseBean<AppVersionBean>>get(ApiConstant.url_get_app_info)
                .params(params)
                .execute(new WApiCallback<ResponseBean<AppVersionBean>>(params) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AppVersionBean>> response) {
                        ResponseBean<AppVersionBean> body = response.body();
                        if (body.isSuccess()) {
                            listener.onSuccess(body.data);
                        } else {
                            // A non-success body passes the server's result code to the listener.
                            // Transport errors still use -1.
                            listener.onFail(body.getResultCode(), body.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AppVersionBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

}
