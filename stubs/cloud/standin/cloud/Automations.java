/*
 * Stand-in cloud (not the maker's cloud): scenes (sceneType 0), timers (1) and triggers (2) as the
 * app saves them, their order, the hot scenes, the cloud's templates and scene pictures, the
 * abilities of devices, and running them: a scene when executed, a timer when its cron minute
 * comes, a trigger when a device's property or event matches. Running applies the actions to the
 * devices (after their delays) and makes a SCENE0001 record.
 *
 * Result codes used: 10001 bad request, 60101 no such automation.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class Automations {

    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    private final StandInCloud cloud;
    private final Map<String, Model.Automation> all = new LinkedHashMap<>();
    /** uid/sceneType -> sceneIds in the user's order */
    private final Map<String, List<String>> order = new HashMap<>();
    private int nextId = 1;

    Automations(StandInCloud cloud) {
        this.cloud = cloud;
    }

    void register() {
        cloud.route("scene/scene/getList", r -> {
            Model.Account a = auth(r);
            JSONArray arr = new JSONArray();
            for (String id : order(a.uid, r.intParam("sceneType", 0))) {
                arr.add(brief(all.get(id)));
            }
            JSONObject d = new JSONObject();
            d.put("scenes", arr);
            return d;
        });
        cloud.route("scene/scene/getTemplateList", this::templateList);
        cloud.route("scene/scene/getTemplateDetail", this::templateDetail);
        cloud.route("scene/scene/getTemplateTaskDetail", this::templateTasks);
        cloud.route("scene/scene/getScenePicList", r -> {
            JSONObject d = new JSONObject();
            d.put("list", cloud.accounts.sceneImages());
            return d;
        });
        cloud.route("scene/scene/getDetailInfo", r -> detail(get(auth(r), r.need("sceneId"))));
        cloud.route("scene/scene/add", this::add);
        cloud.route("scene/scene/update", this::update);
        cloud.route("scene/scene/execute", r -> {
            Model.Automation s = get(auth(r), r.need("sceneId"));
            run(s);
            return null;
        });
        cloud.route("scene/scene/enable", r -> {
            get(auth(r), r.need("sceneId")).enable = r.intParam("enable", 1) == 0 ? 0 : 1;
            return null;
        });
        cloud.route("scene/scene/delete", this::delete);
        cloud.route("scene/scene/ability/list", r -> {
            Model.Thing t = cloud.devices.accessible(auth(r), r.need("thingId"));
            JSONObject d = new JSONObject();
            d.put("abilities", r.intParam("type", 2) == 0 ? Products.triggerAbilities(t) : Products.actionAbilities(t));
            return d;
        });
        cloud.route("scene/scene/updateIndex", r -> {
            Model.Account a = auth(r);
            Model.Automation s = get(a, r.need("sceneId"));
            List<String> list = order(a.uid, s.sceneType);
            list.remove(s.sceneId);
            list.add(Math.max(0, Math.min(list.size(), r.intParam("sceneIndex", 0))), s.sceneId);
            return null;
        });
        cloud.route("scene/scene/getCommonList", r -> {
            Model.Account a = auth(r);
            int type = r.intParam("sceneType", 0);
            JSONArray arr = new JSONArray();
            for (String id : a.hotScenes) {
                Model.Automation s = all.get(id);
                if (s != null && s.sceneType == type) {
                    arr.add(brief(s));
                }
            }
            JSONObject d = new JSONObject();
            d.put("scenes", arr);
            return d;
        });
        cloud.route("scene/scene/setCommonScenes", r -> {
            Model.Account a = auth(r);
            JSONArray ids = r.json().getJSONArray("sceneId");
            if (ids == null) {
                throw new Http.CloudError("10001", "缺少参数 sceneId");
            }
            List<String> list = new ArrayList<>();
            for (Object id : ids) {
                list.add(get(a, String.valueOf(id)).sceneId);
            }
            a.hotScenes.clear();
            a.hotScenes.addAll(list);
            return null;
        });
    }

    private Model.Account auth(Http.Req r) {
        return cloud.accounts.auth(r);
    }

    Model.Automation get(Model.Account a, String sceneId) {
        Model.Automation s = sceneId == null ? null : all.get(sceneId);
        if (s == null || !s.uid.equals(a.uid)) {
            throw new Http.CloudError("60101", "场景不存在");
        }
        return s;
    }

    Model.Automation byId(String sceneId) {
        return all.get(sceneId);
    }

    private List<String> order(String uid, int sceneType) {
        return order.computeIfAbsent(uid + "/" + sceneType, k -> new ArrayList<>());
    }

    private static JSONArray items(JSONObject detail, String key) {
        JSONObject holder = detail.getJSONObject(key);
        JSONArray items = holder == null ? null : holder.getJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    private static JSONArray actions(JSONObject detail) {
        JSONArray a = detail.getJSONArray("actions");
        return a == null ? new JSONArray() : a;
    }

    private static String cron(JSONObject detail) {
        for (Object o : items(detail, "triggers")) {
            JSONObject t = (JSONObject) o;
            if ("trigger/timer".equals(t.getString("uri"))) {
                return t.getString("cron");
            }
        }
        return null;
    }

    private JSONObject brief(Model.Automation s) {
        JSONObject o = new JSONObject(true);
        o.put("sceneId", s.sceneId);
        o.put("name", s.detail.getString("name"));
        StringBuilder des = new StringBuilder();
        for (Object a : actions(s.detail)) {
            String d = ((JSONObject) a).getString("des");
            if (d != null && !d.isEmpty()) {
                des.append(des.length() > 0 ? "，" : "").append(d);
            }
        }
        o.put("description", des.toString());
        o.put("cron", cron(s.detail));
        o.put("enable", s.enable);
        o.put("icon", s.detail.getString("icon"));
        o.put("triggerTotal", items(s.detail, "triggers").size());
        o.put("actionTotal", actions(s.detail).size());
        o.put("sceneType", s.sceneType);
        return o;
    }

    private JSONObject detail(Model.Automation s) {
        JSONObject d = JSON.parseObject(s.detail.toJSONString());
        d.put("sceneId", s.sceneId);
        d.put("sceneType", s.sceneType);
        return d;
    }

    /** Checks a posted detail and keeps only what an automation is made of. */
    private JSONObject clean(Model.Account a, JSONObject body, int sceneType) {
        String name = body.getString("name");
        if (name == null || name.trim().isEmpty()) {
            throw new Http.CloudError("10001", "请输入名称");
        }
        JSONObject d = new JSONObject(true);
        d.put("name", name.trim());
        d.put("icon", body.getString("icon"));
        JSONObject triggers = new JSONObject();
        triggers.put("items", items(body, "triggers"));
        JSONObject conditions = new JSONObject();
        conditions.put("items", items(body, "conditions"));
        d.put("triggers", triggers);
        d.put("conditions", conditions);
        d.put("actions", actions(body));
        if (actions(d).isEmpty()) {
            throw new Http.CloudError("10001", "请添加执行任务");
        }
        for (Object o : actions(d)) {
            cloud.devices.accessible(a, ((JSONObject) o).getString("thingId"));
        }
        if (sceneType == 1 && cron(d) == null) {
            throw new Http.CloudError("10001", "请设置定时时间");
        }
        if (sceneType == 2) {
            if (items(d, "triggers").isEmpty()) {
                throw new Http.CloudError("10001", "请添加触发条件");
            }
            for (Object o : items(d, "triggers")) {
                String thingId = ((JSONObject) o).getString("thingId");
                if (thingId != null) {
                    cloud.devices.accessible(a, thingId);
                }
            }
        }
        return d;
    }

    private Object add(Http.Req r) {
        Model.Account a = auth(r);
        JSONObject body = r.json();
        int type = body.getIntValue("sceneType");
        if (type < 0 || type > 2) {
            throw new Http.CloudError("10001", "场景类型错误");
        }
        Model.Automation s = new Model.Automation();
        s.detail = clean(a, body, type);
        s.sceneId = "S" + (nextId++);
        s.uid = a.uid;
        s.sceneType = type;
        all.put(s.sceneId, s);
        order(a.uid, type).add(s.sceneId);
        JSONObject d = new JSONObject();
        d.put("sceneId", s.sceneId);
        return d;
    }

    private Object update(Http.Req r) {
        Model.Account a = auth(r);
        JSONObject body = r.json();
        Model.Automation s = get(a, body.getString("sceneId"));
        s.detail = clean(a, body, s.sceneType);
        return null;
    }

    private Object delete(Http.Req r) {
        Model.Account a = auth(r);
        Model.Automation s = get(a, r.need("sceneId"));
        all.remove(s.sceneId);
        order(a.uid, s.sceneType).remove(s.sceneId);
        a.hotScenes.remove(s.sceneId);
        for (Model.Thing t : cloud.devices.things.values()) {
            for (JSONObject ep : t.endpoints) {
                if (s.sceneId.equals(ep.getString("bindId"))) {
                    ep.put("bindId", null);
                    ep.put("bindName", null);
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- templates

    private List<Model.Thing> fitting(Model.Account a, Products.Slot slot) {
        List<Model.Thing> list = new ArrayList<>();
        for (Model.Thing t : cloud.devices.mine(a)) {
            if (slot.fits(t.type)) {
                list.add(t);
            }
        }
        return list;
    }

    private boolean available(Model.Account a, Products.Template tp) {
        for (Products.Slot[] slots : new Products.Slot[][]{tp.triggers, tp.actions}) {
            for (Products.Slot slot : slots) {
                if (fitting(a, slot).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    private String icon(Products.Template tp) {
        List<String> pics = cloud.accounts.sceneImages();
        int i = 0;
        for (Products.Template x : Products.TEMPLATES) {
            if (x == tp) {
                break;
            }
            i++;
        }
        return pics.get(i % pics.size());
    }

    private Products.Template template(Http.Req r) {
        Products.Template tp = Products.template(r.need("sceneId"));
        if (tp == null) {
            throw new Http.CloudError("60101", "模板不存在");
        }
        return tp;
    }

    private Object templateList(Http.Req r) {
        Model.Account a = auth(r);
        int type = r.intParam("sceneType", 0);
        JSONArray arr = new JSONArray();
        for (Products.Template tp : Products.TEMPLATES) {
            if (tp.sceneType == type) {
                JSONObject o = new JSONObject(true);
                o.put("id", tp.id);
                o.put("name", tp.name);
                o.put("icon", icon(tp));
                if (tp.cron != null) {
                    String[] f = tp.cron.split(" ");
                    o.put("time", String.format("%02d:%02d", Integer.parseInt(f[1]), Integer.parseInt(f[0])));
                }
                o.put("sceneType", tp.sceneType);
                o.put("deviceFlag", available(a, tp) ? 1 : 0);
                arr.add(o);
            }
        }
        JSONObject d = new JSONObject();
        d.put("scenes", arr);
        return d;
    }

    private JSONObject slotItems(Products.Template tp, Products.Slot[] slots) {
        JSONArray items = new JSONArray();
        for (Products.Slot slot : slots) {
            JSONObject o = new JSONObject(true);
            o.put("deviceType", slot.label);
            o.put("icon", icon(tp));
            items.add(o);
        }
        JSONObject h = new JSONObject();
        h.put("items", items);
        return h;
    }

    private Object templateDetail(Http.Req r) {
        auth(r);
        Products.Template tp = template(r);
        JSONObject d = new JSONObject(true);
        d.put("name", tp.name);
        d.put("img", icon(tp));
        d.put("sceneType", tp.sceneType);
        d.put("triggers", slotItems(tp, tp.triggers));
        d.put("conditions", slotItems(tp, new Products.Slot[0]));
        d.put("actions", slotItems(tp, tp.actions));
        return d;
    }

    /** "name:label" of each arg, as the app's own editors describe a choice. */
    private static String describe(JSONArray abilities, String identifier, JSONObject args) {
        StringBuilder sb = new StringBuilder();
        for (Object o : abilities) {
            JSONObject ab = (JSONObject) o;
            JSONArray params = ab.getJSONArray("params");
            boolean self = params == null || params.isEmpty();
            if (!self && !identifier.equals(ab.getString("identifier"))) {
                continue;
            }
            List<JSONObject> ps = new ArrayList<>();
            if (self) {
                ps.add(ab);
            } else {
                for (Object p : params) {
                    ps.add((JSONObject) p);
                }
            }
            for (JSONObject p : ps) {
                if (!args.containsKey(p.getString("identifier"))) {
                    continue;
                }
                String value = args.getString(p.getString("identifier"));
                String label = value;
                try {
                    JSONObject specs = JSON.parseObject(p.getString("dataType")).getJSONObject("specs");
                    if (specs != null && specs.getString(value) != null) {
                        label = specs.getString(value);
                    }
                } catch (RuntimeException ignored) {
                    // not an enum: the value itself
                }
                sb.append(sb.length() > 0 ? "," : "").append(p.getString("name")).append(":").append(label);
            }
        }
        return sb.toString();
    }

    private Object templateTasks(Http.Req r) {
        Model.Account a = auth(r);
        Products.Template tp = template(r);
        JSONArray triggers = new JSONArray();
        if (tp.cron != null) {
            JSONObject t = new JSONObject(true);
            t.put("uri", "trigger/timer");
            t.put("cron", tp.cron);
            t.put("cronType", "linux");
            t.put("timezoneID", "Asia/Shanghai");
            triggers.add(t);
        }
        for (Products.Slot slot : tp.triggers) {
            for (Model.Thing thing : fitting(a, slot)) {
                JSONObject t = new JSONObject(true);
                t.put("uri", "trigger/thing/property");
                t.put("thingId", thing.id);
                t.put("identifier", slot.property);
                t.put("propertyName", slot.property);
                t.put("compareType", "==");
                t.put("compareValue", slot.value);
                JSONObject v = new JSONObject();
                v.put(slot.property, slot.value);
                t.put("des", describe(Products.triggerAbilities(thing), slot.property, v));
                triggers.add(t);
            }
        }
        JSONArray actions = new JSONArray();
        for (Products.Slot slot : tp.actions) {
            for (Model.Thing thing : fitting(a, slot)) {
                JSONObject args = new JSONObject(true);
                if ("powerSwitch".equals(slot.identifier)) {
                    Object v = slot.args.get("PowerSwitch_1");
                    for (int i = 1; i <= Products.keyCount(thing.type); i++) {
                        args.put("PowerSwitch_" + i, v);
                    }
                } else {
                    args.putAll(slot.args);
                }
                JSONObject act = new JSONObject(true);
                act.put("uri", "action/thing/setProperty");
                act.put("thingId", thing.id);
                act.put("identifier", slot.identifier);
                act.put("args", args);
                act.put("delayTime", 0);
                act.put("des", describe(Products.actionAbilities(thing), slot.identifier, args));
                actions.add(act);
            }
        }
        JSONObject d = new JSONObject(true);
        d.put("sceneId", tp.id);
        d.put("name", tp.name);
        d.put("icon", icon(tp));
        d.put("sceneType", tp.sceneType);
        JSONObject th = new JSONObject();
        th.put("items", triggers);
        d.put("triggers", th);
        JSONObject ch = new JSONObject();
        ch.put("items", new JSONArray());
        d.put("conditions", ch);
        d.put("actions", actions);
        return d;
    }

    // ---------------------------------------------------------------- running

    /** Applies the actions (each after its delay, in seconds) and records the run. */
    void run(Model.Automation s) {
        Model.Account owner = cloud.accounts.account(s.uid);
        if (owner == null) {
            return;
        }
        for (Object o : actions(s.detail)) {
            JSONObject act = (JSONObject) o;
            Runnable apply = () -> {
                synchronized (cloud) {
                    Model.Thing t = cloud.devices.things.get(act.getString("thingId"));
                    if (t != null && Devices.relation(owner, t) != 0) {
                        JSONObject args = act.getJSONObject("args");
                        cloud.devices.apply(t, act.getString("identifier"), args == null ? new JSONObject() : args);
                    }
                }
            };
            int delay = act.getIntValue("delayTime");
            if (delay > 0) {
                cloud.timers.schedule(apply, delay, TimeUnit.SECONDS);
            } else {
                apply.run();
            }
        }
        String name = s.detail.getString("name");
        Model.Record rec = cloud.devices.record(null, "SCENE0001", "scene", "执行了", name, JSON.toJSONString(name));
        rec.uid = s.uid;
        rec.sceneType = s.sceneType;
        StandInCloud.log("automation " + s.sceneId + " (" + name + ") ran for " + s.uid);
    }

    private static boolean compare(String actual, String type, String expected) {
        if (actual == null || expected == null) {
            return false;
        }
        if (type == null || "==".equals(type)) {
            return actual.equals(expected);
        }
        if ("!=".equals(type)) {
            return !actual.equals(expected);
        }
        try {
            double a = Double.parseDouble(actual);
            double e = Double.parseDouble(expected);
            switch (type) {
                case ">":
                    return a > e;
                case ">=":
                    return a >= e;
                case "<":
                    return a < e;
                case "<=":
                    return a <= e;
                default:
                    return false;
            }
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static boolean inWindow(JSONObject detail, LocalTime now) {
        for (Object o : items(detail, "conditions")) {
            JSONObject c = (JSONObject) o;
            try {
                LocalTime from = LocalTime.parse(c.getString("startTime"));
                LocalTime to = LocalTime.parse(c.getString("endTime"));
                boolean in = from.isAfter(to) ? !now.isBefore(from) || !now.isAfter(to)
                        : !now.isBefore(from) && !now.isAfter(to);
                if (!in) {
                    return false;
                }
            } catch (RuntimeException e) {
                // a condition without readable times does not restrict
            }
        }
        return true;
    }

    /** A device's property changed or it sent an event: runs the triggers it meets. */
    void onChange(Model.Thing t, String identifier, JSONObject args) {
        LocalTime now = LocalTime.now(ZONE);
        for (Model.Automation s : new ArrayList<>(all.values())) {
            if (s.sceneType != 2 || s.enable == 0) {
                continue;
            }
            Model.Account owner = cloud.accounts.account(s.uid);
            if (owner == null || Devices.relation(owner, t) == 0) {
                continue;
            }
            boolean hit = false;
            for (Object o : items(s.detail, "triggers")) {
                JSONObject tr = (JSONObject) o;
                if (!t.id.equals(tr.getString("thingId"))) {
                    continue;
                }
                if ("trigger/thing/property".equals(tr.getString("uri")) && "Property".equals(identifier)) {
                    String prop = tr.getString("propertyName") != null ? tr.getString("propertyName") : tr.getString("identifier");
                    if (args.containsKey(prop) && compare(args.getString(prop), tr.getString("compareType"), tr.getString("compareValue"))) {
                        hit = true;
                    }
                } else if ("trigger/thing/event".equals(tr.getString("uri")) && identifier.equals(tr.getString("identifier"))) {
                    boolean all = true;
                    JSONArray compares = tr.getJSONArray("compares");
                    if (compares != null) {
                        for (Object c : compares) {
                            JSONObject cb = (JSONObject) c;
                            if (cb != null && !compare(args.getString(cb.getString("propertyName")), cb.getString("compareType"), cb.getString("compareValue"))) {
                                all = false;
                            }
                        }
                    }
                    hit |= all;
                }
            }
            if (hit && inWindow(s.detail, now)) {
                // run after this change has been told, not inside it
                cloud.timers.execute(() -> {
                    synchronized (cloud) {
                        if (all.containsKey(s.sceneId) && s.enable != 0) {
                            run(s);
                        }
                    }
                });
            }
        }
    }

    private static boolean cronField(String field, int value, boolean dayOfWeek) {
        if ("*".equals(field)) {
            return true;
        }
        for (String part : field.split(",")) {
            try {
                int from;
                int to;
                if (part.contains("-")) {
                    String[] ab = part.split("-");
                    from = Integer.parseInt(ab[0]);
                    to = Integer.parseInt(ab[1]);
                } else {
                    from = Integer.parseInt(part);
                    to = from;
                }
                for (int v = from; v <= to; v++) {
                    if ((dayOfWeek ? v % 7 : v) == value) {
                        return true;
                    }
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    static boolean cronMatches(String cron, LocalDateTime t) {
        if (cron == null) {
            return false;
        }
        String[] f = cron.trim().split("\\s+");
        if (f.length < 5) {
            return false;
        }
        return cronField(f[0], t.getMinute(), false) && cronField(f[1], t.getHour(), false)
                && cronField(f[2], t.getDayOfMonth(), false) && cronField(f[3], t.getMonthValue(), false)
                && cronField(f[4], t.getDayOfWeek().getValue() % 7, true);
    }

    private static ZoneId zone(JSONObject detail) {
        for (Object o : items(detail, "triggers")) {
            JSONObject t = (JSONObject) o;
            if ("trigger/timer".equals(t.getString("uri")) && t.getString("timezoneID") != null) {
                try {
                    return ZoneId.of(t.getString("timezoneID"));
                } catch (RuntimeException e) {
                    return ZONE;
                }
            }
        }
        return ZONE;
    }

    /** Called every few seconds: runs the enabled timers whose minute has come. */
    void runTimers(long nowMs) {
        synchronized (cloud) {
            long minute = nowMs / 60000L;
            for (Model.Automation s : new ArrayList<>(all.values())) {
                if (s.sceneType == 1 && s.enable != 0 && s.lastFiredMinute != minute
                        && cronMatches(cron(s.detail), LocalDateTime.now(zone(s.detail)))) {
                    s.lastFiredMinute = minute;
                    run(s);
                }
            }
        }
    }
}
