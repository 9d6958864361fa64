/*
 * Stand-in for OkGo's callback base, written for this app: convertResponse turns the OkHttp
 * answer into T on a worker thread; onStart runs on the caller's thread before the request is
 * built (headers added there are sent); onCacheSuccess, onSuccess, onError and onFinish are
 * delivered on the Android main thread.
 */
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.Request;

public abstract class AbsCallback<T> {

    /**
     * Runs on a worker thread; an exception thrown here is delivered to onError.
     */
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    public void onStart(Request<T, ?> request) {
    }

    public abstract void onSuccess(Response<T> response);

    public void onCacheSuccess(Response<T> response) {
    }

    public void onError(Response<T> response) {
        Log.w("OkGo", "request failed (HTTP " + response.code() + ")", response.getException());
    }

    public void onFinish() {
    }
}
