package com.elralio.smarthome.support.api;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.request.Request;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.log.WLog;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Response;

/**
 * Callback of the cloud API: parses the body into T, which must be a ResponseBean of the data type,
 * e.g. new WApiCallback<ResponseBean<DeviceListBean>>(params) { ... }. T is resolved from the
 * subclass's generic superclass, so it must be created as a subclass with a concrete type.
 * <p>
 * The params given are those that the request sends (the query map or the JSON body); they are
 * logged with the request.
 */
public abstract class WApiCallback<T> extends AbsCallback<T> {

    private static final String TAG = "WApiCallback";

    protected final String paramString;

    public WApiCallback(Map<String, ?> params) {
        this.paramString = params == null ? "" : JSON.toJSONString(params);
    }

    public WApiCallback(String paramString) {
        this.paramString = paramString == null ? "" : paramString;
    }

    @Override
    public void onStart(Request<T, ?> request) {
        WLog.i(TAG, request.getMethod() + " " + request.getUrl() + " " + paramString);
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        Type tType = null;
        // walk up to the first generic superclass, which names T
        Class<?> clazz = this.getClass();
        while (clazz != null && !(clazz.getGenericSuperclass() instanceof ParameterizedType)) {
            clazz = clazz.getSuperclass();
        }
        if (clazz != null) {
            tType = ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
        }
        if (!(tType instanceof ParameterizedType)) {
            // Thrown when T is not parameterized, because the type to parse into cannot be
            // resolved.
            throw new IllegalStateException("没有填写泛型参数");
        }
        ResponseBean data;
        try {
            data = JSON.parseObject(response.body().string(), tType);
        } finally {
            response.close();
        }
        if (data == null) {
            throw new IllegalStateException("empty response body");
        }
        data.resultDesc = HttpResultCodeUtil.getResultDescByCode(data.resultCode, data.resultDesc);
        // Result code 10301 (login expired) forces a logout; the parsed data is still returned to
        // the caller.
        if (data.getResultCode() == 10301) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MainApplication.getApplication().logout(true, 2);
                }
            });
        }
        return (T) data;
    }
}
