package com.elralio.smarthome.support.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The envelope of every cloud answer: {"resultCode": "0", "resultDesc": "...", "data": {...}}.
 * resultCode is text; "0" means success, any other code is an error whose text is resultDesc.
 */
public class ResponseBean<T> {
    /**
     * The result code the cloud sends on success.
     */
    public static final String SUCCESS_CODE = "0";

    public String resultCode;
    public String resultDesc;
    public T data;

    @JSONField(serialize = false)
    public boolean isSuccess() {
        return SUCCESS_CODE.equals(resultCode);
    }

    /**
     * The result code as a number; -1 when it is missing or not a number.
     */
    @JSONField(serialize = false)
    public int getResultCode() {
        if (resultCode == null) {
            return -1;
        }
        try {
            return Integer.parseInt(resultCode.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
