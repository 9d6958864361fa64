package com.brirolor.call;

import com.yzx.api.UCSCameraType;

/**
 * Connection and call events of the cloud call, as CloudCallService hands them on from the SDK.
 * Register with CloudCallService.addCloudCallListener.
 */
public interface CloudCallListener {

    /**
     * 登录成功
     */
    void connectionSuccess();

    /**
     * 登录失败(拼写沿用调用方)
     */
    void connectionFialure(UcsReason reason);

    /**
     * 来电: callType "0" 音频, "1" 视频
     */
    void onIncomingCall(String callId, String callType, String caller, String nickName, String userData);

    /**
     * 对方振铃
     */
    void onAlerting(String callId);

    void onDialFailed(String callId, UcsReason reason);

    void onCameraCapture(String path);

    /**
     * 通话接通
     */
    void onAnswer(String callId);

    void onNetWorkState(int quality);

    void onHangUp(String callId, UcsReason reason);

    void singlePass(int state);

    void onDTMF(int dtmf);

    void onRemoteCameraMode(UCSCameraType type);
}
