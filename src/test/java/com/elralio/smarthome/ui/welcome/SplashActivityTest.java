/*
 * Robolectric tests of how the splash screen ends, each starting from AppHost.newProcess(). With
 * no stored token, the splash saves a terminal id and leads to LoginActivity. A refused
 * READ_PHONE_STATE permission finishes it with a toast and opens nothing. With a token from a
 * sign-up, it leads to MainActivity and the MQTT manager connects. With a token the cloud has
 * replaced, it leads to LoginActivity, clears the stored token, leaves loginSuccess false and
 * shows the token-expired tip in a dialog.
 */
package com.elralio.smarthome.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.TapHelp;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.elralio.smarthome.ui.main.MainActivity;
import com.lzy.okgo.OkGo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void withNoTokenTheTerminalIsRegisteredAndLoginOpens() {
        Activity splash = AppHost.launch();
        Activity next = AppHost.follow(splash);
        assertTrue(next instanceof LoginActivity);
        assertFalse(Preference.getPreferences().getTerminalId().isEmpty());
    }

    @Test
    public void aDeniedPermissionClosesTheApp() {
        // Built directly rather than through AppHost.launch, so the first intent started on this
        // activity's shadow is the permission request it makes during setup.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Android asks the user; the user says no.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // Robolectric shows no permission dialog, so the refusal is handed to the activity the way
        // the system's callback would deliver it.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.run(1500);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(splash.getString(R.string.Toast_Permission_Denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withAStoredTokenMqttInfoIsFetchedAndMainOpens() {
        AppHost.signUp("13100000010", "abc12345");
        MainApplication app = MainApplication.getApplication();
        // The MQTT session left by the sign-up is closed first, so the await at the end can only
        // pass if the new launch connects again.
        app.getMqttManager().disconnect();
        AppHost.run(300);
        AppHost.newProcess();
        Activity next = AppHost.follow(AppHost.launch());
        assertTrue(next instanceof MainActivity);
        AppHost.await(() -> app.getMqttManager().isConnected());
    }

    @Test
    public void aTokenTheCloudNoLongerKnowsLeadsToLoginWithItsReason() {
        AppHost.signUp("13100000011", "abc12345");
        String old = Preference.getPreferences().getAppToken();
        // The account logs in again (as on another phone): the stored token is dead.
        AppHost.call(l -> SSOApiUnit.getInstance().doLoginByPhone("13100000011", "abc12345", l));
        // That login stored its new token locally, so the old one is put back both in the
        // preferences and in OkGo's common W-TOKEN header, which the cloud reads before the token
        // param.
        Preference.getPreferences().saveAppToken(old);
        OkGo.getInstance().getCommonHeaders().put("W-TOKEN", old);
        AppHost.newProcess();
        AppHost.launch();
        Activity login = AppHost.open(AppHost.await(() -> shadowOf(MainApplication.getApplication()).getNextStartedActivity()));
        assertTrue(login instanceof LoginActivity);
        assertEquals("", Preference.getPreferences().getAppToken());
        assertFalse(MainApplication.loginSuccess);
        assertTrue(TapHelp.texts(TapHelp.dialog()).contains(login.getString(R.string.token_expire_tip)));
    }
}
