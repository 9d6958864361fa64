/*
 * Stand-in for the maker's cloud (not rebuilt: it commands other machines, the devices). A plain
 * stand-in on 127.0.0.1 that keeps in memory what the app sends: an HTTP server for the app's API
 * (ApiConstant's paths under baseUrl(), the video intercom's under tcBaseUrl()), and a real MQTT
 * broker (Debian's mosquitto, run as a child process) on which the stand-in plays the devices'
 * side: it opens the app's sealed requests on biz/user/al_app/<uId>/req and answers on .../data,
 * .../status, .../push and .../<appId>/notice.
 *
 * Tests play what only a device (or an SMS) would do through the few members below: lastSmsCode,
 * deviceAnnounce, deviceReport, deviceState, tcResident, padQrCode, publishAppVersion and feedbacks.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StandInCloud {

    interface Handler {
        Object handle(Http.Req r);
    }

    static final String TC_PREFIX = "tc/";

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Http.Raw> files = new HashMap<>();
    private HttpServer http;
    private ExecutorService httpPool;
    final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-cloud-timers");
        t.setDaemon(true);
        return t;
    });
    private int httpPort;

    final Accounts accounts = new Accounts(this);
    final Devices devices = new Devices(this);
    final Automations automations = new Automations(this);
    final MqttSide mqtt = new MqttSide(this);

    private StandInCloud() {
    }

    /** Starts the stand-in on free ports of 127.0.0.1. */
    public static StandInCloud start() {
        return start(0);
    }

    /** Starts the stand-in with its HTTP server on the given port (0: a free one). */
    public static StandInCloud start(int httpPort) {
        StandInCloud cloud = new StandInCloud();
        try {
            cloud.startHttp(httpPort);
            synchronized (cloud) {
                cloud.accounts.register();
                cloud.devices.register();
                cloud.automations.register();
            }
            cloud.mqtt.start(freePort());
            cloud.timers.scheduleAtFixedRate(() -> {
                try {
                    cloud.automations.runTimers(System.currentTimeMillis());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, 5, 5, TimeUnit.SECONDS);
        } catch (Exception e) {
            cloud.stop();
            throw new IllegalStateException("stand-in cloud did not start: " + e, e);
        }
        log("HTTP " + cloud.baseUrl() + "  intercom " + cloud.tcBaseUrl() + "  MQTT 127.0.0.1:" + cloud.mqttPort());
        return cloud;
    }

    /** "http://127.0.0.1:PORT/", the value for ApiConstant.baseUrl (System property smarthome.baseUrl). */
    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort + "/";
    }

    /** The video intercom's base (System property smarthome.tcBaseUrl). */
    public String tcBaseUrl() {
        return baseUrl() + TC_PREFIX;
    }

    public int mqttPort() {
        return mqtt.port();
    }

    /** Stops the HTTP server, the MQTT client and the broker. */
    public void stop() {
        timers.shutdownNow();
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (httpPool != null) {
            httpPool.shutdownNow();
        }
        mqtt.stop();
    }

    // ------------------------------------------------------------------ what tests play

    /** The last SMS code sent to this phone (the stand-in logs it in place of an SMS); null if none. */
    public synchronized String lastSmsCode(String phone) {
        return accounts.lastSmsCode(phone);
    }

    /**
     * A device comes up and talks to the cloud. Without a parent it is simply known and online
     * (Wi-Fi, NB-IoT, gateways; password is its own secret: a gateway's password, a lock's admin
     * password). With a parent gateway it joins through it, which only works while that gateway's
     * join window (the app's accessNetwork command) is open: then the gateway's owner gets the
     * ThingRegist message. Returns false when the join was refused.
     */
    public synchronized boolean deviceAnnounce(String deviceId, String type, String parentId, String password) {
        return devices.announce(deviceId, type, parentId, password);
    }

    /**
     * The device does something by itself. identifier "Property" (or null): its properties change
     * (published as data, alarms become records and pushes, triggers run). "ThingStatus" with
     * {"Status": 0|1}: it goes off or online. "ThingRetireNet": it left its network (offline).
     * "SystemInit": it was reset (no longer bound to anyone). "Doorbell": someone rings. "KeyPress" with
     * {"EpNum": "n"}: a key of a switch or remote is pressed (runs the scene bound to it, or
     * toggles a switch key that is not in scene mode). "MusicList" with
     * {"musics": [...]}: a music player's songs. Any other identifier (the lock notifications such
     * as LockOpenNotification, KeyAddedNotification, BackLockNotification...) is sent to the app as
     * that device event, and the cloud keeps what it implies (keys, unlock records).
     */
    public synchronized void deviceReport(String deviceId, String identifier, Map<String, Object> props) {
        devices.report(deviceId, identifier, props == null ? new JSONObject() : new JSONObject(new LinkedHashMap<>(props)));
    }

    /** The device's current properties as the cloud knows them ({name: value}); null if unknown. */
    public synchronized Map<String, Object> deviceState(String deviceId) {
        return devices.state(deviceId);
    }

    /** The property office opens the video intercom for this phone, with one door station. */
    public synchronized void tcResident(String phone, String doorName) {
        accounts.tcResident(phone, doorName);
    }

    /** A pad shows a login QR code: returns its text (baseUrl() + "?key=" + code). */
    public synchronized String padQrCode(String padId) {
        return accounts.padQrCode(padId);
    }

    /** The maker publishes a new app version (what the app's update check finds). */
    public synchronized void publishAppVersion(int versionCode, String versionName) {
        accounts.publishAppVersion(versionCode, versionName);
    }

    /** The feedbacks this phone's account sent, oldest first ({content, contact, phoneModel, ...}). */
    public synchronized List<Map<String, Object>> feedbacks(String phone) {
        return accounts.feedbacks(phone);
    }

    // ------------------------------------------------------------------ plumbing

    static void log(String s) {
        System.out.println("[stand-in cloud] " + s);
    }

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** Keeps a file and returns the URL it is served at. */
    String storeFile(String name, String contentType, byte[] data) {
        String key = Crypto.randomAlnum(12) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(key, new Http.Raw(200, contentType == null ? "application/octet-stream" : contentType, data));
        return baseUrl() + "files/" + key;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private void startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpPool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-cloud-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpPool);
        http.createContext("/", this::serve);
        http.start();
        httpPort = http.getAddress().getPort();
    }

    private void serve(HttpExchange ex) throws IOException {
        Http.Raw answer;
        String path = ex.getRequestURI().getPath();
        path = path.startsWith("/") ? path.substring(1) : path;
        try {
            Http.Req req = new Http.Req(ex);
            if (Boolean.getBoolean("standin.cloud.verbose")) {
                log(req.method + " /" + path + " " + new String(req.body, StandardCharsets.UTF_8));
            }
            Object result;
            synchronized (this) {
                if (path.startsWith("files/")) {
                    Http.Raw f = files.get(path.substring(6));
                    result = f != null ? f : new Http.Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    Handler h = routes.get(path);
                    if (h == null) {
                        result = new Http.Raw(404, "application/json", envelope("10001", "no such API: " + path, null));
                    } else {
                        result = h.handle(req);
                    }
                }
            }
            answer = result instanceof Http.Raw ? (Http.Raw) result
                    : new Http.Raw(200, "application/json;charset=utf-8", envelope("0", "success", result));
        } catch (Http.CloudError e) {
            answer = new Http.Raw(200, "application/json;charset=utf-8", envelope(e.code, e.getMessage(), null));
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = new Http.Raw(500, "application/json;charset=utf-8", envelope("50001", "stand-in error: " + e, null));
        }
        ex.getResponseHeaders().set("Content-Type", answer.contentType);
        ex.sendResponseHeaders(answer.status, answer.data.length == 0 ? -1 : answer.data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.data);
        }
    }

    static byte[] envelope(String code, String desc, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("resultCode", code);
        o.put("resultDesc", desc);
        o.put("data", data);
        return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Runs the stand-in until killed, printing its URLs and MQTT port. Optional argument: the HTTP
     * port.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInCloud cloud = start(port);
        System.out.println("baseUrl=" + cloud.baseUrl());
        System.out.println("tcBaseUrl=" + cloud.tcBaseUrl());
        System.out.println("mqttPort=" + cloud.mqttPort());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
        new CountDownLatch(1).await();
    }
}
