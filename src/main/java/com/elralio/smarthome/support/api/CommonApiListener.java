package com.elralio.smarthome.support.api;

/**
 * Result of an API call, delivered on the main thread: onSuccess with the response's data, or
 * onFail with a code (the server's result code, or -1) and a message to show.
 */
public interface CommonApiListener<T> {

    void onSuccess(T data);

    void onFail(int errorCode, String errorMsg);
}
