package com.yzx.api;

import android.content.Context;
import android.media.AudioManager;
import android.widget.LinearLayout;

import com.yzx.listenerInterface.CallStateListener;

/**
 * Stand-in for the video-call SDK's call control (the SDK and its media are not available here).
 * Dial, answer and hang up are sent to the call peer over loopback UDP (see CallSignal) and
 * reported to the CallStateListeners; ringing and speaker use the real AudioManager state;
 * cameras are only recorded as open or closed, nothing is captured or drawn.
 */
public class UCSCall {

    public static void addCallStateListener(CallStateListener listener) {
        CallSignal.get().addCallStateListener(listener);
    }

    public static void removeCallStateListener(CallStateListener listener) {
        CallSignal.get().removeCallStateListener(listener);
    }

    /**
     * The id of the call in progress, or "" when there is none.
     */
    public static String getCurrentCallId() {
        String id = CallSignal.get().getCurrentCallId();
        return id == null ? "" : id;
    }

    /**
     * The ring-back state is set while the call is alerting.
     */
    public static void dial(CallType type, String called, String userData) {
        CallSignal.get().dial(type, called, userData);
    }

    public static void answer(String callId) {
        CallSignal.get().answer(callId);
    }

    public static void hangUp(String callId) {
        CallSignal.get().hangUp(callId);
    }

    public static void setCameraPreViewStatu(Context context, boolean open) {
        CallSignal.get().previewOpen = open;
    }

    public static boolean isCameraPreviewStatu(Context context) {
        return CallSignal.get().previewOpen;
    }

    public static void initCameraConfig(Context context, LinearLayout remote, LinearLayout local) {
        CallSignal.get().remoteView = remote;
        CallSignal.get().localView = local;
    }

    public static void closeCamera(UCSCameraType type) {
        CallSignal.get().setCamera(type, false);
    }

    public static void refreshCamera(UCSCameraType type, boolean open) {
        CallSignal.get().setCamera(type, open);
    }

    public static void setMicMute(boolean mute) {
        CallSignal.get().micMute = mute;
    }

    public static boolean isMicMute() {
        return CallSignal.get().micMute;
    }

    public static void setSpeakerphone(Context context, boolean on) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setSpeakerphoneOn(on);
        }
    }

    public static boolean isSpeakerphoneOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.isSpeakerphoneOn();
    }

    /**
     * Ring for an incoming call; the ring mode follows the speaker flag.
     */
    public static void startRinging(Context context, boolean speaker) {
        CallSignal.get().ringing = true;
        setSpeakerphone(context, speaker);
    }

    public static void stopRinging(Context context) {
        CallSignal.get().ringing = false;
    }

    public static void stopCallRinging(Context context) {
        CallSignal.get().callRinging = false;
    }
}
