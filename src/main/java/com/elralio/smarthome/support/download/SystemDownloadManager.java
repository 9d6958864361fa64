/*
 * Downloads an APK with the system DownloadManager and, if the download succeeds, opens the system
 * installer on the file. downloadApk enqueues the request and registers a one-shot receiver for
 * the completion broadcast. That receiver skips other download ids, unregisters itself on its own
 * id, checks the status with isSuccessful and passes the file's URI to installApk. No state is
 * kept between calls, since each call gets its own receiver bound to its own download id.
 */
package com.elralio.smarthome.support.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.elralio.smarthome.support.log.WLog;

import java.io.File;

/**
 * 通过系统 DownloadManager 下载安装包，下载完成后打开系统安装界面。
 */
public class SystemDownloadManager {

    private static final String TAG = "SystemDownloadManager";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private SystemDownloadManager() {
    }

    /**
     * 下载 apk 到公共下载目录下的 subPath（如 "/包名/xxx.apk"），通知栏显示进度。
     * 公共目录不可用时改存到应用自己的下载目录。返回下载任务 id，无法下载时返回 -1。
     */
    public static long downloadApk(Context context, String url, String subPath) {
        // The receiver is registered on the application context, so it can still run after the
        // calling screen has closed.
        final Context appContext = context.getApplicationContext();
        final DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null || url == null) {
            return -1;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(APK_MIME_TYPE);
        // The notification title is the last path element, so "/pkg/app.apk" shows "app.apk".
        request.setTitle(new File(subPath).getName());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // setDestinationInExternalPublicDir throws IllegalStateException when the public directory
        // can't be used, and the file then goes to the same subPath under the app's own external
        // files directory.
        try {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, subPath);
        } catch (IllegalStateException e) {
            WLog.w(TAG, "public download directory unavailable, using the app's own", e);
            request.setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, subPath);
        }
        final long downloadId = downloadManager.enqueue(request);
        WLog.i(TAG, "download apk: " + url + " id=" + downloadId);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != downloadId) {
                    return;
                }
                // Unregistering first means the receiver acts only once for this download and does
                // not stay registered.
                appContext.unregisterReceiver(this);
                // The completion broadcast also comes for failed or cancelled downloads, so the
                // stored status decides whether to install.
                if (isSuccessful(downloadManager, downloadId)) {
                    installApk(appContext, downloadManager.getUriForDownloadedFile(downloadId));
                } else {
                    WLog.w(TAG, "download failed, id=" + downloadId);
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // the broadcast comes from the system download provider, another app
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        return downloadId;
    }

    private static boolean isSuccessful(DownloadManager downloadManager, long downloadId) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // A missing status column (index -1) counts as a failure.
                return index >= 0 && cursor.getInt(index) == DownloadManager.STATUS_SUCCESSFUL;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * 打开系统安装界面
     */
    private static void installApk(Context context, Uri apkUri) {
        if (apkUri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, APK_MIME_TYPE);
        // NEW_TASK is needed because an application context starts the activity, and the read
        // grant lets the installer open the download's content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
