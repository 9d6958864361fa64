package com.eques.icvss.api;

import org.json.JSONObject;

/**
 * Stand-in for the doorbell SDK's listener (the SDK is not available here). Every message from
 * the doorbell cloud arrives as JSON with its "method" (the misspelled name is the SDK's).
 */
public interface ICVSSListener {
    void onDisconnect(int err);

    void onMeaasgeResponse(JSONObject jsonMsg);

    void onPingPong(int errCode);
}
