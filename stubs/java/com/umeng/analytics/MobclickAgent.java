package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's page tracker (the analytics service is not available here).
 * It measures how long each page stays resumed and logs it; nothing is sent anywhere.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickStandIn";
    private static final Map<String, Long> resumedAt = new HashMap<>();

    public static synchronized void onResume(Context context) {
        resumedAt.put(context.getClass().getName(), System.currentTimeMillis());
    }

    public static synchronized void onPause(Context context) {
        String page = context.getClass().getName();
        Long start = resumedAt.remove(page);
        if (start != null) {
            Log.i(TAG, page + " shown for " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
