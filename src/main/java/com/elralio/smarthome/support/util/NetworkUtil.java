/*
 * Reports the state of the active network through ConnectivityManager; a null context, a missing
 * service or no active network makes both checks return false.
 */
package com.elralio.smarthome.support.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    protected NetworkUtil() {
    }

    /**
     * 当前是否有可用的网络（有活动网络且可用）
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Available only means the network could be used; isNetworkConnected is the stricter test
        // that a connection exists.
        return info != null && info.isAvailable();
    }

    /**
     * 当前活动网络是否已连接
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no active network, which both callers
        // treat as false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
