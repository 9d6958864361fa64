package com.elralio.smarthome.support.mqtt;

import android.content.Context;

import com.elralio.smarthome.support.log.WLog;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keep-alive sender of the MQTT client. Paho calls start() once connected and then asks for each
 * next check with schedule(delay). The check runs on a single background thread, on the wall
 * clock, and calls ClientComms.checkForActivity, which sends PINGREQ when the keep-alive interval
 * has passed and schedules the next check itself. stop() ends the thread.
 */
class AlarmPingSender implements MqttPingSender {
    private static final String TAG = "AlarmPingSender";

    private ClientComms comms;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> pending;

    private final Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            ClientComms current = comms;
            if (current == null) {
                return;
            }
            try {
                current.checkForActivity(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        WLog.i(TAG, "ping success");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        WLog.e(TAG, "ping failure");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * @param context the application; the checks need nothing from it
     */
    AlarmPingSender(Context context) {
    }

    @Override
    public void init(ClientComms comms) {
        this.comms = comms;
    }

    @Override
    public synchronized void start() {
        if (executor == null) {
            // A daemon thread, so a client that was never stopped does not keep the process alive.
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "MqttPing");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        if (comms != null) {
            schedule(comms.getKeepAlive());
        }
    }

    @Override
    public synchronized void stop() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public synchronized void schedule(long delayInMilliseconds) {
        if (executor == null) {
            return;
        }
        if (pending != null) {
            pending.cancel(false);
        }
        pending = executor.schedule(pingTask, delayInMilliseconds, TimeUnit.MILLISECONDS);
    }
}
