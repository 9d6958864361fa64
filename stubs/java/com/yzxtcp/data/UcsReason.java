package com.yzxtcp.data;

/**
 * Stand-in for the video-call SDK's reason object (the SDK itself is not available here):
 * a code and a message, as the SDK hands them to its listeners.
 */
public class UcsReason {
    private int reason;
    private String msg;

    public UcsReason() {
    }

    public UcsReason(int reason, String msg) {
        this.reason = reason;
        this.msg = msg;
    }

    public int getReason() {
        return reason;
    }

    public UcsReason setReason(int reason) {
        this.reason = reason;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public UcsReason setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    @Override
    public String toString() {
        return "UcsReason{reason=" + reason + ", msg='" + msg + "'}";
    }
}
