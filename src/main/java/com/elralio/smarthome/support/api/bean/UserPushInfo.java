/*
 * Data holder wrapping a list of push-setting entries, each carrying string identifiers and times
 * plus integer flag and type fields.
 */
package com.elralio.smarthome.support.api.bean;

import java.util.List;

public class UserPushInfo {
    public static class UserPushInfoBean{
        public String name;
        public String thingId;
        public String time;
        public String pushTime;
        public String type;
        public String uid;
        public int gradeType;
        public int pushFlag;
        public int msgType;
        public int logPushFlag;
        public int totalPushFlag;
        public String timeZone;
    }

    /**
     * Stays null until assigned; no default list is created.
     */
    public List<UserPushInfoBean> pushInfos;
}
