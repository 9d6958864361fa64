/*
 * Builds JSON message strings by filling an Unlock entity with a sender type, a sender id and a
 * body, then logs each result. The three builders differ only in the type constant and the body
 * they use.
 */
package com.brirolor.call.utils;

import android.util.Log;

import com.brirolor.call.entity.Unlock;

public class PublishMsgUtil {
    public static String UNLOCK_MSG = "tc_20150330_unlock";
    /**
     * Has no initializer, so it holds the Java default of 0.
     */
    public static int TYPE_UNLOCK_IM;
    public static int TYPE_UNLOCK_JEDIS = 0X01;
    public static int TYPE_UNLOCK_TRANSLATE = 0X02;
    public static int TYPE_UPLOAD_LOG = 0x03;
    private static final String TAG = PublishMsgUtil.class.getSimpleName();

    public static String getUnlockMsg(String from) {
        Unlock unlock = new Unlock();
        unlock.setMessageSenderType(TYPE_UNLOCK_JEDIS);
        unlock.setFormuid(from);
        // The current time in milliseconds is appended to the prefix, so unlock messages built in
        // different milliseconds carry different bodies.
        unlock.setMsg(UNLOCK_MSG + System.currentTimeMillis());
        String str = unlock.getJsonString();
        Log.i(TAG, "getUnlockMsg: " + str);
        return str;
    }

    public static String getTranslateMsg(String from, String msg) {
        Unlock unlock = new Unlock();
        unlock.setMessageSenderType(TYPE_UNLOCK_TRANSLATE);
        unlock.setFormuid(from);
        // The caller's text is used as the body unchanged.
        unlock.setMsg(msg);
        String str = unlock.getJsonString();
        Log.i(TAG, "getTranslateMsg: " + str);
        return str;
    }

    public static String getUploadLogMsg(String from, String logId) {
        Unlock unlock = new Unlock();
        unlock.setMessageSenderType(TYPE_UPLOAD_LOG);
        unlock.setFormuid(from);
        unlock.setMsg(logId);
        String str = unlock.getJsonString();
        Log.i(TAG, "getUploadLogMsg: " + str);
        return str;
    }
}
