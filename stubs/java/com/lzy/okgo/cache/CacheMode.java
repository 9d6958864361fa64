/*
 * Stand-in for OkGo's CacheMode, written for this app: NO_CACHE (the default) or
 * FIRST_CACHE_THEN_REQUEST (the last good answer is delivered through onCacheSuccess first, then
 * the request runs and delivers through onSuccess or onError).
 */
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE,
    FIRST_CACHE_THEN_REQUEST
}
