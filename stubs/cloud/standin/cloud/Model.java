/*
 * Stand-in cloud (not the maker's cloud): the in-memory state, made only from what apps send and
 * what tests play on the devices' side. Every field is guarded by the StandInCloud instance lock.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {

    private Model() {
    }

    static final class Terminal {
        String terminalId;
        /** The app install's own id (its MQTT notice topic names it). */
        String appId;
        JSONObject info;
        /** Account last logged in from this terminal, or null. */
        String uid;
    }

    static final class Account {
        String uid;
        String phone;
        /** MD5 of the password, as the app sends it. */
        String password;
        String nick;
        String avatar;
        String token;
        String secretKey;
        byte[] key;
        boolean push = true;
        /** Saved home widgets; null until the app saves some. */
        List<JSONObject> widgets;
        final List<String> hotThings = new ArrayList<>();
        final List<String> hotScenes = new ArrayList<>();
        /** appIds of the terminals this account logged in from. */
        final Set<String> appIds = new LinkedHashSet<>();
        long created;
    }

    static final class Thing {
        String id;
        String type;
        String parentId;
        /** The device's own secret (gateway password, lock admin password); null if none. */
        String password;
        String alias;
        String owner;
        final Set<String> sharees = new LinkedHashSet<>();
        /** uid -> area code of this device in that user's areas. */
        final Map<String, String> areaOf = new HashMap<>();
        /** uids that switched this device's push off. */
        final Set<String> pushOff = new HashSet<>();
        /** {"Prop": {"value": v, "timestamp": t}} */
        JSONObject reported = new JSONObject();
        final List<JSONObject> endpoints = new ArrayList<>();
        int status = 1;
        String version;
        long created;
        long joinUntil;
        // locks
        final List<JSONObject> keys = new ArrayList<>();
        int nextKeyId = 1;
        String lockToken;
        // music players
        final List<JSONObject> songs = new ArrayList<>();
        final Set<String> favourites = new LinkedHashSet<>();
        final List<String> queue = new ArrayList<>();
        final List<Integer> volumes = new ArrayList<>();
        String playing;
        int playStatus;
        int playMode = 1;
        int playProgress;
        int soundEffects;
    }

    static final class Area {
        String code;
        String name;
        int level;
        String parentCode;
        String uid;
    }

    static final class Automation {
        String sceneId;
        String uid;
        int sceneType;
        int enable = 1;
        /** The detail as the app posted it: name, icon, triggers, conditions, actions. */
        JSONObject detail;
        long lastFiredMinute;
    }

    static final class Record {
        String alarmId;
        String alarmCode;
        String eventId;
        String alarmTitle;
        String alarmMessage;
        String thingId;
        String thingName;
        String productCode;
        int sceneType;
        String args;
        long timeStamp;
        /** For automation records: the account that owns the automation. */
        String uid;

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            o.put("alarmId", alarmId);
            o.put("alarmCode", alarmCode);
            o.put("alarmTitle", alarmTitle);
            o.put("alarmMessage", alarmMessage);
            o.put("thingId", thingId);
            o.put("thingName", thingName);
            o.put("procuctCode", productCode);
            o.put("sceneType", sceneType);
            o.put("args", args);
            o.put("timeStamp", timeStamp);
            return o;
        }
    }
}
