package com.eques.icvss.api;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the doorbell SDK's user client (the SDK is not available here). Results come as
 * messages through ICVSSListener.onMeaasgeResponse.
 */
public interface ICVSSUserInstance {

    boolean equesIsLogin();

    /**
     * Answered by a "login" message, code "4000" on success.
     */
    void equesLogin(Context context, String url, String userName, String appKey);

    void equesUserLogOut();

    /**
     * Answered by a "bdylist" message.
     */
    void equesGetDeviceList();

    /**
     * Answered by a "deviceinfo_result" message.
     */
    void equesGetDeviceInfo(String uid);

    /**
     * Answers an "on_addbdy_req"; allow 1 lets the doorbell be added.
     */
    void equesAckAddResponse(String reqId, int allow);

    /**
     * The QR code a doorbell scans to join the Wi-Fi and the user.
     */
    Bitmap equesCreateQrcode(String ssid, String password, String appKey, String userName, int type, int size);

    /**
     * Calls a doorbell; "call" messages report the state. Returns the call's id.
     */
    String equesOpenCall(String uid);

    void equesCloseCall(String sid);
}
