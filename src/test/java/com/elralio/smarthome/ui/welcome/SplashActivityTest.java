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
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.login.LoginActivity;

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
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Android asks the user; the user says no.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.run(1500);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(splash.getString(R.string.Toast_Permission_Denied), ShadowToast.getTextOfLatestToast());
    }
}
