/*
 * A repeating timer built on AlarmManager. The constructor derives a broadcast action from the
 * package name and builds a PendingIntent and filter for it. start registers a receiver and sets a
 * one-shot RTC_WAKEUP alarm. Each delivery runs the callback under a partial wake lock and then
 * sets the next alarm. stop cancels the pending alarm and unregisters the receiver, and start can
 * optionally run the callback at once.
 */
package com.brirolor.call.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public class TcTimer {

    /**
     * Static and overwritten by each constructor. Each instance still keeps the intent and filter
     * it built itself.
     */
    private static String PING_ACTION;
    private static final String TAG = "AlarmTimer";
    private Intent intent;
    private PendingIntent senderIntent;
    private IntentFilter intentFilter;
    private long scheduleTime = 60 * 1000; // 1分钟
    private AlarmReceiver receiver;
    /**
     * Set by start and cleared by stop; stop does nothing unless start has run since.
     */
    private volatile boolean hasStarted = false;
    private Context context;
    private boolean excuteWhenStart = false;
    private AlarmTimerCallback alarmTimerCallback;

    public interface AlarmTimerCallback {
        void onScheduleExcute();
    }


    /**
     * @param context           context
     * @param action            action to excute
     * @param scheduleTime      shedule time(ms)
     * @param excuteWhenStart   excute action when start this timer
     * @param onScheduleExecute callback of type TcTimer.AlarmTimerCallback
     */
    public TcTimer(Context context, String action, long scheduleTime,
                   boolean excuteWhenStart, AlarmTimerCallback onScheduleExecute) {
        this.context = context;
        // For example, action "ping" in package a.b gives "a.b.timer.ping".
        PING_ACTION = context.getPackageName() + ".timer." + action;
        this.scheduleTime = scheduleTime;
        this.excuteWhenStart = excuteWhenStart;
        intent = new Intent(PING_ACTION);
        // Request code 1 is fixed, so timers built with the same action get matching
        // PendingIntents, and one timer's alarm replaces the other's.
        senderIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        intentFilter = new IntentFilter(PING_ACTION);
        this.alarmTimerCallback = onScheduleExecute;
    }

    /**
     * 启动定时器
     */
    public void start() {
        // Calling start again unregisters the earlier receiver first, so one alarm does not run
        // the callback twice.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = new AlarmReceiver();
        context.registerReceiver(receiver, intentFilter);
        // The alarm is set before the optional immediate run, so it stays scheduled even if the
        // callback throws.
        schedule(scheduleTime);
        hasStarted = true;
        if (excuteWhenStart) {
            execute();
        }
    }

    /**
     * 关闭定时器
     */
    public void stop() {
        if (hasStarted) {
            if (senderIntent != null) {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(senderIntent);
            }
            hasStarted = false;
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            try {
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * 设置下一次定时
     *
     * @param scheduleTime 延迟时间(ms)
     */
    public void schedule(long scheduleTime) {
        // Wall-clock time is used to match RTC_WAKEUP, which wakes the device. On newer Android
        // versions, set may deliver the alarm later than this time.
        long triggerAtTime = System.currentTimeMillis() + scheduleTime;
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, senderIntent);
    }

    /**
     * 执行的任务
     */
    private void execute() {
        if (alarmTimerCallback != null) {
            alarmTimerCallback.onScheduleExcute();
        }
    }

    class AlarmReceiver extends BroadcastReceiver {
        private final String wakeLockTag = "TIMER_WAKELOCK:";
        private PowerManager.WakeLock wakelock;

        @SuppressLint("Wakelock")
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the callback executes after a wakeup
            // alarm.
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    wakeLockTag);
            wakelock.acquire();
            // 执行定时任务
            execute();
            if (wakelock.isHeld()) {
                wakelock.release();
            }
            // The timer re-arms only after the task, so the real period is scheduleTime plus the
            // callback's run time: a 60 s schedule and a 2 s task fire about every 62 s.
            schedule(scheduleTime); // 执行完任务后再下一次设置定时器
        }
    }
}
