package com.yzx.api;

import android.content.Context;

import com.yzx.listenerInterface.ConnectionListener;
import com.yzxtcp.listener.OnSendTransRequestListener;

/**
 * Stand-in for the video-call SDK's service entry (the SDK and its call server are not available
 * here). It keeps the connection state and talks to a call peer over loopback UDP (see
 * CallSignal): connect logs in with the given token, sendTransData sends a pass-through message.
 */
public class UCSService {

    public static void init(Context context, boolean openLogCat) {
        CallSignal.get().init(context, openLogCat);
    }

    public static void uninit() {
        CallSignal.get().uninit();
    }

    public static void openSdkLog(Context context, boolean save) {
        CallSignal.get().setLog(save);
    }

    public static void addConnectionListener(ConnectionListener listener) {
        CallSignal.get().addConnectionListener(listener);
    }

    public static void removeConnectionListener(ConnectionListener listener) {
        CallSignal.get().removeConnectionListener(listener);
    }

    /**
     * Logs in with the token; the answer comes through ConnectionListener.
     */
    public static void connect(String token) {
        CallSignal.get().connect(token);
    }

    public static boolean isConnected() {
        return CallSignal.get().isConnected();
    }

    public static void sendTransData(String target, String data, OnSendTransRequestListener listener) {
        CallSignal.get().sendTrans(target, data, listener);
    }
}
