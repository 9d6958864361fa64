/*
 * Stand-in for OkGo's Response, written for this app: what a callback is given, i.e. the body
 * converted by the callback's convertResponse, or the failure, with the HTTP answer it came from.
 */
package com.lzy.okgo.model;

import okhttp3.Headers;

public final class Response<T> {

    private final T body;
    private final Throwable exception;
    private final boolean fromCache;
    private final okhttp3.Response rawResponse;

    private Response(T body, Throwable exception, boolean fromCache, okhttp3.Response rawResponse) {
        this.body = body;
        this.exception = exception;
        this.fromCache = fromCache;
        this.rawResponse = rawResponse;
    }

    public static <T> Response<T> success(boolean fromCache, T body, okhttp3.Response rawResponse) {
        return new Response<>(body, null, fromCache, rawResponse);
    }

    /**
     * rawResponse is null when no HTTP answer arrived (e.g. the connection failed).
     */
    public static <T> Response<T> error(boolean fromCache, okhttp3.Response rawResponse, Throwable exception) {
        return new Response<>(null, exception, fromCache, rawResponse);
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    /**
     * HTTP status code, or -1 without an HTTP answer.
     */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    public String message() {
        return rawResponse == null ? null : rawResponse.message();
    }

    public Headers headers() {
        return rawResponse == null ? null : rawResponse.headers();
    }

    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }
}
