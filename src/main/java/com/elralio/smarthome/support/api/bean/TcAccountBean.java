/*
 * Mutable data holder for an account, holding string identifiers, talk credentials, a mobile
 * number and a list of door equipment. Plain getters and setters expose each field with no
 * validation, defaults or copying, so an unset field reads as null.
 */
package com.elralio.smarthome.support.api.bean;

import com.brirolor.call.entity.EquipmentDoor;

import java.util.List;

public class TcAccountBean {

    private String uid;
    private String talkAccount;
    private String talkPassword;
    private String mobile;
    private String comid;
    private String roomid;
    /**
     * The setter stores and the getter returns this same list reference, so changes made through
     * either are seen by every holder of it.
     */
    private List<EquipmentDoor> rkeEquipmentList;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setRkeEquipmentList(List<EquipmentDoor> rkeEquipmentList) {
        this.rkeEquipmentList = rkeEquipmentList;
    }

    public List<EquipmentDoor> getRkeEquipmentList() {
        return rkeEquipmentList;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }

    public void setComid(String comid) {
        this.comid = comid;
    }

    public String getComid() {
        return comid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getRoomid() {
        return roomid;
    }

    /**
     * Stored and returned exactly as given; nothing here transforms the value.
     */
    public void setTalkPassword(String talkPassword) {
        this.talkPassword = talkPassword;
    }

    public String getTalkPassword() {
        return talkPassword;
    }

    public void setTalkAccount(String talkAccount) {
        this.talkAccount = talkAccount;
    }

    public String getTalkAccount() {
        return talkAccount;
    }
}
