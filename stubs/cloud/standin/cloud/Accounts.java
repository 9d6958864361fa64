/*
 * Stand-in cloud (not the maker's cloud): terminals, accounts, SMS codes, login and tokens, user
 * info and avatar, push settings, home widgets, banners, app version, feedback, file uploads, the
 * pad's QR login and the video intercom's accounts.
 *
 * Result codes used (the app maps them to its texts): 10001 bad request, 10301 token invalid,
 * 20101 SMS code wrong, 20102 SMS code expired or never sent, 30101 phone already registered,
 * 30102 phone not registered, 30103 wrong password, 40111 no user with that phone,
 * 70101 QR code invalid or expired.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Accounts {

    private static final long SMS_VALID_MS = 5 * 60 * 1000L;
    private static final long QR_VALID_MS = 5 * 60 * 1000L;

    private final StandInCloud cloud;
    final Map<String, Model.Account> byUid = new LinkedHashMap<>();
    private final Map<String, Model.Account> byPhone = new HashMap<>();
    private final Map<String, Model.Account> byToken = new HashMap<>();
    private final Map<String, Model.Terminal> terminals = new HashMap<>();
    /** phone -> {code, purpose, sent at} */
    private final Map<String, Object[]> sms = new HashMap<>();
    private final List<JSONObject> feedbacks = new ArrayList<>();
    private final Map<String, JSONObject> tcAccounts = new HashMap<>();
    /** QR code -> {padId, created, authorising uid or null} */
    private final Map<String, Object[]> padCodes = new HashMap<>();
    private final List<JSONObject> banners = new ArrayList<>();
    private final List<String> sceneImages = new ArrayList<>();
    private final JSONObject appVersion = new JSONObject(true);
    private int nextUid = 10001;

    Accounts(StandInCloud cloud) {
        this.cloud = cloud;
    }

    void register() {
        cloud.route("sso/terminal/reg", this::terminalReg);
        cloud.route("sso/login/byphone", this::loginByPhone);
        cloud.route("sso/login/phone/email/sendCode", r -> sendCode(r, "login"));
        cloud.route("sso/login/phone/email/login", this::loginByCode);
        cloud.route("sso/token/mqtt", this::tokenToMqtt);
        cloud.route("sso/login/logout", this::logout);
        cloud.route("sso/reg/phonecode", r -> sendCode(r, "reg"));
        cloud.route("sso/reg/iot/v3/registCheckCode", r -> checkCode(r, "reg", false));
        cloud.route("sso/reg/byphone", this::registerByPhone);
        cloud.route("sso/user/updatepass/phonecode", r -> sendCode(r, "reset"));
        cloud.route("sso/user/iot/v3/updatePassCheckCode", r -> checkCode(r, "reset", false));
        cloud.route("sso/user/iot/v3/updatePassAndLogin", this::resetPassword);
        cloud.route("sso/login/byQRCodePad", this::padAuth);
        cloud.route("api/slideshow/getAllSlides", r -> {
            JSONObject d = new JSONObject();
            d.put("slideshows", banners);
            return d;
        });
        cloud.route("api/feedback/saveFeedback", this::feedback);
        cloud.route("api/user/info", r -> userJson(auth(r)));
        cloud.route("api/user/getInfoByPhone", r -> {
            auth(r);
            Model.Account a = byPhone.get(r.need("phone"));
            if (a == null) {
                throw new Http.CloudError("40111", "该手机号未注册");
            }
            return userJson(a);
        });
        cloud.route("api/user/avatar/update", this::uploadAvatar);
        cloud.route("api/user/info/update", r -> {
            auth(r).nick = r.need("nick");
            return null;
        });
        cloud.route("api/app/getAppInfo", r -> appVersion);
        cloud.route("api/widget/info", r -> {
            Model.Account a = auth(r);
            JSONObject d = new JSONObject();
            d.put("widgets", a.widgets == null ? new JSONArray() : a.widgets);
            return d;
        });
        cloud.route("api/widget/save", this::saveWidgets);
        cloud.route("app/user/getUserPushInfo", this::userPushInfo);
        cloud.route("app/user/modifyUserPushInfo", r -> {
            auth(r).push = !"0".equals(r.need("pushFlag"));
            return null;
        });
        cloud.route("app/user/getThingPushInfo", this::thingPushInfo);
        cloud.route("app/user/modifyThingPushInfo", r -> {
            Model.Account a = auth(r);
            Model.Thing t = cloud.devices.accessible(a, r.need("thingId"));
            if ("0".equals(r.need("pushFlag"))) {
                t.pushOff.add(a.uid);
            } else {
                t.pushOff.remove(a.uid);
            }
            return null;
        });
        cloud.route("OSS/staff/appUploadFile.do", this::ossUpload);
        cloud.route("data/app/uploadEvent", r -> null);
        cloud.route(StandInCloud.TC_PREFIX + "api/user/getAccountDetailInfo", this::tcAccount);
        cloud.route(StandInCloud.TC_PREFIX + "api/app/hardware/unlock", this::tcUnlock);
        cloudContent();
    }

    /** The cloud's own content: banners, scene pictures and the published app version. */
    private void cloudContent() {
        String[][] slides = {{"全屋智能", "banner_home.png"}, {"安全守护", "banner_safety.png"}};
        for (int i = 0; i < slides.length; i++) {
            JSONObject b = new JSONObject(true);
            b.put("name", slides[i][0]);
            b.put("imageUrl", cloud.storeFile(slides[i][1], "image/png", Images.png(640, 240, 0x3080d0 + i * 0x402000)));
            b.put("url", cloud.baseUrl() + "files/none");
            banners.add(b);
        }
        int[] colors = {0xf5a623, 0x4a90e2, 0x7ed321, 0xd0021b, 0x9013fe, 0x50e3c2};
        for (int i = 0; i < colors.length; i++) {
            sceneImages.add(cloud.storeFile("scene_" + (i + 1) + ".png", "image/png", Images.png(96, 96, colors[i])));
        }
        appVersion.put("versionCode", 1);
        appVersion.put("versionName", "1.0.0");
        appVersion.put("url", cloud.storeFile("smarthome-1.0.0.apk", "application/vnd.android.package-archive",
                "stand-in package".getBytes(StandardCharsets.UTF_8)));
    }

    void publishAppVersion(int versionCode, String versionName) {
        appVersion.put("versionCode", versionCode);
        appVersion.put("versionName", versionName);
    }

    List<Map<String, Object>> feedbacks(String phone) {
        Model.Account a = byPhone.get(phone);
        List<Map<String, Object>> list = new ArrayList<>();
        for (JSONObject f : feedbacks) {
            if (a != null && a.uid.equals(f.getString("uId"))) {
                list.add(new LinkedHashMap<>(f));
            }
        }
        return list;
    }

    List<String> sceneImages() {
        return sceneImages;
    }

    // ---------------------------------------------------------------- accounts and tokens

    /** The account whose token the request carries (header W-TOKEN, else param token). */
    Model.Account auth(Http.Req r) {
        String token = r.header("W-TOKEN");
        if (token == null || token.isEmpty()) {
            token = r.param("token");
        }
        Model.Account a = token == null ? null : byToken.get(token);
        if (a == null) {
            throw new Http.CloudError("10301", "登录已失效，请重新登录");
        }
        return a;
    }

    Model.Account account(String uid) {
        return uid == null ? null : byUid.get(uid);
    }

    JSONObject userJson(Model.Account a) {
        JSONObject u = new JSONObject(true);
        u.put("uId", a.uid);
        u.put("phone", a.phone);
        u.put("nick", a.nick);
        u.put("avatar", a.avatar);
        return u;
    }

    private Object terminalReg(Http.Req r) {
        String appId = r.param("deviceId");
        Model.Terminal t = null;
        if (appId != null) {
            for (Model.Terminal x : terminals.values()) {
                if (appId.equals(x.appId)) {
                    t = x;
                }
            }
        }
        if (t == null) {
            t = new Model.Terminal();
            t.terminalId = "T" + Crypto.randomAlnum(15);
            t.appId = appId;
            terminals.put(t.terminalId, t);
        }
        t.info = r.json();
        JSONObject d = new JSONObject();
        d.put("terminalId", t.terminalId);
        return d;
    }

    private JSONObject mqttInfo(Model.Account a) {
        JSONObject m = new JSONObject(true);
        m.put("host", "127.0.0.1");
        m.put("port", String.valueOf(cloud.mqttPort()));
        m.put("protocal", "tcp://");
        m.put("user", a.uid);
        m.put("passwd", a.token);
        return m;
    }

    /** Issues a new token (the old one stops working) and answers as every login does. */
    private JSONObject login(Model.Account a, Http.Req r) {
        if (a.token != null) {
            byToken.remove(a.token);
        }
        a.token = Crypto.randomAlnum(32);
        byToken.put(a.token, a);
        Model.Terminal t = terminals.get(r.header("W-TID"));
        if (t != null) {
            // another install logged in with this account before: it is told to log out
            for (String appId : new ArrayList<>(a.appIds)) {
                if (!appId.equals(t.appId)) {
                    JSONObject n = new JSONObject();
                    n.put("cmd", "login");
                    n.put("uId", a.uid);
                    cloud.mqtt.notice(a.uid, appId, n);
                }
            }
            a.appIds.clear();
            if (t.appId != null) {
                a.appIds.add(t.appId);
            }
            t.uid = a.uid;
        }
        JSONObject d = new JSONObject(true);
        d.put("uId", a.uid);
        d.put("token", a.token);
        d.put("secretKey", a.secretKey);
        d.put("mqttInfo", mqttInfo(a));
        return d;
    }

    private Model.Account registered(String phone) {
        Model.Account a = byPhone.get(phone);
        if (a == null) {
            throw new Http.CloudError("30102", "该手机号未注册");
        }
        return a;
    }

    private Object loginByPhone(Http.Req r) {
        Model.Account a = registered(r.need("phone"));
        if (!r.need("password").equalsIgnoreCase(a.password)) {
            throw new Http.CloudError("30103", "密码错误");
        }
        return login(a, r);
    }

    private Object loginByCode(Http.Req r) {
        String phone = r.need("phone");
        Model.Account a = registered(phone);
        useCode(phone, r.need("authCode"), "login", true);
        return login(a, r);
    }

    private Object tokenToMqtt(Http.Req r) {
        Model.Account a = auth(r);
        JSONObject d = new JSONObject(true);
        d.put("state", 0);
        d.put("mqttInfo", mqttInfo(a));
        return d;
    }

    private Object logout(Http.Req r) {
        Model.Account a = auth(r);
        byToken.remove(a.token);
        a.token = null;
        Model.Terminal t = terminals.get(r.header("W-TID"));
        if (t != null) {
            a.appIds.remove(t.appId);
            t.uid = null;
        }
        return null;
    }

    private Object registerByPhone(Http.Req r) {
        String phone = r.need("phone");
        if (byPhone.containsKey(phone)) {
            throw new Http.CloudError("30101", "该手机号已注册");
        }
        String password = r.need("password");
        useCode(phone, r.need("authCode"), "reg", true);
        Model.Account a = new Model.Account();
        a.uid = String.valueOf(nextUid++);
        a.phone = phone;
        a.password = password;
        a.secretKey = Crypto.randomAlnum(6);
        a.key = Crypto.cloudKey(a.secretKey, a.uid);
        a.created = System.currentTimeMillis();
        byUid.put(a.uid, a);
        byPhone.put(phone, a);
        StandInCloud.log("account " + a.uid + " registered for " + phone);
        return login(a, r);
    }

    private Object resetPassword(Http.Req r) {
        String phone = r.need("phone");
        Model.Account a = registered(phone);
        String password = r.need("password");
        useCode(phone, r.need("authCode"), "reset", true);
        a.password = password;
        return login(a, r);
    }

    // ---------------------------------------------------------------- SMS codes

    private Object sendCode(Http.Req r, String purpose) {
        String phone = r.need("phone");
        if (!phone.matches("1\\d{10}")) {
            throw new Http.CloudError("10001", "手机号格式错误");
        }
        if ("reg".equals(purpose) && byPhone.containsKey(phone)) {
            throw new Http.CloudError("30101", "该手机号已注册");
        }
        if (!"reg".equals(purpose)) {
            registered(phone);
        }
        String code = Crypto.randomDigits(6);
        sms.put(phone, new Object[]{code, purpose, System.currentTimeMillis()});
        // In this stub the code is never sent as an SMS, unlike a real SMS code service; it only
        // goes to the log, and lastSmsCode reads it back, so a login or registration flow has to
        // take the code from one of those.
        StandInCloud.log("SMS to " + phone + " (" + purpose + "): code " + code);
        return null;
    }

    private Object checkCode(Http.Req r, String purpose, boolean consume) {
        useCode(r.need("phone"), r.need("authCode"), purpose, consume);
        return null;
    }

    private void useCode(String phone, String code, String purpose, boolean consume) {
        Object[] s = sms.get(phone);
        if (s == null || !purpose.equals(s[1]) || System.currentTimeMillis() - (Long) s[2] > SMS_VALID_MS) {
            throw new Http.CloudError("20102", "验证码已失效，请重新获取");
        }
        if (!s[0].equals(code)) {
            throw new Http.CloudError("20101", "验证码错误");
        }
        if (consume) {
            sms.remove(phone);
        }
    }

    String lastSmsCode(String phone) {
        Object[] s = sms.get(phone);
        return s == null ? null : (String) s[0];
    }

    // ---------------------------------------------------------------- user content

    private Object uploadAvatar(Http.Req r) {
        Model.Account a = auth(r);
        Http.Part p = r.files.get("file");
        if (p == null || p.data.length == 0) {
            throw new Http.CloudError("10001", "缺少文件");
        }
        a.avatar = cloud.storeFile(p.filename == null ? "avatar.jpg" : p.filename, p.contentType, p.data);
        JSONObject d = new JSONObject();
        d.put("avatarUrl", a.avatar);
        return d;
    }

    private Object ossUpload(Http.Req r) {
        Http.Part p = r.files.get("file");
        JSONObject o = new JSONObject(true);
        if (p == null) {
            o.put("retCode", "1");
            o.put("retMsg", "缺少文件");
        } else {
            o.put("retCode", "0");
            o.put("retData", cloud.storeFile(p.filename == null ? "upload" : p.filename, p.contentType, p.data));
        }
        return Http.Raw.json(o);
    }

    private Object feedback(Http.Req r) {
        Model.Account a = auth(r);
        String content = r.need("feedbackContent");
        JSONObject f = new JSONObject(true);
        f.put("uId", a.uid);
        f.put("content", content);
        f.put("contact", r.param("email"));
        f.put("phoneModel", r.param("phoneModel"));
        f.put("time", System.currentTimeMillis());
        feedbacks.add(f);
        StandInCloud.log("feedback from " + a.uid + ": " + content);
        return null;
    }

    private Object saveWidgets(Http.Req r) {
        Model.Account a = auth(r);
        JSONArray list = r.json().getJSONArray("widgets");
        if (list == null) {
            throw new Http.CloudError("10001", "缺少参数 widgets");
        }
        List<JSONObject> widgets = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject w = list.getJSONObject(i);
            JSONObject copy = new JSONObject(true);
            copy.put("code", w.getString("code"));
            copy.put("sortNum", w.getIntValue("sortNum"));
            widgets.add(copy);
        }
        widgets.sort((x, y) -> Integer.compare(x.getIntValue("sortNum"), y.getIntValue("sortNum")));
        a.widgets = widgets;
        return null;
    }

    private JSONObject pushEntry(Model.Account a, Model.Thing t) {
        JSONObject p = new JSONObject(true);
        p.put("uid", a.uid);
        p.put("gradeType", t == null ? 1 : 2);
        p.put("pushFlag", t == null ? (a.push ? 1 : 0) : (t.pushOff.contains(a.uid) ? 0 : 1));
        p.put("totalPushFlag", a.push ? 1 : 0);
        if (t != null) {
            p.put("thingId", t.id);
            p.put("name", t.alias);
            p.put("type", t.type);
        }
        p.put("timeZone", "Asia/Shanghai");
        return p;
    }

    private Object userPushInfo(Http.Req r) {
        Model.Account a = auth(r);
        JSONArray list = new JSONArray();
        list.add(pushEntry(a, null));
        JSONObject d = new JSONObject();
        d.put("pushInfos", list);
        return d;
    }

    private Object thingPushInfo(Http.Req r) {
        Model.Account a = auth(r);
        Model.Thing t = cloud.devices.accessible(a, r.need("thingId"));
        JSONArray list = new JSONArray();
        list.add(pushEntry(a, t));
        JSONObject d = new JSONObject();
        d.put("pushInfos", list);
        return d;
    }

    /** Whether this user gets pushes for this device. */
    boolean pushes(Model.Account a, Model.Thing t) {
        return a.push && !t.pushOff.contains(a.uid);
    }

    // ---------------------------------------------------------------- pad QR login

    String padQrCode(String padId) {
        String code = Crypto.randomAlnum(20);
        padCodes.put(code, new Object[]{padId, System.currentTimeMillis(), null});
        return cloud.baseUrl() + "?key=" + code;
    }

    private Object padAuth(Http.Req r) {
        Model.Account a = auth(r);
        Object[] c = padCodes.get(r.need("qrCode"));
        if (c == null || c[2] != null || System.currentTimeMillis() - (Long) c[1] > QR_VALID_MS) {
            throw new Http.CloudError("70101", "二维码已失效");
        }
        c[2] = a.uid;
        StandInCloud.log("pad " + c[0] + " logged in as " + a.uid);
        return null;
    }

    // ---------------------------------------------------------------- video intercom

    void tcResident(String phone, String doorName) {
        JSONObject door = new JSONObject(true);
        door.put("id", Crypto.randomDigits(6));
        door.put("equipmentName", doorName);
        door.put("equipmentNum", Crypto.randomDigits(4));
        door.put("talkName", "door" + Crypto.randomDigits(6));
        door.put("equipmentType", "1");
        door.put("isPlayVideo", "1");
        JSONObject acc = new JSONObject(true);
        acc.put("uid", phone);
        acc.put("mobile", phone);
        acc.put("talkAccount", "talk" + Crypto.randomDigits(8));
        acc.put("talkPassword", Crypto.randomAlnum(12));
        acc.put("comid", Crypto.randomDigits(5));
        acc.put("roomid", Crypto.randomDigits(4));
        JSONArray doors = new JSONArray();
        doors.add(door);
        acc.put("rkeEquipmentList", doors);
        tcAccounts.put(phone, acc);
    }

    private static Http.Raw tcAnswer(String code, String desc, Object data) {
        return new Http.Raw(200, "application/json;charset=utf-8", StandInCloud.envelope(code, desc, data));
    }

    private Object tcAccount(Http.Req r) {
        JSONObject acc = tcAccounts.get(r.param("account"));
        if (acc == null) {
            return tcAnswer("1", "未开通对讲", null);
        }
        return tcAnswer("0", "success", acc);
    }

    private Object tcUnlock(Http.Req r) {
        JSONObject acc = tcAccounts.get(r.param("uid"));
        if (acc == null || !acc.getString("comid").equals(r.param("comId"))) {
            return tcAnswer("1", "未开通对讲", null);
        }
        for (Object o : acc.getJSONArray("rkeEquipmentList")) {
            JSONObject door = (JSONObject) o;
            if (door.getString("equipmentNum").equals(r.param("num"))) {
                StandInCloud.log("intercom door " + door.getString("equipmentName") + " opened for " + r.param("uid"));
                return tcAnswer("0", "success", "开门成功");
            }
        }
        return tcAnswer("2", "门口机不存在", null);
    }
}
