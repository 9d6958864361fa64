package com.elralio.smarthome.support.api.bean.record;

/**
 * Arguments of an unlock record: the key used and the name and avatar its user was given.
 * KeyType 2 fingerprint, 3 card, 4 key, 5 remote, otherwise password.
 */
public class UnlockRecordArgs {
    public int KeyID;
    public int KeyType;
    public String userName;
    public String userAvatar;
}
