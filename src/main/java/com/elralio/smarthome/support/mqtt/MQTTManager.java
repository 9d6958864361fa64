/*
 * Holds one Paho asynchronous MQTT client in static fields and routes incoming messages to parsers
 * by exact topic. connect builds a client for scheme plus server URL and installs a callback; on
 * connect success it subscribes the given topics, recording each topic's parser in parserMap.
 * messageArrived then decodes UTF-8 payloads and hands them to that topic's parser. The
 * constructor must run before setWill or connect, because it creates the shared connect options
 * with automatic reconnect and a persistent session. Because client, credentials, options and
 * parsers are static, all instances share them, and a new constructor call replaces the options,
 * dropping any will set earlier.
 */
package com.elralio.smarthome.support.mqtt;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.mqtt.parser.IMQTTMessageParser;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTTManager {
    private static final String TAG = "MQTTManager";
    private static MqttAsyncClient client;
    private static String mServerUrl;
    private static String mUserName;
    private static String mPassword;
    /**
     * Default scheme; a non-empty scheme passed to connect replaces it for this and later
     * connects, and a value starting with ssl makes connect call setupSSL.
     */
    private static String mScheme = "ssl://";
    private static MqttConnectOptions options;
    /**
     * Lookups use the arriving topic name exactly, so a parser registered under a wildcard filter
     * is found only when a message's topic equals that filter string.
     */
    private static HashMap<String, IMQTTMessageParser> parserMap = new HashMap<>();

    public MQTTManager() {
        // Clean session false asks the broker to keep subscriptions and queued messages for the
        // same client id across reconnects.
        options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(false);
    }

    public MqttAsyncClient getClient() {
        return client;
    }

    public MQTTManager setWill(@NonNull String topic, @NonNull String content, int qos, boolean retain) {
        options.setWill(topic, content.getBytes(), qos, retain);
        return this;
    }

    public void connect(@NonNull String userName, @NonNull String password, @NonNull String serverUrl,@NonNull String scheme, Collection<Topic> topics) {
        // A repeat call with the same user, password and server while connected does nothing, even
        // if the scheme or topics differ.
        if (TextUtils.equals(userName, this.mUserName) && TextUtils.equals(password, this.mPassword) && TextUtils.equals(serverUrl, this.mServerUrl) && isConnected()) {
            return;
        }
        // An empty server URL returns before any teardown, so an existing client is left as it is.
        if (TextUtils.isEmpty(serverUrl)) {
            return;
        }
        // The old client is disconnected first, its callback is cleared so it stops
        // dispatching, and it is then closed so it stops reconnecting.
        if (client != null) {
            MqttAsyncClient oldClient = client;
            boolean wasConnected = oldClient.isConnected();
            disconnect();
            try {
                // disconnect sends a disconnect only for a connected client; one that was not
                // connected, e.g. in the middle of an automatic reconnect, is disconnected
                // forcibly with zero timeouts and no disconnect packet before close.
                if (!wasConnected) {
                    oldClient.disconnectForcibly(0, 0, false);
                }
                oldClient.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        try {
            mUserName = userName;
            mPassword = password;
            if(!TextUtils.isEmpty(scheme)){
                mScheme = scheme;
            }
            mServerUrl = serverUrl;
            // The app id plus the current millisecond time gives a new client id on each connect,
            // e.g. app id A at time 1234 gives A1234.
            String clientId = MainApplication.getApplication().getLocalInfo().appID + System.currentTimeMillis();
            // A null persistence makes Paho keep in-flight message state in memory;
            // AlarmPingSender, built on the application, supplies the keep-alive pings.
            client = new MqttAsyncClient(mScheme + mServerUrl, clientId, null, new AlarmPingSender(MainApplication.getApplication()));
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    WLog.i(TAG,"connectComplete  reconnect:" + reconnect);
                    // Reconnects, automatic or requested, resubscribe here, while the first
                    // connect subscribes in the connect listener's onSuccess instead.
                    if (reconnect) {
                        WLog.i(TAG, "Reconnected to : " + serverURI);
                        subscribeAll(topics);
                    } else {
                        WLog.i(TAG, "Connected to: " + serverURI);
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    WLog.e(TAG, "connectionLost ");
                    reconnect();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // Null or empty payloads are dropped without logging; others are decoded as
                    // UTF-8 and passed, with their topic, to the parser that subscribeAll
                    // registered.
                    if (message.getPayload() != null && message.getPayload().length > 0) {
                        String content = new String(message.getPayload(), "utf-8");
                        IMQTTMessageParser parser = parserMap.get(topic);
                        if (parser != null) {
                            WLog.i(TAG, "messageArrived: " + topic + " : " + content);
                            parser.parseMessage(topic, content);
                        } else {
                            WLog.i(TAG, "miss parse messageArrived: " + topic + " : " + content);
                        }
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    WLog.i(TAG, "deliveryComplete: " + token.getMessageId());
                }
            });
            options.setUserName(mUserName);
            options.setPassword(mPassword.toCharArray());
            if (mScheme.startsWith("ssl")) {
                setupSSL(options);
            }
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    WLog.i(TAG, "connect Success ");
                    subscribeAll(topics);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    WLog.e(TAG, "connect Failure : " + exception.toString());
                    // A failed first connect asks the same client to reconnect with its stored
                    // options.
                    reconnect();
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        if (client != null) {
            return client.isConnected();
        }
        return false;
    }

    /**
     * Does nothing without a client; an MqttException from Paho's reconnect, such as one thrown
     * when a connection is already in progress, is only printed.
     */
    public void reconnect() {
        WLog.i(TAG, "reconnect");
        if (client != null) {
            try {
                client.reconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    public void disconnect() {
        WLog.i(TAG, "disconnect ");
        if (client != null) {
            // The callback is cleared first, so no further messages or connection events reach
            // this manager, even while the asynchronous disconnect is still running.
            client.setCallback(null);
            if (client.isConnected()) {
                try {
                    client.disconnect(null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {

                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                        }
                    });
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each parser is registered before its subscribe request goes out, so a message that arrives
     * as soon as the subscription takes effect finds it. A failed subscription removes the parsers
     * for the token's topics. If subscribe throws, the remaining topics are not subscribed.
     */
    public void subscribeAll(Collection<Topic> topics) {
        if (client != null) {
            try {
                for (Topic topic : topics) {
                    parserMap.put(topic.topic, topic.parser);
                    client.subscribe(topic.topic, topic.qos, topic, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            if (asyncActionToken != null && asyncActionToken.getTopics() != null) {
                                String[] subedTopics = asyncActionToken.getTopics();
                                for (String topic_name : subedTopics) {
                                    WLog.i(TAG, "subscribe success : " + topic_name);
                                }
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            if (asyncActionToken != null && asyncActionToken.getTopics() != null) {
                                for (String topic_name : asyncActionToken.getTopics()) {
                                    parserMap.remove(topic_name);
                                    WLog.e(TAG, "subscribe fail : " + topic_name);
                                }
                            }
                        }
                    });
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to QoS 1 with a listener that only logs the outcome.
     */
    public boolean publish(String topic, String content) {
        return publish(topic, content, 1, null);
    }

    public boolean publish(String topic, String content, IMqttActionListener listener) {
        return publish(topic, content, 1, listener);
    }

    public boolean publish(String topic, String content, int qos, IMqttActionListener topic_listener) {
        if (client != null) {
            // A disconnected client gets a reconnect request, but the publish is still attempted
            // at once; true means the message was handed to the client, and a thrown MqttException
            // returns false.
            if (!client.isConnected()) {
                reconnect();
            }
            try {
                MqttMessage message = new MqttMessage();
                message.setQos(qos); // qos 质量模式，有0，1，2三种模式 0最多一次最多一次，1最少一次，2只有一次 针对接收和发送方，ACK
                message.setRetained(false); // 是否留存消息 也就是上次的保留消息弄成保留状态，新消息来了自动更新
                message.setPayload(content.getBytes());
                IMqttActionListener listener = topic_listener;
                if(topic_listener == null){
                    listener = new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            WLog.i(TAG,"publish success : topic:" + asyncActionToken.getTopics()[0] + " payload:" + asyncActionToken.getUserContext());
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            WLog.i(TAG,"publish fail : topic:" + asyncActionToken.getTopics()[0] + " payload:" + asyncActionToken.getUserContext());
                        }
                    };
                }
                // content is passed as the user context, which the default listener logs as the
                // payload.
                client.publish(topic,message,content,listener);
                return true;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void setupSSL(MqttConnectOptions options) {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sslContext.init(null, null, null);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        // The factory from this context replaces the options' default socket factory for the ssl
        // connection.
        options.setSocketFactory(sslContext.getSocketFactory());
    }
}
