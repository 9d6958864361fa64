/*
 * Answers list and info requests from static tables that the peer thread fills under the class
 * lock, so every instance shares them and they outlive logout. The socket opens on login or on a
 * QR request and closes on logout, and anything sent while it is closed is dropped.
 */
package com.eques.icvss.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the doorbell SDK (the SDK, its cloud and the doorbells are not
 * available here).
 *
 * The doorbell side speaks through a "doorbell peer" over loopback UDP, one JSON object per
 * datagram: the stand-in listens on 127.0.0.1:{eques.standin.port} (default 19370) and sends to
 * 127.0.0.1:{eques.standin.peer} (default 19371).
 *   sent:     {"method":"login","user","appkey"} {"method":"logout"} {"method":"qrcode","ssid",
 *             "password","appkey","user","type"} {"method":"ack_addbdy","reqId","allow"}
 *             {"method":"deviceinfo","to"} {"method":"call","to","sid"} {"method":"hangup","sid"}
 *   received: any message of the SDK ("on_addbdy_req", "on_addbdy_result", "devst",
 *             "battery_status", "battery_low", "call", "deviceinfo_result", "rmbdy_result", ...),
 *             handed to the listener as it came.
 * What the peer reports is kept (doorbells bound to the user, online state, battery), and the
 * list and info requests are answered from it. Listener calls are posted to the main looper.
 */
class IcvssStandIn implements ICVSSUserInstance {
    private static final String TAG = "IcvssStandIn";

    /** user -> (bid -> list entry (bid, name, nick, role), in the order added) */
    private static final Map<String, Map<String, JSONObject>> boundByUser = new HashMap<>();
    /** bid -> online entry (bid, uid, status) */
    private static final Map<String, JSONObject> onlines = new HashMap<>();
    /** uid -> battery level */
    private static final Map<String, Integer> battery = new HashMap<>();
    /** sid -> uid of calls in progress */
    private static final Map<String, String> calls = new HashMap<>();

    private final ICVSSListener listener;
    private volatile boolean login;
    private volatile String user;
    private volatile DatagramSocket socket;
    private int seq;

    IcvssStandIn(ICVSSListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean equesIsLogin() {
        return login;
    }

    @Override
    public void equesLogin(Context context, String url, String userName, String appKey) {
        JSONObject answer = message("login");
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(appKey)) {
            login = false;
            put(answer, "code", "4001");
            put(answer, "reason", "missing url, user or app key");
        } else {
            open();
            login = true;
            user = userName;
            JSONObject req = message("login");
            put(req, "user", userName);
            put(req, "appkey", appKey);
            send(req);
            put(answer, "code", "4000");
        }
        deliver(answer);
    }

    @Override
    public void equesUserLogOut() {
        if (!login) {
            return;
        }
        send(message("logout"));
        login = false;
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void equesGetDeviceList() {
        JSONObject answer = message("bdylist");
        JSONArray list = new JSONArray();
        JSONArray online = new JSONArray();
        synchronized (IcvssStandIn.class) {
            for (JSONObject entry : bound().values()) {
                list.put(entry);
                JSONObject o = onlines.get(entry.optString("bid"));
                if (o != null) {
                    online.put(o);
                }
            }
        }
        put(answer, "bdylist", list);
        put(answer, "onlines", online);
        deliver(answer);
    }

    @Override
    public void equesGetDeviceInfo(String uid) {
        Integer level;
        synchronized (IcvssStandIn.class) {
            level = battery.get(uid);
        }
        if (level == null) {
            // not known yet: the doorbell answers itself
            JSONObject req = message("deviceinfo");
            put(req, "to", uid);
            send(req);
            return;
        }
        JSONObject answer = message("deviceinfo_result");
        put(answer, "from", uid);
        put(answer, "battery_level", level);
        deliver(answer);
    }

    @Override
    public void equesAckAddResponse(String reqId, int allow) {
        JSONObject req = message("ack_addbdy");
        put(req, "reqId", reqId);
        put(req, "allow", allow);
        send(req);
    }

    @Override
    public Bitmap equesCreateQrcode(String ssid, String password, String appKey, String userName, int type, int size) {
        JSONObject content = message("qrcode");
        put(content, "ssid", ssid);
        put(content, "password", password);
        put(content, "appkey", appKey);
        put(content, "user", userName);
        put(content, "type", type);
        // the doorbell "scans" it through the peer channel
        open();
        send(content);
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content.toString(), BarcodeFormat.QR_CODE, size, size, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            Log.w(TAG, "qrcode", e);
            return null;
        }
    }

    @Override
    public String equesOpenCall(String uid) {
        String sid;
        boolean online = false;
        synchronized (IcvssStandIn.class) {
            sid = "sid" + System.currentTimeMillis() + "_" + (++seq);
            for (JSONObject o : onlines.values()) {
                if (TextUtils.equals(uid, o.optString("uid")) && "1".equals(o.optString("status"))) {
                    online = true;
                }
            }
            if (online) {
                calls.put(sid, uid);
            }
        }
        if (online && login) {
            JSONObject req = message("call");
            put(req, "to", uid);
            put(req, "sid", sid);
            send(req);
        } else {
            JSONObject answer = message("call");
            put(answer, "from", uid);
            put(answer, "sid", sid);
            put(answer, "state", "offline");
            deliver(answer);
        }
        return sid;
    }

    @Override
    public void equesCloseCall(String sid) {
        String uid;
        synchronized (IcvssStandIn.class) {
            uid = calls.remove(sid);
        }
        if (uid == null) {
            return;
        }
        JSONObject req = message("hangup");
        put(req, "sid", sid);
        send(req);
        JSONObject answer = message("call");
        put(answer, "from", uid);
        put(answer, "sid", sid);
        put(answer, "state", "close");
        deliver(answer);
    }

    /**
     * The doorbells bound to the user logged in (call with the class lock held).
     */
    private Map<String, JSONObject> bound() {
        String key = user == null ? "" : user;
        Map<String, JSONObject> map = boundByUser.get(key);
        if (map == null) {
            map = new LinkedHashMap<>();
            boundByUser.put(key, map);
        }
        return map;
    }

    // ---------------------------------------------------------------- peer channel

    private synchronized void open() {
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.getInteger("eques.standin.port", 19370)));
            socket = s;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[8192];
                    while (!s.isClosed()) {
                        try {
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            s.receive(p);
                            onPeerMessage(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            if (!s.isClosed()) Log.w(TAG, "receive", e);
                        }
                    }
                }
            }, "eques-standin");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            Log.w(TAG, "cannot open the doorbell channel", e);
        }
    }

    private void onPeerMessage(String text) {
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "not JSON: " + text);
            return;
        }
        synchronized (IcvssStandIn.class) {
            switch (msg.optString("method")) {
                case "on_addbdy_result": {
                    JSONObject added = msg.optJSONObject("added_bdy");
                    if ("4000".equals(msg.optString("code")) && added != null && !TextUtils.isEmpty(added.optString("bid"))) {
                        bound().put(added.optString("bid"), added);
                    }
                    break;
                }
                case "devst": {
                    String bid = msg.optString("bid");
                    if (!TextUtils.isEmpty(bid)) {
                        JSONObject o = onlines.get(bid);
                        if (o == null) {
                            o = new JSONObject();
                            put(o, "bid", bid);
                            onlines.put(bid, o);
                        }
                        if (!TextUtils.isEmpty(msg.optString("uid"))) {
                            put(o, "uid", msg.optString("uid"));
                        }
                        put(o, "status", msg.optString("status"));
                    }
                    break;
                }
                case "battery_status":
                case "deviceinfo_result": {
                    String uid = msg.optString("from");
                    if (msg.has("level")) {
                        battery.put(uid, msg.optInt("level"));
                    } else if (msg.has("battery_level")) {
                        battery.put(uid, msg.optInt("battery_level"));
                    }
                    break;
                }
                case "rmbdy_result":
                case "on_bdy_removed": {
                    bound().remove(msg.optString("bid"));
                    onlines.remove(msg.optString("bid"));
                    break;
                }
                case "call": {
                    if ("close".equals(msg.optString("state"))) {
                        calls.remove(msg.optString("sid"));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        deliver(msg);
    }

    private void send(JSONObject msg) {
        DatagramSocket s = socket;
        if (s == null) {
            return;
        }
        byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
        try {
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
                    Integer.getInteger("eques.standin.peer", 19371)));
        } catch (IOException e) {
            Log.w(TAG, "send", e);
        }
    }

    private void deliver(final JSONObject msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMeaasgeResponse(msg);
            }
        });
    }

    private static JSONObject message(String method) {
        JSONObject o = new JSONObject();
        put(o, "method", method);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
