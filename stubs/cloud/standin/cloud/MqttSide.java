/*
 * Stand-in cloud (not the maker's cloud): the MQTT side. Runs Debian's mosquitto as a child
 * process on a loopback port, connects to it with a paho client, takes the app's sealed requests
 * on biz/user/al_app/<uId>/req (and its will) and hands them to the devices; sends the devices'
 * data and status sealed with the account's cloud key, pushes and notices as plain JSON.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MqttSide {

    private static final String PREFIX = "biz/user/al_app/";

    private final StandInCloud cloud;
    private Process broker;
    private File workDir;
    private MqttClient client;
    private int port;
    private final ExecutorService inbox = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-cloud-mqtt-in");
        t.setDaemon(true);
        return t;
    });

    MqttSide(StandInCloud cloud) {
        this.cloud = cloud;
    }

    int port() {
        return port;
    }

    void start(int brokerPort) throws IOException, MqttException, InterruptedException {
        port = brokerPort;
        workDir = Files.createTempDirectory("standin-mqtt").toFile();
        File conf = new File(workDir, "mosquitto.conf");
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\n"
                + "allow_anonymous true\n"
                + "persistence false\n").getBytes(StandardCharsets.UTF_8));
        String exe = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(exe, "-c", conf.getAbsolutePath())
                .redirectErrorStream(true)
                .redirectOutput(new File(workDir, "mosquitto.log"))
                .start();
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException e) {
                if (!broker.isAlive() || System.currentTimeMillis() > until) {
                    throw new IOException("mosquitto did not start on port " + port + ": "
                            + new String(Files.readAllBytes(new File(workDir, "mosquitto.log").toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(50);
            }
        }
        client = new MqttClient("tcp://127.0.0.1:" + port, "standin-cloud-" + Crypto.randomAlnum(8), new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                StandInCloud.log("MQTT connection lost: " + cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                inbox.execute(() -> arrived(topic, payload));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        client.connect(options);
        client.subscribe(new String[]{PREFIX + "+/req", PREFIX + "+/will"}, new int[]{1, 1});
    }

    void stop() {
        inbox.shutdownNow();
        try {
            if (client != null && client.isConnected()) {
                client.disconnect(1000);
            }
            if (client != null) {
                client.close();
            }
        } catch (MqttException e) {
            // the broker goes away next anyway
        }
        client = null;
        if (broker != null) {
            broker.destroy();
            try {
                broker.waitFor();
            } catch (InterruptedException e) {
                broker.destroyForcibly();
                Thread.currentThread().interrupt();
            }
            broker = null;
        }
        if (workDir != null) {
            File[] files = workDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            workDir.delete();
        }
    }

    private void arrived(String topic, String payload) {
        String[] parts = topic.split("/");
        if (parts.length != 5) {
            return;
        }
        String uid = parts[3];
        synchronized (cloud) {
            Model.Account a = cloud.accounts.account(uid);
            if (a == null) {
                StandInCloud.log("MQTT message for unknown account " + uid);
                return;
            }
            String plain;
            try {
                plain = Crypto.open(JSON.parseObject(payload).getString("msgContent"), a.key);
            } catch (RuntimeException e) {
                plain = null;
            }
            if (plain == null) {
                StandInCloud.log("MQTT message on " + topic + " does not open with the account's key");
                return;
            }
            if ("will".equals(parts[4])) {
                StandInCloud.log("app of " + uid + " went away");
                return;
            }
            if (Boolean.getBoolean("standin.cloud.verbose")) {
                StandInCloud.log("req from " + uid + ": " + plain);
            }
            try {
                cloud.devices.command(a, plain);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void publish(String topic, String payload) {
        if (client == null) {
            return;
        }
        try {
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            StandInCloud.log("MQTT publish to " + topic + " failed: " + e);
        }
    }

    /** A device's data message to this account, sealed with its cloud key. */
    void data(String uid, String plain) {
        Model.Account a = cloud.accounts.account(uid);
        if (a != null) {
            publish(PREFIX + uid + "/data", Crypto.seal(plain, a.key));
        }
    }

    /** A device's status message to this account, sealed with its cloud key. */
    void status(String uid, String plain) {
        Model.Account a = cloud.accounts.account(uid);
        if (a != null) {
            publish(PREFIX + uid + "/status", Crypto.seal(plain, a.key));
        }
    }

    /** A push ({"alert": text}) to this account. */
    void push(String uid, String json) {
        publish(PREFIX + uid + "/push", json);
    }

    /** A notice to one app install of this account. */
    void notice(String uid, String appId, JSONObject notice) {
        publish(PREFIX + uid + "/" + appId + "/notice", notice.toJSONString());
    }

    /** A notice to every app install the account is logged in on. */
    void noticeAll(String uid, JSONObject notice) {
        Model.Account a = cloud.accounts.account(uid);
        if (a != null) {
            for (String appId : new ArrayList<>(a.appIds)) {
                notice(uid, appId, notice);
            }
        }
    }
}
