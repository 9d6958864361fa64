package com.elralio.smarthome.support.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.elralio.smarthome.support.log.WLog;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Keep-alive sender of the MQTT client. Paho calls start() once connected and then asks for each
 * next check with schedule(delay). Each check is a wake-up alarm on the clock that runs in deep
 * sleep; it holds a wake lock and runs on a single background thread, where it calls
 * ClientComms.checkForActivity, which sends PINGREQ when the keep-alive interval has passed and
 * schedules the next check itself. The lock is released once the ping is answered or fails, or at
 * once when no ping was due. stop() cancels the alarm and ends the thread.
 */
class AlarmPingSender implements MqttPingSender {
    private static final String TAG = "AlarmPingSender";
    private static final String ACTION_PING = "com.elralio.smarthome.action.MQTT_PING";

    private final Context context;
    private final AlarmManager alarmManager;
    private String action;
    private PendingIntent alarmIntent;
    private final PowerManager.WakeLock wakeLock;

    private ClientComms comms;
    private ExecutorService executor;

    private final Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            ClientComms current = comms;
            if (current == null) {
                return;
            }
            try {
                IMqttToken token = current.checkForActivity(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        WLog.i(TAG, "ping success");
                        wakeLock.release();
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        WLog.e(TAG, "ping failure");
                        wakeLock.release();
                    }
                });
                if (token == null) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
                wakeLock.release();
            }
        }
    };

    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (AlarmPingSender.this) {
                if (executor != null) {
                    wakeLock.acquire();
                    executor.execute(pingTask);
                }
            }
        }
    };

    /**
     * @param context the application, which receives the alarms
     */
    AlarmPingSender(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smarthome:" + TAG);
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public void init(ClientComms comms) {
        this.comms = comms;
        // One action per client, so that an old client's stop() leaves a new client's alarm alone.
        action = ACTION_PING + "." + comms.getClient().getClientId();
        alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(action).setPackage(context.getPackageName()), 0);
    }

    @Override
    public synchronized void start() {
        if (executor == null) {
            // A daemon thread, so a client that was never stopped does not keep the process alive.
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "MqttPing");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            context.registerReceiver(alarmReceiver, new IntentFilter(action));
        }
        if (comms != null) {
            schedule(comms.getKeepAlive());
        }
    }

    @Override
    public synchronized void stop() {
        alarmManager.cancel(alarmIntent);
        if (executor != null) {
            context.unregisterReceiver(alarmReceiver);
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public synchronized void schedule(long delayInMilliseconds) {
        if (executor == null) {
            return;
        }
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayInMilliseconds, alarmIntent);
    }
}
