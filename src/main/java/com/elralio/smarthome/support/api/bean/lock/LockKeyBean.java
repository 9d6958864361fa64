package com.elralio.smarthome.support.api.bean.lock;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * One key (password, fingerprint, card or mechanical key) of a lock, with the name and avatar
 * the user gave it. Times are in seconds; 0 means not limited.
 */
public class LockKeyBean implements Serializable {
    public String thingId;
    public String keyId;
    public int keyType;
    public int keyRole;
    public String name;
    public String userId;
    public String avatar;
    public long startTime;
    public long endTime;

    /**
     * View state of the key lists: the row type, the text shown as the key name, whether the
     * divider under the row and the "no data" hint of a header are shown.
     */
    @JSONField(serialize = false, deserialize = false)
    public int itemType;
    @JSONField(serialize = false, deserialize = false)
    public String keyName;
    @JSONField(serialize = false, deserialize = false)
    public boolean showUnderline = true;
    @JSONField(serialize = false, deserialize = false)
    public boolean showNoData;
}
