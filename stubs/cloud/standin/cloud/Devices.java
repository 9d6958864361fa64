/*
 * Stand-in cloud (not the maker's cloud): devices (binding, names, endpoints, properties), the
 * devices' own behaviour when commanded, areas, sharing, records, lock keys, hot devices and the
 * music players.
 *
 * Result codes used: 10001 bad request, 40101 no such device, 40102 device type does not match,
 * 40103 not your device, 40110 device password wrong, 40111 no such user, 40112 cannot share with
 * yourself, 50131 already bound by you (the app takes it as success), 50115 device not online yet
 * (the add flows retry), 50001 no such area.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Devices {

    private final StandInCloud cloud;
    final Map<String, Model.Thing> things = new LinkedHashMap<>();
    final Map<String, Model.Area> areas = new LinkedHashMap<>();
    final List<Model.Record> records = new ArrayList<>();
    private int nextArea = 1;
    private long nextRecord = 1;

    Devices(StandInCloud cloud) {
        this.cloud = cloud;
    }

    void register() {
        cloud.route("app/user/getAllThings", r -> things(auth(r), mine(auth(r))));
        cloud.route("app/user/getChildThings", this::childThings);
        cloud.route("app/user/getSceneThings", this::sceneThings);
        cloud.route("app/user/getCommonThings", r -> {
            Model.Account a = auth(r);
            List<Model.Thing> list = new ArrayList<>();
            for (String id : a.hotThings) {
                Model.Thing t = things.get(id);
                if (t != null && relation(a, t) != 0) {
                    list.add(t);
                }
            }
            return things(a, list);
        });
        cloud.route("app/user/setCommonThing", r -> {
            Model.Account a = auth(r);
            JSONArray list = r.json().getJSONArray("thingList");
            if (list == null) {
                throw new Http.CloudError("10001", "缺少参数 thingList");
            }
            a.hotThings.clear();
            for (Object id : list) {
                accessible(a, String.valueOf(id));
                a.hotThings.add(String.valueOf(id));
            }
            return null;
        });
        cloud.route("app/user/getThingShareInfos", this::shareInfos);
        cloud.route("app/thing/modifyThingName", r -> {
            Model.Thing t = owned(auth(r), r.need("thingId"));
            t.alias = r.need("name");
            return null;
        });
        cloud.route("app/thing/getThingStaticInfo", this::staticInfo);
        cloud.route("app/user/bindThing", this::bind);
        cloud.route("app/user/bindBatchThing", this::bindBatch);
        cloud.route("app/user/unbindThing", this::unbind);
        cloud.route("app/user/checkBindInfo", this::checkBind);
        cloud.route("app/thing/getThingProperties", r -> thingData(accessible(auth(r), r.need("thingId"))));
        cloud.route("app/lock/getOpenLockTotal", r -> {
            Model.Thing t = accessible(auth(r), r.need("thingId"));
            int n = 0;
            for (Model.Record rec : records) {
                if (t.id.equals(rec.thingId) && "LockOpenNotification".equals(rec.eventId)) {
                    n++;
                }
            }
            JSONObject d = new JSONObject();
            d.put("openLockTotal", n);
            return d;
        });
        cloud.route("app/user/getSharerInfo", r -> {
            Model.Thing t = accessible(auth(r), r.need("thingId"));
            Model.Account owner = cloud.accounts.account(t.owner);
            return owner == null ? null : cloud.accounts.userJson(owner);
        });
        cloud.route("app/user/getShareUsers", r -> {
            Model.Thing t = accessible(auth(r), r.need("thingId"));
            JSONObject d = new JSONObject();
            d.put("users", users(t.sharees));
            return d;
        });
        cloud.route("app/user/shareThing", r -> {
            Model.Account a = auth(r);
            share(a, owned(a, r.need("thingId")), grantee(a, r.need("granteeId")));
            return null;
        });
        cloud.route("app/user/batchShareThing", r -> {
            Model.Account a = auth(r);
            Model.Account g = grantee(a, r.need("granteeId"));
            List<Model.Thing> list = new ArrayList<>();
            for (String id : idList(r, "thingIds")) {
                list.add(owned(a, id));
            }
            for (Model.Thing t : list) {
                share(a, t, g);
            }
            return null;
        });
        cloud.route("app/user/unshareThing", r -> {
            Model.Account a = auth(r);
            Model.Thing t = owned(a, r.need("thingId"));
            String g = r.need("granteeId");
            if (t.sharees.remove(g)) {
                forget(g, t);
                JSONObject n = new JSONObject();
                n.put("cmd", "withdrew");
                n.put("thingId", t.id);
                cloud.mqtt.noticeAll(g, n);
            }
            return null;
        });
        cloud.route("app/lock/getLockKeyDetails", this::lockKeys);
        cloud.route("app/lock/saveLockKeyDetails", this::saveLockKey);
        cloud.route("app/lock/uploadUserAvatar", r -> {
            auth(r);
            Http.Part p = r.files.get("file");
            if (p == null || p.data.length == 0) {
                throw new Http.CloudError("10001", "缺少文件");
            }
            JSONObject d = new JSONObject();
            d.put("avatarUrl", cloud.storeFile(p.filename == null ? "avatar.jpg" : p.filename, p.contentType, p.data));
            return d;
        });
        cloud.route("app/thing/modifyEpName", r -> {
            Model.Thing t = accessible(auth(r), r.need("thingId"));
            endpoint(t, r.need("epNum")).put("alias", r.param("alias"));
            return null;
        });
        cloud.route("app/thing/modifyEpBind", this::modifyEpBind);
        // areas
        cloud.route("app/area/info", this::areaInfo);
        cloud.route("app/area/add", this::addArea);
        cloud.route("app/area/modify", r -> {
            area(auth(r), r.need("code")).name = r.need("name");
            return null;
        });
        cloud.route("app/area/delete", this::deleteArea);
        cloud.route("app/area/add-thing", r -> {
            Model.Account a = auth(r);
            setArea(a, accessible(a, r.need("thingId")), r.param("code"));
            return null;
        });
        cloud.route("app/area/add-batchThings", r -> {
            Model.Account a = auth(r);
            String code = r.param("code");
            for (String id : idList(r, "thingIds")) {
                setArea(a, accessible(a, id), code);
            }
            return null;
        });
        cloud.route("app/area/delete-thing", r -> {
            Model.Account a = auth(r);
            accessible(a, r.need("thingId")).areaOf.remove(a.uid);
            return null;
        });
        cloud.route("app/area/things", r -> {
            Model.Account a = auth(r);
            String code = area(a, r.need("code")).code;
            List<Model.Thing> list = new ArrayList<>();
            for (Model.Thing t : mine(a)) {
                if (code.equals(t.areaOf.get(a.uid))) {
                    list.add(t);
                }
            }
            return things(a, list);
        });
        cloud.route("app/area/outArea-things", r -> {
            Model.Account a = auth(r);
            List<Model.Thing> list = new ArrayList<>();
            for (Model.Thing t : mine(a)) {
                if (t.areaOf.get(a.uid) == null) {
                    list.add(t);
                }
            }
            return things(a, list);
        });
        // records
        cloud.route("alarm/record/getAlarmRecords", this::getRecords);
        cloud.route("alarm/record/getPartnerAlarmRecords", this::getRecords);
        cloud.route("alarm/record/getAlarmRecordSimpleInfo", r -> {
            Model.Account a = auth(r);
            JSONArray list = new JSONArray();
            for (int i = records.size() - 1; i >= 0 && list.size() < 10; i--) {
                Model.Record rec = records.get(i);
                if ("Dev0701".equals(rec.alarmCode) && sees(a, rec)) {
                    list.add(rec.toJson());
                }
            }
            JSONObject d = new JSONObject();
            d.put("pageNum", 1);
            d.put("records", list);
            return d;
        });
        cloud.route("alarm/record/deleteAlarmRecordById", r -> {
            Model.Account a = auth(r);
            String id = r.need("id");
            for (int i = 0; i < records.size(); i++) {
                if (id.equals(records.get(i).alarmId) && sees(a, records.get(i))) {
                    records.remove(i);
                    return null;
                }
            }
            throw new Http.CloudError("10001", "记录不存在");
        });
        Music.register(cloud, this);
    }

    // ---------------------------------------------------------------- access

    private Model.Account auth(Http.Req r) {
        return cloud.accounts.auth(r);
    }

    Model.Thing thing(String id) {
        Model.Thing t = id == null ? null : things.get(id);
        if (t == null) {
            throw new Http.CloudError("40101", "设备不存在");
        }
        return t;
    }

    /** 1 owner, 2 shared with, 0 none. */
    static int relation(Model.Account a, Model.Thing t) {
        if (a.uid.equals(t.owner)) {
            return 1;
        }
        return t.sharees.contains(a.uid) ? 2 : 0;
    }

    Model.Thing accessible(Model.Account a, String id) {
        Model.Thing t = thing(id);
        if (relation(a, t) == 0) {
            throw new Http.CloudError("40103", "无权操作该设备");
        }
        return t;
    }

    Model.Thing owned(Model.Account a, String id) {
        Model.Thing t = thing(id);
        if (relation(a, t) != 1) {
            throw new Http.CloudError("40103", "无权操作该设备");
        }
        return t;
    }

    /** The owner and the users the device is shared with. */
    List<String> accessors(Model.Thing t) {
        List<String> list = new ArrayList<>();
        if (t.owner != null) {
            list.add(t.owner);
        }
        list.addAll(t.sharees);
        return list;
    }

    List<Model.Thing> mine(Model.Account a) {
        List<Model.Thing> list = new ArrayList<>();
        for (Model.Thing t : things.values()) {
            if (relation(a, t) != 0) {
                list.add(t);
            }
        }
        return list;
    }

    private static List<String> idList(Http.Req r, String key) {
        JSONArray arr = r.json().getJSONArray(key);
        if (arr == null || arr.isEmpty()) {
            throw new Http.CloudError("10001", "缺少参数 " + key);
        }
        List<String> ids = new ArrayList<>();
        for (Object o : arr) {
            ids.add(String.valueOf(o));
        }
        return ids;
    }

    // ---------------------------------------------------------------- device JSON

    JSONObject thingData(Model.Thing t) {
        JSONObject metadata = new JSONObject();
        metadata.put("reported", t.reported.toJSONString());
        JSONObject properties = new JSONObject();
        properties.put("metadata", metadata);
        JSONObject endpointData = new JSONObject();
        JSONArray eps = new JSONArray();
        eps.addAll(t.endpoints);
        endpointData.put("endpoints", eps);
        JSONObject data = new JSONObject();
        data.put("properties", properties);
        data.put("endpointData", endpointData);
        return data;
    }

    JSONObject deviceJson(Model.Thing t, Model.Account viewer) {
        JSONObject d = new JSONObject(true);
        d.put("thingId", t.id);
        d.put("productCode", t.type);
        d.put("alias", t.alias);
        d.put("parentThing", t.parentId);
        d.put("gwID", t.parentId);
        int rel = relation(viewer, t);
        d.put("relationFlag", String.valueOf(rel));
        if (rel == 2) {
            Model.Account owner = cloud.accounts.account(t.owner);
            d.put("shareSource", owner == null ? null : owner.phone);
        }
        d.put("status", t.status);
        String code = t.areaOf.get(viewer.uid);
        Model.Area area = code == null ? null : areas.get(code);
        if (area != null) {
            d.put("areaCode", area.code);
            d.put("areaName", area.name);
        }
        d.put("version", t.version);
        d.put("softVersion", t.version);
        d.put("time", String.valueOf(t.created));
        d.put("thingData", thingData(t));
        return d;
    }

    private JSONObject things(Model.Account viewer, Collection<Model.Thing> list) {
        JSONArray arr = new JSONArray();
        for (Model.Thing t : list) {
            arr.add(deviceJson(t, viewer));
        }
        JSONObject d = new JSONObject();
        d.put("things", arr);
        return d;
    }

    private Object childThings(Http.Req r) {
        Model.Account a = auth(r);
        Model.Thing gw = accessible(a, r.need("thingId"));
        List<Model.Thing> list = new ArrayList<>();
        for (Model.Thing t : things.values()) {
            if (gw.id.equals(t.parentId)) {
                list.add(t);
            }
        }
        return things(a, list);
    }

    private Object sceneThings(Http.Req r) {
        Model.Account a = auth(r);
        int flag = r.intParam("queryFlag", 2);
        List<Model.Thing> list = new ArrayList<>();
        for (Model.Thing t : mine(a)) {
            JSONArray abilities = flag == 0 ? Products.triggerAbilities(t) : Products.actionAbilities(t);
            if (!abilities.isEmpty()) {
                list.add(t);
            }
        }
        return things(a, list);
    }

    private JSONArray users(Collection<String> uids) {
        JSONArray arr = new JSONArray();
        for (String uid : uids) {
            Model.Account u = cloud.accounts.account(uid);
            if (u != null) {
                arr.add(cloud.accounts.userJson(u));
            }
        }
        return arr;
    }

    private Object shareInfos(Http.Req r) {
        Model.Account a = auth(r);
        JSONArray arr = new JSONArray();
        for (Model.Thing t : things.values()) {
            // own devices with those they are shared with; devices shared with a with their owner
            if (relation(a, t) != 0) {
                JSONObject d = deviceJson(t, a);
                d.put("users", users(relation(a, t) == 1 ? t.sharees : java.util.Collections.singletonList(t.owner)));
                arr.add(d);
            }
        }
        JSONObject d = new JSONObject();
        d.put("things", arr);
        return d;
    }

    private Object staticInfo(Http.Req r) {
        Model.Thing t = accessible(auth(r), r.need("thingId"));
        JSONObject d = new JSONObject(true);
        d.put("thingId", t.id);
        d.put("productCode", t.type);
        d.put("model", t.type);
        d.put("protocolType", t.parentId != null ? "zigbee" : "mqtt");
        d.put("protocolVersion", "1.0");
        d.put("version", t.version);
        return d;
    }

    // ---------------------------------------------------------------- binding

    Model.Thing create(String id, String type) {
        Model.Thing t = new Model.Thing();
        t.id = id;
        t.type = type;
        t.created = System.currentTimeMillis();
        JSONObject init = Products.initialState(type);
        for (String k : init.keySet()) {
            t.reported.put(k, stamped(init.get(k), t.created));
        }
        int keys = Products.keyCount(type);
        for (int i = 1; i <= keys; i++) {
            JSONObject ep = new JSONObject(true);
            ep.put("epNum", String.valueOf(i));
            ep.put("alias", null);
            ep.put("bindId", null);
            ep.put("bindName", null);
            t.endpoints.add(ep);
        }
        if (Products.isMusic(type)) {
            t.volumes.add(50);
        }
        things.put(id, t);
        return t;
    }

    private static JSONObject stamped(Object value, long time) {
        JSONObject v = new JSONObject(true);
        v.put("value", value);
        v.put("timestamp", time);
        return v;
    }

    private Object bind(Http.Req r) {
        Model.Account a = auth(r);
        String id = r.need("thingId");
        String type = r.param("productCode");
        String password = r.param("thingPassword");
        Model.Thing t = things.get(id);
        if (t == null) {
            if (type == null || type.trim().isEmpty()) {
                throw new Http.CloudError("10001", "缺少参数 productCode");
            }
            t = create(id, type.trim());
            StandInCloud.log("device " + id + " (" + t.type + ") first seen at binding");
        } else if (type != null && !type.isEmpty() && !type.equals(t.type)) {
            throw new Http.CloudError("40102", "设备类型不符");
        }
        if (password != null && !password.isEmpty()) {
            if (t.password == null) {
                t.password = password;
            } else if (!password.equalsIgnoreCase(t.password) && !password.equalsIgnoreCase(Crypto.md5Hex(t.password))) {
                throw new Http.CloudError("40110", "设备密码错误");
            }
        }
        if (a.uid.equals(t.owner)) {
            throw new Http.CloudError("50131", "设备已被你绑定");
        }
        if (t.status == 0) {
            throw new Http.CloudError("50115", "设备未上线");
        }
        takeOver(a, t);
        return null;
    }

    private Object bindBatch(Http.Req r) {
        Model.Account a = auth(r);
        List<Model.Thing> list = new ArrayList<>();
        for (String id : idList(r, "thingIds")) {
            list.add(thing(id));
        }
        for (Model.Thing t : list) {
            if (!a.uid.equals(t.owner)) {
                takeOver(a, t);
            }
        }
        return null;
    }

    /** a becomes the owner; a previous owner and those it shared with lose the device. */
    private void takeOver(Model.Account a, Model.Thing t) {
        if (t.owner != null) {
            List<String> losing = accessors(t);
            for (String uid : losing) {
                forget(uid, t);
                if (!uid.equals(a.uid)) {
                    JSONObject n = new JSONObject();
                    n.put("cmd", "unbind");
                    n.put("thingId", t.id);
                    cloud.mqtt.noticeAll(uid, n);
                }
            }
            t.sharees.clear();
        }
        t.sharees.remove(a.uid);
        t.owner = a.uid;
        StandInCloud.log("device " + t.id + " bound to " + a.uid);
    }

    /** The user's own traces of a device he no longer has: area, hot list, push setting. */
    private void forget(String uid, Model.Thing t) {
        t.areaOf.remove(uid);
        t.pushOff.remove(uid);
        Model.Account u = cloud.accounts.account(uid);
        if (u != null) {
            u.hotThings.remove(t.id);
        }
    }

    private Object unbind(Http.Req r) {
        Model.Account a = auth(r);
        Model.Thing t = accessible(a, r.need("thingId"));
        if (relation(a, t) == 2) {
            t.sharees.remove(a.uid);
            forget(a.uid, t);
            return null;
        }
        for (String uid : new ArrayList<>(t.sharees)) {
            forget(uid, t);
            JSONObject n = new JSONObject();
            n.put("cmd", "unbind");
            n.put("thingId", t.id);
            cloud.mqtt.noticeAll(uid, n);
        }
        t.sharees.clear();
        forget(a.uid, t);
        t.owner = null;
        StandInCloud.log("device " + t.id + " unbound by " + a.uid);
        return null;
    }

    private Object checkBind(Http.Req r) {
        auth(r);
        Model.Thing t = things.get(r.need("thingId"));
        JSONObject d = new JSONObject(true);
        Model.Account owner = t == null ? null : cloud.accounts.account(t.owner);
        d.put("flag", owner == null ? 0 : 1);
        d.put("uid", owner == null ? null : owner.uid);
        d.put("phone", owner == null ? null : owner.phone);
        return d;
    }

    private Model.Account grantee(Model.Account a, String uid) {
        Model.Account g = cloud.accounts.account(uid);
        if (g == null) {
            throw new Http.CloudError("40111", "用户不存在");
        }
        if (g.uid.equals(a.uid)) {
            throw new Http.CloudError("40112", "不能分享给自己");
        }
        return g;
    }

    private void share(Model.Account a, Model.Thing t, Model.Account g) {
        if (t.sharees.add(g.uid)) {
            JSONObject n = new JSONObject();
            n.put("cmd", "share");
            n.put("thingId", t.id);
            cloud.mqtt.noticeAll(g.uid, n);
            StandInCloud.log("device " + t.id + " shared by " + a.uid + " with " + g.uid);
        }
    }

    private JSONObject endpoint(Model.Thing t, String epNum) {
        for (JSONObject ep : t.endpoints) {
            if (epNum.equals(ep.getString("epNum"))) {
                return ep;
            }
        }
        throw new Http.CloudError("10001", "端点不存在");
    }

    private Object modifyEpBind(Http.Req r) {
        Model.Account a = auth(r);
        Model.Thing t = accessible(a, r.need("thingId"));
        JSONObject ep = endpoint(t, r.need("epNum"));
        // the app's "不绑定" choice sends bindFlag 1 without a bindId: the key is left unbound
        if (r.intParam("bindFlag", 1) == 0 || r.param("bindId") == null) {
            ep.put("bindId", null);
            ep.put("bindName", null);
        } else {
            Model.Automation s = cloud.automations.get(a, r.need("bindId"));
            ep.put("bindId", s.sceneId);
            ep.put("bindName", s.detail.getString("name"));
        }
        return null;
    }

    // ---------------------------------------------------------------- areas

    private Model.Area area(Model.Account a, String code) {
        Model.Area ar = code == null ? null : areas.get(code);
        if (ar == null || !a.uid.equals(ar.uid)) {
            throw new Http.CloudError("50001", "区域不存在");
        }
        return ar;
    }

    private static JSONObject areaJson(Model.Area ar) {
        JSONObject o = new JSONObject(true);
        o.put("code", ar.code);
        o.put("name", ar.name);
        o.put("level", ar.level);
        o.put("parentCode", ar.parentCode);
        return o;
    }

    private Object areaInfo(Http.Req r) {
        Model.Account a = auth(r);
        JSONArray arr = new JSONArray();
        for (Model.Area ar : areas.values()) {
            if (a.uid.equals(ar.uid)) {
                arr.add(areaJson(ar));
            }
        }
        JSONObject d = new JSONObject();
        d.put("areas", arr);
        return d;
    }

    private Object addArea(Http.Req r) {
        Model.Account a = auth(r);
        String name = r.need("name");
        int level = r.intParam("level", 1);
        String parent = r.param("parentCode");
        if (level < 1 || level > 3) {
            throw new Http.CloudError("10001", "区域层级错误");
        }
        if (level > 1) {
            Model.Area p = area(a, parent);
            if (p.level != level - 1) {
                throw new Http.CloudError("10001", "区域层级错误");
            }
        } else {
            parent = null;
        }
        Model.Area ar = new Model.Area();
        ar.code = "A" + (nextArea++);
        ar.name = name;
        ar.level = level;
        ar.parentCode = parent;
        ar.uid = a.uid;
        areas.put(ar.code, ar);
        return areaJson(ar);
    }

    private Object deleteArea(Http.Req r) {
        Model.Account a = auth(r);
        Model.Area root = area(a, r.need("code"));
        Set<String> gone = new LinkedHashSet<>();
        gone.add(root.code);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (Model.Area ar : areas.values()) {
                if (ar.parentCode != null && gone.contains(ar.parentCode) && gone.add(ar.code)) {
                    grew = true;
                }
            }
        }
        for (String code : gone) {
            areas.remove(code);
        }
        for (Model.Thing t : things.values()) {
            if (gone.contains(t.areaOf.get(a.uid))) {
                t.areaOf.remove(a.uid);
            }
        }
        return null;
    }

    private void setArea(Model.Account a, Model.Thing t, String code) {
        if (code == null || code.isEmpty()) {
            t.areaOf.remove(a.uid);
        } else {
            t.areaOf.put(a.uid, area(a, code).code);
        }
    }

    // ---------------------------------------------------------------- records

    boolean sees(Model.Account a, Model.Record rec) {
        if (rec.uid != null) {
            return rec.uid.equals(a.uid);
        }
        Model.Thing t = things.get(rec.thingId);
        return t != null && relation(a, t) != 0;
    }

    Model.Record record(Model.Thing t, String code, String eventId, String title, String message, String args) {
        Model.Record rec = new Model.Record();
        rec.alarmId = String.valueOf(nextRecord++);
        rec.alarmCode = code;
        rec.eventId = eventId;
        rec.alarmTitle = title;
        rec.alarmMessage = message;
        if (t != null) {
            rec.thingId = t.id;
            rec.thingName = t.alias;
            rec.productCode = t.type;
        }
        rec.args = args;
        rec.timeStamp = System.currentTimeMillis();
        records.add(rec);
        return rec;
    }

    private Object getRecords(Http.Req r) {
        Model.Account a = auth(r);
        String thingId = r.param("thingId");
        String eventId = r.param("eventId");
        String code = r.param("alarmCode");
        int size = Math.max(1, r.intParam("pageSize", 20));
        int page = Math.max(1, r.intParam("pageNum", 1));
        if (thingId != null && !thingId.isEmpty()) {
            accessible(a, thingId);
        }
        List<Model.Record> hits = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            Model.Record rec = records.get(i);
            if (!sees(a, rec)) {
                continue;
            }
            if (thingId != null && !thingId.isEmpty() && !thingId.equals(rec.thingId)) {
                continue;
            }
            if (eventId != null && !eventId.isEmpty() && !eventId.equals(rec.eventId)) {
                continue;
            }
            if (code != null && !code.isEmpty() && !code.equals(rec.alarmCode)) {
                continue;
            }
            hits.add(rec);
        }
        JSONArray arr = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
            arr.add(hits.get(i).toJson());
        }
        JSONObject d = new JSONObject();
        d.put("pageNum", page);
        d.put("records", arr);
        return d;
    }

    // ---------------------------------------------------------------- lock keys

    private static JSONObject keyJson(Model.Thing t, JSONObject k) {
        JSONObject o = new JSONObject(true);
        for (String f : new String[]{"keyId", "keyType", "keyRole", "name", "userId", "avatar", "startTime", "endTime"}) {
            o.put(f, k.get(f));
        }
        o.put("thingId", t.id);
        return o;
    }

    private Object lockKeys(Http.Req r) {
        Model.Thing t = accessible(auth(r), r.need("thingId"));
        JSONArray arr = new JSONArray();
        for (JSONObject k : t.keys) {
            arr.add(keyJson(t, k));
        }
        JSONObject d = new JSONObject();
        d.put("keys", arr);
        return d;
    }

    private JSONObject key(Model.Thing t, String keyId) {
        for (JSONObject k : t.keys) {
            if (k.getString("keyId").equals(keyId)) {
                return k;
            }
        }
        return null;
    }

    private Object saveLockKey(Http.Req r) {
        Model.Thing t = accessible(auth(r), r.need("thingId"));
        JSONObject k = key(t, r.need("keyId"));
        if (k == null) {
            throw new Http.CloudError("10001", "钥匙不存在");
        }
        String type = r.param("keyType");
        if (type != null && !type.isEmpty() && !type.equals(k.getString("keyType"))) {
            throw new Http.CloudError("10001", "钥匙类型不符");
        }
        JSONObject body = r.json();
        for (String f : new String[]{"name", "userId", "avatar"}) {
            if (body.containsKey(f)) {
                k.put(f, body.get(f));
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the devices' side

    /** Sends a data message from the device to everyone who has it. */
    void publishData(Model.Thing t, String identifier, JSONObject args) {
        JSONObject m = new JSONObject(true);
        m.put("thingId", t.id);
        m.put("productCode", t.type);
        m.put("type", "Property".equals(identifier) ? "property" : "event");
        m.put("name", identifier);
        m.put("identifier", identifier);
        m.put("args", args.toJSONString());
        m.put("timeStamp", System.currentTimeMillis());
        m.put("method", "thing.event." + identifier + ".post");
        for (String uid : accessors(t)) {
            cloud.mqtt.data(uid, m.toJSONString());
        }
    }

    private void publishStatus(Model.Thing t) {
        JSONObject args = new JSONObject();
        args.put("Status", t.status);
        JSONObject m = new JSONObject(true);
        m.put("thingId", t.id);
        m.put("productCode", t.type);
        m.put("type", "status");
        m.put("identifier", "ThingStatus");
        m.put("args", args.toJSONString());
        m.put("timeStamp", System.currentTimeMillis());
        for (String uid : accessors(t)) {
            cloud.mqtt.status(uid, m.toJSONString());
        }
    }

    private void alarm(Model.Thing t, String code, String eventId, String title, String args) {
        String name = t.alias == null || t.alias.isEmpty() ? t.type : t.alias;
        record(t, code, eventId, title, name + title, args);
        for (String uid : accessors(t)) {
            Model.Account u = cloud.accounts.account(uid);
            if (u != null && cloud.accounts.pushes(u, t)) {
                JSONObject push = new JSONObject();
                push.put("alert", name + title);
                cloud.mqtt.push(uid, push.toJSONString());
            }
        }
    }

    private static Object number(Object v) {
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("-?\\d{1,9}")) {
                return Integer.parseInt(s);
            }
        }
        return v;
    }

    private int intProp(Model.Thing t, String name) {
        JSONObject v = t.reported.getJSONObject(name);
        return v == null ? 0 : v.getIntValue("value");
    }

    /** Stores changed properties, tells the apps, and lets alarms and triggers follow. */
    void setProperties(Model.Thing t, JSONObject changes) {
        long now = System.currentTimeMillis();
        JSONObject sent = new JSONObject(true);
        for (String k : changes.keySet()) {
            Object v = changes.get(k);
            t.reported.put(k, stamped(v, now));
            sent.put(k, v);
        }
        publishData(t, "Property", sent);
        if (Products.isCurtain(t.type) && sent.containsKey("Position")) {
            JSONObject recArgs = new JSONObject();
            recArgs.put("Position", intProp(t, "Position"));
            record(t, "Dev0503", "Property", "窗帘开合度调至", t.alias, recArgs.toJSONString());
        }
        if (Products.isSafety(t.type) && sent.containsKey("SensorState")) {
            String text = Products.alarmText(t.type, intProp(t, "SensorState"), intProp(t, "OperationMode"));
            if (text != null) {
                JSONObject args = new JSONObject();
                args.put("SensorState", intProp(t, "SensorState"));
                alarm(t, "Dev0701", "Property", text, args.toJSONString());
            }
        }
        cloud.automations.onChange(t, "Property", sent);
    }

    /** A command reaching the device: from the app over MQTT, or from an automation. */
    void command(Model.Account from, String json) {
        JSONObject cmd;
        try {
            cmd = JSON.parseObject(json);
        } catch (RuntimeException e) {
            StandInCloud.log("unreadable request from " + from.uid + ": " + json);
            return;
        }
        Model.Thing t = things.get(cmd.getString("thingId"));
        if (t == null || relation(from, t) == 0) {
            StandInCloud.log("request for a device " + from.uid + " does not have: " + json);
            return;
        }
        JSONObject args = cmd.getJSONObject("args");
        apply(t, cmd.getString("identifier"), args == null ? new JSONObject() : args);
    }

    void apply(Model.Thing t, String identifier, JSONObject args) {
        if (identifier == null) {
            return;
        }
        if (t.status == 0) {
            StandInCloud.log("device " + t.id + " is offline, " + identifier + " not done");
            return;
        }
        switch (identifier) {
            case "set":
            case "powerSwitch": {
                JSONObject changes = new JSONObject(true);
                for (String k : args.keySet()) {
                    changes.put(k, number(args.get(k)));
                }
                if (Products.isCurtain(t.type)) {
                    Object mode = changes.get("OperationMode");
                    if (Integer.valueOf(1).equals(mode) && !changes.containsKey("Position")) {
                        changes.put("Position", 0);
                    } else if (Integer.valueOf(0).equals(mode) && !changes.containsKey("Position")) {
                        changes.put("Position", 100);
                    }
                }
                setProperties(t, changes);
                break;
            }
            case "accessNetwork":
                if (Products.isGateway(t.type)) {
                    int valid = args.containsKey("validTime") ? args.getIntValue("validTime") : 60;
                    t.joinUntil = System.currentTimeMillis() + valid * 1000L;
                    StandInCloud.log("gateway " + t.id + " open for joining " + valid + " s");
                }
                break;
            case "deleteChildThing": {
                Model.Thing child = things.get(args.getString("childThingId"));
                if (child != null && t.id.equals(child.parentId)) {
                    publishData(child, "SystemInit", new JSONObject());
                    for (String uid : accessors(child)) {
                        forget(uid, child);
                    }
                    things.remove(child.id);
                    StandInCloud.log("device " + child.id + " left gateway " + t.id);
                }
                break;
            }
            case "openLock":
                openLock(t, args.getString("password"));
                break;
            case "checkPassword": {
                JSONObject a = new JSONObject(true);
                boolean ok = t.password != null && t.password.equals(args.getString("password"));
                if (ok) {
                    t.lockToken = Crypto.randomAlnum(16);
                }
                a.put("state", ok ? 1 : 0);
                a.put("token", ok ? t.lockToken : null);
                publishData(t, "PasswordCheckNotification", a);
                break;
            }
            case "addKey":
            case "modifyKey":
            case "deleteKey":
                keyCommand(t, identifier, args);
                break;
            case "syncKeyList":
                // the lock's keys are already the cloud's list: nothing to send
                break;
            default:
                StandInCloud.log("device " + t.id + " does not know " + identifier);
        }
    }

    private boolean tokenOk(Model.Thing t, JSONObject args) {
        String token = args.getString("token");
        return token == null || token.equals(t.lockToken);
    }

    private void keyCommand(Model.Thing t, String identifier, JSONObject args) {
        JSONObject n = new JSONObject(true);
        String event;
        JSONObject k = null;
        String reason = null;
        if (!tokenOk(t, args)) {
            reason = "管理员验证已失效";
        } else if ("addKey".equals(identifier)) {
            k = new JSONObject(true);
            k.put("keyId", String.valueOf(t.nextKeyId++));
            t.keys.add(k);
        } else {
            k = key(t, args.getString("KeyID"));
            if (k == null) {
                reason = "钥匙不存在";
            }
        }
        if ("addKey".equals(identifier)) {
            event = "KeyAddedNotification";
        } else if ("modifyKey".equals(identifier)) {
            event = "KeyModifydNotification";
        } else {
            event = "KeyDeletedNotification";
        }
        if (k != null) {
            if ("deleteKey".equals(identifier)) {
                t.keys.remove(k);
            } else {
                k.put("keyType", args.getIntValue("KeyType"));
                k.put("keyRole", args.getIntValue("KeyRole"));
                k.put("name", args.getString("name"));
                k.put("startTime", args.getLongValue("startTime"));
                k.put("endTime", args.getLongValue("endTime"));
                if (args.getString("password") != null) {
                    k.put("password", args.getString("password"));
                }
            }
        }
        n.put("state", k != null ? 0 : 1); // the key notifications' state: 0 done, else failed
        n.put("reason", reason);
        n.put("KeyType", k != null ? k.getIntValue("keyType") : args.getIntValue("KeyType"));
        n.put("KeyID", k != null ? k.getString("keyId") : args.getString("KeyID"));
        if (k != null && !"deleteKey".equals(identifier)) {
            n.put("KeyRole", k.getIntValue("keyRole"));
            n.put("name", k.getString("name"));
            n.put("startTime", k.getLongValue("startTime"));
            n.put("endTime", k.getLongValue("endTime"));
        }
        publishData(t, event, n);
    }

    private void openLock(Model.Thing t, String password) {
        JSONObject key = null;
        boolean ok = false;
        if (password != null && !password.isEmpty()) {
            if (password.equals(t.password)) {
                ok = true;
            } else {
                for (JSONObject k : t.keys) {
                    if (k.getIntValue("keyType") == 5 && password.equals(k.getString("password"))) {
                        ok = true;
                        key = k;
                    }
                }
            }
        }
        JSONObject n = new JSONObject(true);
        n.put("State", ok ? 1 : 0);
        n.put("KeyID", key == null ? 0 : key.getIntValue("keyId"));
        n.put("KeyType", 5);
        lockEvent(t, "LockOpenNotification", n);
    }

    /** What the cloud keeps of a lock's own notifications, then tells the apps. */
    private void lockEvent(Model.Thing t, String identifier, JSONObject args) {
        switch (identifier) {
            case "LockOpenNotification":
                if (args.getIntValue("State") == 1) {
                    JSONObject k = key(t, args.getString("KeyID"));
                    JSONObject rec = new JSONObject(true);
                    rec.put("KeyID", args.getIntValue("KeyID"));
                    rec.put("KeyType", args.getIntValue("KeyType"));
                    rec.put("userName", k == null ? null : k.getString("name"));
                    rec.put("userAvatar", k == null ? null : k.getString("avatar"));
                    int type = args.getIntValue("KeyType");
                    String code = type == 5 ? "Dev0201" : type == 1 ? "Dev0202" : type == 2 ? "Dev0203" : "Dev0204";
                    record(t, code, identifier, "门锁已打开", t.alias, rec.toJSONString());
                }
                break;
            case "KeyAddedNotification":
                if (!args.containsKey("state") || args.getIntValue("state") == 0) {
                    String id = args.getString("KeyID");
                    if (id != null && key(t, id) == null) {
                        JSONObject k = new JSONObject(true);
                        k.put("keyId", id);
                        k.put("keyType", args.getIntValue("KeyType"));
                        k.put("keyRole", args.getIntValue("KeyRole"));
                        k.put("name", args.getString("name"));
                        k.put("startTime", args.getLongValue("startTime"));
                        k.put("endTime", args.getLongValue("endTime"));
                        t.keys.add(k);
                    }
                }
                break;
            case "KeyDeletedNotification":
                if (!args.containsKey("state") || args.getIntValue("state") == 0) {
                    JSONObject k = key(t, args.getString("KeyID"));
                    if (k != null) {
                        t.keys.remove(k);
                    }
                }
                break;
            case "BackLockNotification":
            case "BackLockRemoveNotification":
                t.reported.put("BackLockState", stamped("BackLockNotification".equals(identifier) ? 1 : 0, System.currentTimeMillis()));
                break;
            default:
                break;
        }
        publishData(t, identifier, args);
        cloud.automations.onChange(t, identifier, args);
    }

    // ---------------------------------------------------------------- what tests play

    boolean announce(String id, String type, String parentId, String password) {
        Model.Thing t = things.get(id);
        if (parentId != null) {
            Model.Thing gw = things.get(parentId);
            if (gw == null || gw.joinUntil < System.currentTimeMillis()) {
                StandInCloud.log("device " + id + " could not join " + parentId + ": not open for joining");
                return false;
            }
        }
        if (t == null) {
            if (type == null) {
                throw new IllegalArgumentException("a new device needs its type");
            }
            t = create(id, type);
        }
        if (password != null) {
            t.password = password;
        }
        boolean wasOffline = t.status == 0;
        t.status = 1;
        if (parentId != null) {
            t.parentId = parentId;
            JSONObject m = new JSONObject(true);
            m.put("thingId", t.id);
            m.put("productCode", t.type);
            m.put("type", "event");
            m.put("identifier", "ThingRegist");
            m.put("args", "{}");
            m.put("timeStamp", System.currentTimeMillis());
            for (String uid : accessors(things.get(parentId))) {
                cloud.mqtt.data(uid, m.toJSONString());
            }
            StandInCloud.log("device " + id + " (" + t.type + ") joined gateway " + parentId);
        } else if (wasOffline) {
            publishStatus(t);
        }
        return true;
    }

    void report(String id, String identifier, JSONObject props) {
        Model.Thing t = things.get(id);
        if (t == null) {
            throw new IllegalArgumentException("unknown device " + id + ": announce it first");
        }
        if (identifier == null || "Property".equals(identifier)) {
            setProperties(t, props);
        } else if ("ThingStatus".equals(identifier)) {
            t.status = props.getIntValue("Status");
            publishStatus(t);
            if (t.status == 0) {
                for (Model.Thing c : things.values()) {
                    if (t.id.equals(c.parentId)) {
                        c.status = 0;
                    }
                }
            }
        } else if ("Doorbell".equals(identifier)) {
            alarm(t, "Dev0211", identifier, "有人按门铃", props.toJSONString());
            publishData(t, identifier, props);
        } else if ("ThingRetireNet".equals(identifier)) {
            t.status = 0;
            publishData(t, identifier, props);
        } else if ("SystemInit".equals(identifier)) {
            publishData(t, identifier, props);
            for (String uid : accessors(t)) {
                forget(uid, t);
            }
            t.owner = null;
            t.sharees.clear();
            t.keys.clear();
            t.reported = new JSONObject();
            JSONObject init = Products.initialState(t.type);
            for (String k : init.keySet()) {
                t.reported.put(k, stamped(init.get(k), System.currentTimeMillis()));
            }
        } else if ("KeyPress".equals(identifier)) {
            keyPress(t, props.getString("EpNum"));
        } else if ("MusicList".equals(identifier)) {
            t.songs.clear();
            JSONArray musics = props.getJSONArray("musics");
            if (musics != null) {
                for (int i = 0; i < musics.size(); i++) {
                    t.songs.add(musics.getJSONObject(i));
                }
            }
        } else {
            lockEvent(t, identifier, props);
        }
    }

    /** A key of a switch or remote is pressed: runs the scene bound to it, or toggles it. */
    private void keyPress(Model.Thing t, String epNum) {
        JSONObject ep = null;
        for (JSONObject e : t.endpoints) {
            if (e.getString("epNum").equals(epNum)) {
                ep = e;
            }
        }
        if (ep == null) {
            throw new IllegalArgumentException("device " + t.id + " has no key " + epNum);
        }
        boolean sceneMode = !Products.isOnOffSwitch(t.type) || intProp(t, "EpMode_" + epNum) == 1;
        if (sceneMode) {
            String sceneId = ep.getString("bindId");
            Model.Automation s = sceneId == null ? null : cloud.automations.byId(sceneId);
            if (s != null && relation(cloud.accounts.account(s.uid), t) != 0) {
                cloud.automations.run(s);
            } else {
                StandInCloud.log("key " + epNum + " of " + t.id + " has no scene bound");
            }
        } else {
            JSONObject changes = new JSONObject();
            changes.put("PowerSwitch_" + epNum, intProp(t, "PowerSwitch_" + epNum) == 0 ? 1 : 0);
            setProperties(t, changes);
        }
    }

    Map<String, Object> state(String id) {
        Model.Thing t = things.get(id);
        if (t == null) {
            return null;
        }
        Map<String, Object> s = new LinkedHashMap<>();
        for (String k : t.reported.keySet()) {
            s.put(k, t.reported.getJSONObject(k).get("value"));
        }
        return s;
    }
}
