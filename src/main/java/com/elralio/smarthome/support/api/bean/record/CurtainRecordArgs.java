package com.elralio.smarthome.support.api.bean.record;

/**
 * Arguments of a curtain record: the position reached, 0 (closed) to 100.
 */
public class CurtainRecordArgs {
    public int Position;
}
