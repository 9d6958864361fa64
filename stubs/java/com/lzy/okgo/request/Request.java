/*
 * Stand-in for OkGo's request base, written for this app: collects url, params, headers, tag and
 * cache mode, then execute(callback) hands the request to OkHttp asynchronously. The callback's
 * convertResponse runs on OkHttp's worker thread (for a cached answer, on the caller's); its
 * onCacheSuccess, onSuccess, onError and onFinish are posted to the Android main thread. An HTTP
 * status outside 2xx, a failed connection or an exception from convertResponse reach onError.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cache.ResponseCache;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

public abstract class Request<T, R extends Request<T, R>> {

    protected final String url;
    protected Object tag;
    protected CacheMode cacheMode = CacheMode.NO_CACHE;
    protected HttpParams params = new HttpParams();
    protected HttpHeaders headers = new HttpHeaders();

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode == null ? CacheMode.NO_CACHE : cacheMode;
        return self();
    }

    public R params(String key, String value) {
        params.put(key, value);
        return self();
    }

    public R params(String key, File file) {
        params.put(key, file);
        return self();
    }

    /**
     * Each value is sent as its String.valueOf text (a File value as a file); null values are
     * left out.
     */
    public R params(Map<String, ?> params) {
        this.params.put(params);
        return self();
    }

    public R params(HttpParams params) {
        this.params.put(params);
        return self();
    }

    public R headers(String key, String value) {
        headers.put(key, value);
        return self();
    }

    public R headers(HttpHeaders headers) {
        this.headers.put(headers);
        return self();
    }

    public String getUrl() {
        return url;
    }

    public abstract String getMethod();

    public HttpParams getParams() {
        return params;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public Object getTag() {
        return tag;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    /**
     * The OkHttp request for url and params, without headers and tag.
     */
    protected abstract okhttp3.Request.Builder generateRequest();

    /**
     * url with the text params as query, e.g. "http://h/a?x=1&y=2".
     */
    protected String urlWithQuery() {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException("unexpected url: " + url);
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : params.urlParamsMap.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    public void execute(final AbsCallback<T> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Common headers and params are merged here at execute time, so changes made to them after
        // the request was created still apply; OkGo itself copies them into the request when it is
        // constructed.
        OkGo okGo = OkGo.getInstance();
        // Common values come first so that the request's own values replace them.
        if (okGo.getCommonHeaders() != null) {
            HttpHeaders merged = new HttpHeaders();
            merged.put(okGo.getCommonHeaders());
            merged.put(headers);
            headers = merged;
        }
        if (okGo.getCommonParams() != null) {
            HttpParams merged = new HttpParams();
            merged.put(okGo.getCommonParams());
            merged.put(params);
            params = merged;
        }
        // onStart runs synchronously on the caller's thread here; OkGo itself posts onStart to the
        // main thread.
        callback.onStart(this);

        final okhttp3.Request okRequest;
        final String cacheKey;
        try {
            okhttp3.Request.Builder builder = generateRequest();
            for (Map.Entry<String, String> entry : headers.headersMap.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            if (tag != null) {
                builder.tag(tag);
            }
            okRequest = builder.build();
            cacheKey = cacheMode == CacheMode.NO_CACHE ? null : urlWithQuery();
        } catch (final RuntimeException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(Response.<T>error(false, null, e));
                    callback.onFinish();
                }
            });
            return;
        }

        OkHttpClient client = okGo.getOkHttpClient();
        final Call call = client.newCall(okRequest);
        final Callback networkCallback = new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Response.<T>error(false, null, e));
                        callback.onFinish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response rawResponse) {
                Response<T> result;
                // Every status outside 2xx goes to onError here; OkGo itself sends only 404 and
                // codes of 500 and above to onError and passes other answers, such as 403, to
                // convertResponse.
                if (!rawResponse.isSuccessful()) {
                    rawResponse.close();
                    result = Response.error(false, rawResponse,
                            new IOException("HTTP " + rawResponse.code() + " " + rawResponse.message()));
                } else {
                    try {
                        okhttp3.Response toConvert = rawResponse;
                        byte[] bytes = null;
                        MediaType contentType = null;
                        if (cacheKey != null && rawResponse.body() != null) {
                            // the body is read here once, so that it can be both converted and kept
                            contentType = rawResponse.body().contentType();
                            bytes = rawResponse.body().bytes();
                            toConvert = rawResponse.newBuilder().body(ResponseBody.create(contentType, bytes)).build();
                        }
                        T body = callback.convertResponse(toConvert);
                        if (bytes != null) {
                            ResponseCache.put(cacheKey, contentType, bytes);
                        }
                        result = Response.success(false, body, rawResponse);
                    } catch (Throwable t) {
                        rawResponse.close();
                        result = Response.error(false, rawResponse, t);
                    }
                }
                final Response<T> delivered = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delivered.isSuccessful()) {
                            callback.onSuccess(delivered);
                        } else {
                            callback.onError(delivered);
                        }
                        callback.onFinish();
                    }
                });
            }
        };

        if (cacheKey != null) {
            // FIRST_CACHE_THEN_REQUEST: the cached answer is read and converted here, on the
            // caller's thread, and delivered first; the request is enqueued right after it.
            ResponseCache.Entry entry = ResponseCache.get(cacheKey);
            if (entry != null) {
                try {
                    okhttp3.Response cached = new okhttp3.Response.Builder()
                            .request(okRequest)
                            .protocol(Protocol.HTTP_1_1)
                            .code(200)
                            .message("OK")
                            .body(ResponseBody.create(entry.contentType, entry.body))
                            .build();
                    final Response<T> fromCache = Response.success(true, callback.convertResponse(cached), cached);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCacheSuccess(fromCache);
                        }
                    });
                } catch (Throwable t) {
                    Log.w("OkGo", "cached answer of " + cacheKey + " not usable", t);
                }
            }
        }
        call.enqueue(networkCallback);
    }
}
