package com.yzxtcp.listener;

/**
 * Stand-in for the video-call SDK's pass-through message callback (the SDK itself is not available here).
 */
public interface OnSendTransRequestListener {
    void onSuccess(String msgId, String target);

    void onError(int code, String msg);
}
