/*
 * Tests the settings screen reached from the Mine tab: the version label, the alarm push switch
 * kept in step with the local preference and the cloud, logging out, and the upgrade offer that
 * leads to a download request. The static helpers mineTab and fromMine are also called from other
 * screen tests to reach the Mine tab and the screens it opens. Each test starts from
 * AppHost.newProcess and then signs in its own account. The upgrade test changes the cloud's
 * published version and puts it back in a finally block.
 */
package com.elralio.smarthome.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.TapHelp;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.PushApiUnit;
import com.elralio.smarthome.support.api.bean.UserPushInfo;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.elralio.smarthome.ui.login.RegisterActivityTest;
import com.elralio.smarthome.ui.main.MainActivity;
import com.elralio.smarthome.ui.main.MineFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** Taps the Mine tab of the main screen and gives its fragment. */
    public static MineFragment mineTab(Activity main) {
        ((ViewGroup) main.findViewById(R.id.bottomBar)).getChildAt(3).performClick();
        // Runs the pending main-looper work, including the tab switch's fragment transaction,
        // before the fragment's visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        MineFragment mine = ((MainActivity) main).findFragment(MineFragment.class);
        assertTrue(mine.isVisible());
        return mine;
    }

    /** Taps an item of the Mine tab and opens the screen it starts. */
    public static Activity fromMine(Activity main, int item) {
        mineTab(main).getView().findViewById(item).performClick();
        // AppHost.follow hands back the activity that the tap on main started.
        return AppHost.follow(main);
    }

    private static int cloudPushFlag() {
        // Reads the setting straight from the cloud through the push API, bypassing the screen,
        // and takes the flag of the first entry; an empty list would throw here.
        UserPushInfo info = (UserPushInfo) AppHost.call(l -> PushApiUnit.getInstance().getUserPushInfo(l));
        return info.pushInfos.get(0).pushFlag;
    }

    @Test
    public void versionAndTheAlarmPushSwitch() {
        Activity main = AppHost.signedIn("13100000040");
        Activity settings = fromMine(main, R.id.item_settings);
        // the screen's own fetch of the push setting sets the switch when it answers
        AppHost.settle();
        assertEquals("V1.0", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        SwitchCompat push = settings.findViewById(R.id.switch_notification);
        // The switch is expected to start on for a new account.
        assertTrue(push.isChecked());

        push.performClick();
        // Waits on the local preference, then checks the cloud: off gives flag 0 and on gives flag
        // 1.
        AppHost.await(() -> !Preference.getPreferences().getAlarmPush());
        assertFalse(push.isChecked());
        assertEquals(0, cloudPushFlag());

        push.performClick();
        AppHost.await(() -> Preference.getPreferences().getAlarmPush());
        assertTrue(push.isChecked());
        assertEquals(1, cloudPushFlag());
    }

    @Test
    public void logOut() throws Exception {
        Activity main = AppHost.signedIn("13100000041");
        String token = Preference.getPreferences().getAppToken();
        MainApplication app = MainApplication.getApplication();
        // The MQTT connection is awaited first, so the later wait for it to drop shows that logout
        // closed it.
        AppHost.await(() -> app.getMqttManager().isConnected());
        Activity settings = fromMine(main, R.id.item_settings);

        // Cancel keeps the user logged in.
        settings.findViewById(R.id.btn_logout).performClick();
        TapHelp.tapText(RegisterActivityTest.awaitDialog(settings.getString(R.string.confirm_logout)), settings.getString(R.string.cancel));
        // Half a second lets any logout work run; the unchanged token shows that Cancel did
        // nothing.
        AppHost.run(500);
        assertEquals(token, Preference.getPreferences().getAppToken());

        settings.findViewById(R.id.btn_logout).performClick();
        TapHelp.tapText(RegisterActivityTest.awaitDialog(settings.getString(R.string.confirm_logout)), settings.getString(R.string.ok));
        // The login screen is started from the application context, so it is read from the
        // application's shadow and then opened.
        Activity login = AppHost.open(AppHost.await(() -> shadowOf(app).getNextStartedActivity()));
        assertTrue(login instanceof LoginActivity);
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals("", Preference.getPreferences().getAppToken());
        assertEquals("", Preference.getPreferences().getUserID());
        assertFalse(Preference.getPreferences().isLogin());
        // Logout also empties the in-memory device cache, not only the stored preferences.
        assertTrue(app.getDeviceCache().getDevices().isEmpty());
        AppHost.await(() -> !app.getMqttManager().isConnected());
        // The cloud no longer takes the old token.
        try (InputStream in = new URL(AppHost.cloud().baseUrl() + "sso/token/mqtt?token=" + token).openStream()) {
            assertEquals("10301", JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("resultCode"));
        }
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloaded() {
        // Published before sign-in, so the version check made at startup sees 1.1.0 and shows the
        // upgrade dialog.
        AppHost.cloud().publishAppVersion(2, "1.1.0");
        try {
            Activity main = AppHost.signedIn("13100000042");
            View dialog = RegisterActivityTest.awaitDialog("最新版本1.1.0,是否升级?");
            // Clears download requests left by earlier tests, so the count below holds only the
            // one made by this tap.
            ShadowDownloadManager.reset();
            TapHelp.tapText(dialog, main.getString(R.string.ok));
            DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(dm).getRequestCount());
            DownloadManager.Request request = shadowOf(dm).getRequest(0);
            Uri uri = shadowOf(request).getUri();
            assertTrue(uri.toString(), uri.toString().startsWith(AppHost.cloud().baseUrl() + "files/"));
            // The saved file's name carries the offered version, 1.1.0 giving SmartHome-1.1.0.apk
            // under the package's folder.
            assertTrue(shadowOf(request).getDestination().toString().endsWith("/com.elralio.smarthome/SmartHome-1.1.0.apk"));
        } finally {
            // Puts the cloud back to version 1.0.0, so later tests in the same cloud see no
            // upgrade offer, even if an assertion above failed.
            AppHost.cloud().publishAppVersion(1, "1.0.0");
        }
    }
}
