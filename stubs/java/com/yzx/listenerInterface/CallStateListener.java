package com.yzx.listenerInterface;

import com.yzx.api.UCSCameraType;
import com.yzxtcp.data.UcsReason;

/**
 * Stand-in for the video-call SDK's call state listener (the SDK itself is not available here).
 * The audio and stream hooks exist because the app's listener overrides them; the stand-in
 * carries no media and never calls them.
 */
public interface CallStateListener {
    void onDialFailed(String callId, UcsReason reason);

    void onIncomingCall(String callId, String callType, String caller, String callerNickName, String userData);

    void onHangUp(String callId, UcsReason reason);

    void onAlerting(String callId);

    void onAnswer(String callId);

    void singlePass(int isSinglePass);

    void onNetWorkState(int quality, String loss);

    void onDTMF(int dtmf);

    void onCameraCapture(String path);

    void onTransPreviewImg(String sourceId, byte[] bytes, int length);

    void onRemoteCameraMode(UCSCameraType type);

    void initPlayout(int sampleRate, int bytesPerSample, int channels);

    void initRecording(int sampleRate, int bytesPerSample, int channels);

    int writePlayoutData(byte[] data, int size);

    int readRecordingData(byte[] data, int size);

    void onEncryptStream(byte[] in, byte[] out, int length, int[] outLength);

    void onDecryptStream(byte[] in, byte[] out, int length, int[] outLength);
}
