package com.elralio.smarthome.support.log;

import android.util.Log;

/**
 * App log. Messages may be any object (its toString is logged); a null message logs "null".
 * The one-argument forms log under the default tag.
 */
public class WLog {

    public static final String DEFAULT_TAG = "WLog";

    /**
     * Set to false to silence all output.
     */
    public static boolean enable = true;

    protected WLog() {
    }

    public static void d(Object msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, Object msg) {
        if (enable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(Object msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, Object msg) {
        if (enable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, Object msg) {
        if (enable) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, Object msg, Throwable tr) {
        if (enable) {
            Log.w(tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String tag, Object msg) {
        if (enable) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, Object msg, Throwable tr) {
        if (enable) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
