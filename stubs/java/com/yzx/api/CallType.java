package com.yzx.api;

/**
 * Stand-in for the video-call SDK's call type (the SDK itself is not available here).
 * The ordinal is what the stand-in sends to the call peer: 0 audio, 1 video.
 */
public enum CallType {
    AUDIO,
    VIDEO
}
