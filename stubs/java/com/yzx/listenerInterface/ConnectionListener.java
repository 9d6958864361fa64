package com.yzx.listenerInterface;

import com.yzxtcp.data.UcsReason;

/**
 * Stand-in for the video-call SDK's connection listener (the SDK itself is not available here).
 */
public interface ConnectionListener {
    void onConnectionSuccessful();

    void onConnecting(String msg);

    void onConnectionFailed(UcsReason reason);
}
