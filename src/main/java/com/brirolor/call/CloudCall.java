package com.brirolor.call;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.brirolor.call.log.WLog;
import com.yzx.api.CallType;
import com.yzx.api.UCSCall;
import com.yzx.api.UCSCameraType;
import com.yzx.api.UCSService;
import com.yzxtcp.listener.OnSendTransRequestListener;

/**
 * 云之讯通话封装: 连接、拨打、接听、挂断、振铃、扬声器、麦克风、摄像头和透传消息.
 * Results come back through CloudCallService to the registered CloudCallListeners.
 */
public class CloudCall {
    private static final String TAG = "CloudCall";

    /**
     * The last token given to connect(String); connect() logs in with it again.
     */
    private static String sToken;

    /**
     * 用token登录, 结果通过 connectionSuccess / connectionFialure 回调
     */
    public static void connect(String token) {
        WLog.d(TAG, "connect");
        sToken = token;
        UCSService.connect(token);
    }

    /**
     * 重连: uses the last token, else the token of the account from CloudCallService.initConfig.
     */
    public static void connect() {
        String token = sToken;
        if (TextUtils.isEmpty(token) && CloudCallService.mAccount != null) {
            token = CloudCallService.mAccount.getToken();
        }
        WLog.d(TAG, "reconnect");
        UCSService.connect(token);
    }

    public static boolean isConnected() {
        return UCSService.isConnected();
    }

    /**
     * 释放SDK, the connection is closed and the current call dropped.
     */
    public static void uninit() {
        UCSService.uninit();
    }

    /**
     * 设置视频通话的远端和本地画面容器
     */
    public static void initVideoCall(Context context, LinearLayout remoteLayout, LinearLayout localLayout) {
        UCSCall.initCameraConfig(context, remoteLayout, localLayout);
    }

    /**
     * 拨打, userData is passed to the called side with the call.
     */
    public static void dial(CallType type, String called, String userData) {
        WLog.d(TAG, "dial: " + called);
        UCSCall.dial(type, called, userData);
    }

    /**
     * 接听当前来电
     */
    public static void answer() {
        UCSCall.answer(UCSCall.getCurrentCallId());
    }

    /**
     * 挂断当前通话, nothing happens when there is no call.
     */
    public static void hangUp() {
        UCSCall.hangUp(UCSCall.getCurrentCallId());
    }

    /**
     * 麦克风: true 打开, false 静音
     */
    public static void setMic(boolean on) {
        UCSCall.setMicMute(!on);
    }

    public static void setSpeakerphone(Context context, boolean on) {
        UCSCall.setSpeakerphone(context, on);
    }

    public static boolean isSpeakerphoneOn(Context context) {
        return UCSCall.isSpeakerphoneOn(context);
    }

    /**
     * 来电振铃
     */
    public static void startRinging(Context context, boolean speaker) {
        UCSCall.startRinging(context, speaker);
    }

    public static void stopRinging(Context context) {
        UCSCall.stopRinging(context);
    }

    /**
     * 停止去电回铃
     */
    public static void stopCallRinging(Context context) {
        UCSCall.stopCallRinging(context);
    }

    public static void closeCamera(UCSCameraType type) {
        UCSCall.closeCamera(type);
    }

    public static void refreshCamera(UCSCameraType type, boolean open) {
        UCSCall.refreshCamera(type, open);
    }

    /**
     * 是否主动打开了视频预览(CloudCallService.startSDK 的设置)
     */
    public static boolean isOpenVideoPreview(Context context) {
        return UCSCall.isCameraPreviewStatu(context);
    }

    /**
     * 发送透传消息
     */
    public static void sendTransData(String target, String data, OnSendTransRequestListener listener) {
        UCSService.sendTransData(target, data, listener);
    }
}
