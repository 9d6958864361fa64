/*
 * Exercises a debug screen that no other screen links to, so the test starts it with an explicit
 * intent. The cloud announces a device, and binding it by ID is refused while the typed type
 * differs from the announced one; once the type matches, the bind is accepted. The test then
 * checks that the notify button posts a notification and that the decode button writes a log line.
 */
package com.elralio.smarthome.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class TestActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void bindByIdAndTypeNotifyAndDecode() {
        Activity main = AppHost.signedIn("13100000070");
        // No screen opens it: a debug screen, started directly.
        Activity test = AppHost.open(new Intent(main, TestActivity.class));

        // The cloud announces the device with type SW_WZ2, the value the bind is checked against.
        AppHost.cloud().deviceAnnounce("A1B2C3D4E5F60070", "SW_WZ2", null, null);
        // A type that is not the device's.
        AppHost.type(test, R.id.et_device_id, "A1B2C3D4E5F60070");
        AppHost.type(test, R.id.et_device_type, "SW_WZ1");
        AppHost.click(test, R.id.btn_bind_device);
        // Each outcome shows only as a toast, so the test polls the latest toast's text.
        AppHost.await(() -> "设备类型不符".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        AppHost.type(test, R.id.et_device_type, "SW_WZ2");
        AppHost.click(test, R.id.btn_bind_device);
        AppHost.await(() -> "绑定成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A successful bind also puts the device into the app's device cache.
        AppHost.await(() -> MainApplication.getApplication().getDeviceCache().contains("A1B2C3D4E5F60070"));

        AppHost.click(test, R.id.btn_notification);
        NotificationManager nm = (NotificationManager) test.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification that the button posted under ID 2; the test expects its text and
        // the push channel ID below.
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("检测到门锁已被打开", shadowOf(n).getContentText().toString());
        assertEquals("wozaismarthome_channel_push", n.getChannelId());

        // Clears earlier log lines, so the match below can come only from the decode tap.
        ShadowLog.clear();
        AppHost.click(test, R.id.btn_decode);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "16".equals(l.msg)));
    }
}
