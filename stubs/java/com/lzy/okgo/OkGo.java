/*
 * Stand-in for OkGo's entry point, written for this app: get/post create requests, the singleton
 * holds the common headers and params added to every request, the OkHttpClient that runs them
 * (OkHttp 3) and, after init, the application context used for the response cache.
 */
package com.lzy.okgo;

import android.app.Application;
import android.content.Context;

import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkGo {

    private static final long DEFAULT_TIMEOUT_MILLIS = 60000;

    private static volatile OkGo instance;

    private Context context;
    private OkHttpClient okHttpClient;
    private HttpHeaders commonHeaders;
    private HttpParams commonParams;

    private OkGo() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .build();
    }

    public static OkGo getInstance() {
        if (instance == null) {
            synchronized (OkGo.class) {
                if (instance == null) {
                    instance = new OkGo();
                }
            }
        }
        return instance;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    /**
     * Keeps the application context; the response cache of CacheMode.FIRST_CACHE_THEN_REQUEST is
     * written to its cache directory (without init it is kept in memory only).
     */
    public OkGo init(Application app) {
        context = app.getApplicationContext();
        return this;
    }

    public Context getContext() {
        return context;
    }

    public OkGo setOkHttpClient(OkHttpClient client) {
        okHttpClient = client;
        return this;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Null until headers were added once, as callers expect.
     */
    public HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }

    public OkGo addCommonHeaders(HttpHeaders headers) {
        if (commonHeaders == null) {
            commonHeaders = new HttpHeaders();
        }
        if (headers != commonHeaders) {
            commonHeaders.put(headers);
        }
        return this;
    }

    public HttpParams getCommonParams() {
        return commonParams;
    }

    public OkGo addCommonParams(HttpParams params) {
        if (commonParams == null) {
            commonParams = new HttpParams();
        }
        if (params != commonParams) {
            commonParams.put(params);
        }
        return this;
    }
}
