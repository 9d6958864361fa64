package com.yzx.api;

/**
 * Stand-in for the video-call SDK's camera selector (the SDK itself is not available here).
 */
public enum UCSCameraType {
    LOCALCAMERA,
    REMOTECAMERA,
    ALL
}
