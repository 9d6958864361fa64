/*
 * Stand-in cloud (not the maker's cloud): what the cloud knows of each product type (by the app's
 * type codes): keys per switch, a new device's power-on state, the automation abilities of a
 * device, which reported states are alarms, and the cloud's own automation templates.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Products {

    private Products() {
    }

    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        for (String t : new String[]{"SW_WV", "SW_WZ1", "SW_WZ4", "SW_WL1", "SW_YQ1", "SW_YQ4", "SW_LG2", "SW_OR1", "SW_WL4"}) {
            KEYS.put(t, 1);
        }
        for (String t : new String[]{"SW_WL2", "SW_YQ2", "SW_YQ5", "SW_WZ2", "SW_WZ5", "SW_LG3", "SW_OR2", "SW_WL5", "SW_LG1"}) {
            KEYS.put(t, 2);
        }
        for (String t : new String[]{"SW_WL3", "SW_YQ3", "SW_TH1", "SW_WZ3", "SW_WZ6", "SW_LG4", "SW_OR3", "SW_WL6", "SW_TW"}) {
            KEYS.put(t, 3);
        }
        KEYS.put("SW_TH2", 4);
        KEYS.put("RC_LG", 5);
        KEYS.put("SW_WL7", 6);
    }

    private static final List<String> SCENE_ONLY = Arrays.asList("SW_WL7", "SW_LG1", "RC_LG");
    private static final List<String> METAL = Arrays.asList("SW_WL4", "SW_WL5", "SW_WL6");

    static int keyCount(String type) {
        Integer n = KEYS.get(type);
        return n == null ? 0 : n;
    }

    static boolean isOnOffSwitch(String type) {
        return keyCount(type) > 0 && !SCENE_ONLY.contains(type);
    }

    static boolean isGateway(String type) {
        return type != null && type.startsWith("GW_");
    }

    static boolean isLock(String type) {
        return type != null && type.startsWith("LC_");
    }

    static boolean isCurtain(String type) {
        return type != null && type.startsWith("IC_");
    }

    static boolean isMusic(String type) {
        return "BM_XW".equals(type);
    }

    static boolean isSafety(String type) {
        return type != null && Arrays.asList("HM_WL", "DM_WL", "GM_WL", "EM_WL", "GM_HW", "SD_HW", "SD_WL", "WD_YQ", "GM_YQ").contains(type);
    }

    /** The state a device of this type reports when it first comes up. */
    static JSONObject initialState(String type) {
        JSONObject s = new JSONObject();
        if (isOnOffSwitch(type)) {
            for (int i = 1; i <= keyCount(type); i++) {
                s.put("PowerSwitch_" + i, 0);
                if (METAL.contains(type)) {
                    s.put("EpMode_" + i, 0);
                }
            }
        } else if (isCurtain(type)) {
            s.put("OperationMode", 2);
            s.put("Position", 0);
        } else if ("EM_WL".equals(type)) {
            s.put("OperationMode", 0);
            s.put("Position", 0);
        } else if (isSafety(type)) {
            s.put("SensorState", 0);
            s.put("OperationMode", 0);
        }
        return s;
    }

    /**
     * The alarm that a reported SensorState raises on this device, or null: gas, smoke and water
     * detectors alarm whenever they sense; door magnets and body sensors only while armed.
     */
    static String alarmText(String type, int sensorState, int operationMode) {
        if (sensorState == 0 || type == null) {
            return null;
        }
        if (type.startsWith("GM_")) {
            return "检测到燃气泄漏";
        } else if (type.startsWith("SD_")) {
            return "检测到烟雾";
        } else if ("WD_YQ".equals(type)) {
            return "检测到漏水";
        } else if ("DM_WL".equals(type) && operationMode != 0) {
            return "门窗被打开";
        } else if ("HM_WL".equals(type) && operationMode != 0) {
            return "检测到有人移动";
        }
        return null;
    }

    private static String enumType(String... keyAndLabel) {
        JSONObject specs = new JSONObject(true);
        for (int i = 0; i + 1 < keyAndLabel.length; i += 2) {
            specs.put(keyAndLabel[i], keyAndLabel[i + 1]);
        }
        JSONObject t = new JSONObject(true);
        t.put("type", "enum");
        t.put("specs", specs);
        return t.toJSONString();
    }

    private static JSONObject param(String identifier, String name, String categoryType, String dataType) {
        JSONObject p = new JSONObject(true);
        p.put("identifier", identifier);
        p.put("name", name);
        p.put("categoryType", categoryType);
        p.put("dataType", dataType);
        return p;
    }

    static String keyName(Model.Thing t, int n) {
        for (JSONObject ep : t.endpoints) {
            if (String.valueOf(n).equals(ep.getString("epNum")) && ep.getString("alias") != null && !ep.getString("alias").isEmpty()) {
                return ep.getString("alias");
            }
        }
        return "开关" + n;
    }

    private static String sensorSpecs(String type) {
        if ("DM_WL".equals(type)) {
            return enumType("1", "打开", "0", "关闭");
        } else if ("HM_WL".equals(type)) {
            return enumType("1", "有人", "0", "无人");
        }
        return enumType("1", "报警", "0", "正常");
    }

    /** Abilities a device offers as an automation action (type 2). */
    static JSONArray actionAbilities(Model.Thing t) {
        JSONArray list = new JSONArray();
        if (isOnOffSwitch(t.type)) {
            JSONObject a = new JSONObject(true);
            a.put("identifier", "powerSwitch");
            a.put("uri", "action/thing/setProperty");
            a.put("name", "开关");
            JSONArray params = new JSONArray();
            for (int i = 1; i <= keyCount(t.type); i++) {
                params.add(param("PowerSwitch_" + i, keyName(t, i), "enum", enumType("1", "开", "0", "关")));
            }
            a.put("params", params);
            list.add(a);
        } else if (isCurtain(t.type)) {
            JSONObject a = new JSONObject(true);
            a.put("identifier", "set");
            a.put("uri", "action/thing/setProperty");
            a.put("name", "窗帘");
            JSONArray params = new JSONArray();
            params.add(param("OperationMode", "动作", "enum", enumType("1", "打开", "0", "关闭", "2", "暂停")));
            params.add(param("Position", "位置", "int", "{\"type\":\"int\",\"specs\":{\"min\":\"0\",\"max\":\"100\",\"unit\":\"%\"}}"));
            a.put("params", params);
            list.add(a);
        } else if (isSafety(t.type)) {
            JSONObject a = new JSONObject(true);
            a.put("identifier", "set");
            a.put("uri", "action/thing/setProperty");
            a.put("name", "布撤防");
            JSONArray params = new JSONArray();
            params.add(param("OperationMode", "布撤防", "enum", enumType("1", "布防", "0", "撤防")));
            a.put("params", params);
            list.add(a);
        }
        return list;
    }

    /** Abilities a device offers as an automation trigger (type 0). */
    static JSONArray triggerAbilities(Model.Thing t) {
        JSONArray list = new JSONArray();
        if (isOnOffSwitch(t.type)) {
            for (int i = 1; i <= keyCount(t.type); i++) {
                JSONObject a = param("PowerSwitch_" + i, keyName(t, i), "enum", enumType("1", "打开", "0", "关闭"));
                a.put("uri", "trigger/thing/property");
                a.put("params", new JSONArray());
                list.add(a);
            }
        } else if (isSafety(t.type) && !"EM_WL".equals(t.type)) {
            JSONObject a = param("SensorState", "状态", "enum", sensorSpecs(t.type));
            a.put("uri", "trigger/thing/property");
            a.put("params", new JSONArray());
            list.add(a);
        } else if (isLock(t.type)) {
            JSONObject a = new JSONObject(true);
            a.put("identifier", "LockOpenNotification");
            a.put("uri", "trigger/thing/event");
            a.put("name", "开锁");
            a.put("categoryType", "");
            a.put("dataType", "");
            JSONArray params = new JSONArray();
            params.add(param("State", "开锁结果", "enum", enumType("1", "开锁成功", "0", "开锁失败")));
            a.put("params", params);
            list.add(a);
        }
        return list;
    }

    // ---------------------------------------------------------------- templates

    /** A device slot of a template: which types fill it, what it shows, and its task. */
    static final class Slot {
        final String label;
        final String[] types;
        final String identifier;
        final JSONObject args;
        final String property;
        final String value;

        Slot(String label, String[] types, String identifier, JSONObject args, String property, String value) {
            this.label = label;
            this.types = types;
            this.identifier = identifier;
            this.args = args;
            this.property = property;
            this.value = value;
        }

        boolean fits(String type) {
            for (String t : types) {
                if ("SW_*".equals(t)) {
                    if (isOnOffSwitch(type)) {
                        return true;
                    }
                } else if (t.endsWith("*") ? type.startsWith(t.substring(0, t.length() - 1)) : t.equals(type)) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Template {
        final String id;
        final String name;
        final int sceneType;
        final String cron;
        final Slot[] triggers;
        final Slot[] actions;

        Template(String id, String name, int sceneType, String cron, Slot[] triggers, Slot[] actions) {
            this.id = id;
            this.name = name;
            this.sceneType = sceneType;
            this.cron = cron;
            this.triggers = triggers;
            this.actions = actions;
        }
    }

    private static JSONObject args(String k, Object v) {
        JSONObject o = new JSONObject(true);
        o.put(k, v);
        return o;
    }

    private static final String[] SWITCHES = {"SW_*"};
    private static final String[] CURTAINS = {"IC_*"};

    static final Template[] TEMPLATES = {
            new Template("tpl_home", "回家", 0, null, new Slot[0], new Slot[]{
                    new Slot("智能开关", SWITCHES, "powerSwitch", args("PowerSwitch_1", "1"), null, null),
                    new Slot("窗帘", CURTAINS, "set", args("OperationMode", "1"), null, null)}),
            new Template("tpl_leave", "离家", 0, null, new Slot[0], new Slot[]{
                    new Slot("智能开关", SWITCHES, "powerSwitch", args("PowerSwitch_1", "0"), null, null),
                    new Slot("门磁", new String[]{"DM_WL"}, "set", args("OperationMode", "1"), null, null)}),
            new Template("tpl_getup", "起床", 0, null, new Slot[0], new Slot[]{
                    new Slot("窗帘", CURTAINS, "set", args("OperationMode", "1"), null, null)}),
            new Template("tpl_night", "晚安", 1, "0 22 * * *", new Slot[0], new Slot[]{
                    new Slot("智能开关", SWITCHES, "powerSwitch", args("PowerSwitch_1", "0"), null, null),
                    new Slot("窗帘", CURTAINS, "set", args("OperationMode", "0"), null, null)}),
            new Template("tpl_door_light", "开门亮灯", 2, null, new Slot[]{
                    new Slot("门磁", new String[]{"DM_WL"}, "SensorState", null, "SensorState", "1")}, new Slot[]{
                    new Slot("智能开关", SWITCHES, "powerSwitch", args("PowerSwitch_1", "1"), null, null)}),
            new Template("tpl_gas_window", "燃气泄漏开窗", 2, null, new Slot[]{
                    new Slot("燃气探测器", new String[]{"GM_*"}, "SensorState", null, "SensorState", "1")}, new Slot[]{
                    new Slot("窗帘", CURTAINS, "set", args("OperationMode", "1"), null, null)}),
    };

    static Template template(String id) {
        for (Template t : TEMPLATES) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
