package com.brirolor.call;

/**
 * The SDK's reason (code and message) copied into this package's type, so listeners do not
 * depend on the SDK's class.
 */
public class UcsReason {
    private int reason;
    private String msg;

    public UcsReason(int reason, String msg) {
        this.reason = reason;
        this.msg = msg;
    }

    /**
     * A null SDK reason gives code 0 and an empty message.
     */
    public UcsReason(com.yzxtcp.data.UcsReason sdkReason) {
        if (sdkReason != null) {
            this.reason = sdkReason.getReason();
            this.msg = sdkReason.getMsg();
        } else {
            this.msg = "";
        }
    }

    public int getReason() {
        return reason;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "UcsReason{reason=" + reason + ", msg='" + msg + "'}";
    }
}
