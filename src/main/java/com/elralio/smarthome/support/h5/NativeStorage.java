package com.elralio.smarthome.support.h5;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.elralio.smarthome.base.MainApplication;

/**
 * Key-value storage for H5 pages that outlives the page (kept in SharedPreferences). Added to a
 * WebView with addJavascriptInterface, so that page scripts call e.g.
 * {@code v6sysfunc.setItem("k", "v")} and {@code v6sysfunc.getItem("k")}, like localStorage.
 */
public class NativeStorage {

    private static final String PREFERENCE_NAME = "h5_native_storage";

    private final SharedPreferences sp;

    public NativeStorage() {
        sp = MainApplication.getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or null when there is none.
     */
    @JavascriptInterface
    public String getItem(String key) {
        if (key == null) {
            return null;
        }
        return sp.getString(key, null);
    }

    /**
     * Stores value under key; a null value removes the key.
     */
    @JavascriptInterface
    public void setItem(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            sp.edit().remove(key).apply();
        } else {
            sp.edit().putString(key, value).apply();
        }
    }
}
