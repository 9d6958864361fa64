/*
 * Posts a status-bar notification through the system NotificationManager, titled with the app
 * name, that opens MainActivity when tapped. Both show overloads end in the four-argument one. It
 * first makes sure the named channel exists, then builds the notification with NotificationCompat
 * and posts it under the caller's id. Posting again with the same id replaces the earlier
 * notification. The three channel id constants are the values callers pass as channelId.
 */
package com.elralio.smarthome.support.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.ui.main.MainActivity;

public class NotificationUtil {

    public static final String CHANNEL_NOTICE = "wozaismarthome_channel_notice";
    public static final String CHANNEL_PUSH = "wozaismarthome_channel_push";
    public static final String CHANNEL_ALARM = "wozaismarthome_channel_alarm";

    /**
     * Does nothing below Android O, where channels do not exist. On O and later it creates the
     * channel only when none is registered under that id, so an existing channel keeps its
     * settings. The name and description are the id plus a suffix, for example CHANNEL_PUSH gives
     * "wozaismarthome_channel_push_name".
     */
    private static void checkChannel(NotificationManager notificationManager, String channelId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if(channel == null){
                channel = new NotificationChannel(channelId, channelId+"_name", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(channelId+"_description");
                channel.enableLights(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    /**
     * Stamps the notification with the current wall-clock time in milliseconds.
     */
    public static void show(int id, String message, String channelId){
        show(id,message, System.currentTimeMillis(), channelId);
    }
    public static void show(int id, String message, long when, String channelId){
        Context context = MainApplication.getApplication();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This must run before notify, because on Android O and later a notification posted to a
        // channel that does not exist is not shown.
        checkChannel(notificationManager, channelId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        Intent intent = new Intent(context, MainActivity.class);
        // Adds the extra "tab" with the value "home" to the launch intent.
        intent.putExtra("tab", "home");
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and finishes any
        // activities above it. The intent is then delivered to that instance through onNewIntent
        // instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every call uses request code 0 with the same intent target, so all notifications share
        // one PendingIntent slot. FLAG_CANCEL_CURRENT cancels the previous PendingIntent and
        // creates a new one carrying this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // setAutoCancel removes the notification once it is tapped, and DEFAULT_SOUND plays the
        // system notification sound.
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(when)
                .setTicker(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(id, builder.build());
    }
}
