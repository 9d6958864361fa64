/*
 * Tests the login screen against the simulated cloud in both password mode and SMS-code mode.
 * loginScreenFor builds an account with one area and one bound switch, logs out and launches the
 * app to the login activity. The tests then type into its fields and tap its buttons.
 * assertLoggedIn checks everything a successful login must leave behind: the main screen, stored
 * session values, an MQTT connection and refilled device and area caches.
 */
package com.elralio.smarthome.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.TapHelp;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** An account that exists in the cloud with one area and one device, the app logged out and at its login screen. */
    static Activity loginScreenFor(String phone, String password) {
        AppHost.signUp(phone, password);
        AppHost.call(l -> AreaApiUnit.getInstance().addArea("客厅", 1, null, l));
        // The device id is a fixed prefix plus the phone, so each account gets its own device and
        // assertLoggedIn can rebuild the same id.
        AppHost.cloud().deviceAnnounce("A1B2C3D4" + phone, "SW_WZ1", null, null);
        TapHelp.bind("A1B2C3D4" + phone, "SW_WZ1");
        // Checking the device cache right after logout means the later contains() in
        // assertLoggedIn proves the login filled it again.
        MainApplication.getApplication().logout(false);
        assertTrue(MainApplication.getApplication().getDeviceCache().getDevices().isEmpty());
        Activity login = AppHost.follow(AppHost.launch());
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    static void assertLoggedIn(Activity login, String phone) {
        assertTrue(AppHost.follow(login) instanceof MainActivity);
        Preference p = Preference.getPreferences();
        assertEquals(32, p.getAppToken().length());
        assertNotEmpty(p.getUserID());
        assertTrue(p.getCloudAESKey().length > 0);
        assertEquals(phone, p.getCurrentAccountID());
        MainApplication app = MainApplication.getApplication();
        // These three are waited on rather than asserted, since they may not be ready when the
        // main screen first appears.
        AppHost.await(() -> app.getMqttManager().isConnected());
        AppHost.await(() -> app.getDeviceCache().contains("A1B2C3D4" + phone));
        AppHost.await(() -> app.getAreaCache().getAreas().size() == 1 && "客厅".equals(app.getAreaCache().getAreas().get(0).name));
    }

    private static void assertNotEmpty(String s) {
        assertFalse(s.isEmpty());
    }

    @Test
    public void logInWithPhoneAndPassword() {
        Activity login = loginScreenFor("13100000001", "abc12345");
        // A wrong password: the cloud's meaning is shown, no screen opens.
        AppHost.type(login, R.id.et_login_number, "13100000001");
        AppHost.type(login, R.id.et_login_psw, "abc12346");
        AppHost.click(login, R.id.btn_login);
        // The wrong-password reply comes from the cloud, so it is awaited. String.valueOf turns
        // the CharSequence toast text, or null before any toast, into a String that equals can
        // compare.
        AppHost.await(() -> "密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A number that is not a phone number is refused before any request.
        AppHost.type(login, R.id.et_login_number, "1310000");
        AppHost.click(login, R.id.btn_login);
        // Asserted at once without waiting, since this refusal happens on the click itself.
        assertEquals(login.getString(R.string.incorrect_phone_number), ShadowToast.getTextOfLatestToast());

        // The number field is reset to the valid number before the correct password is tried.
        AppHost.type(login, R.id.et_login_number, "13100000001");
        AppHost.type(login, R.id.et_login_psw, "abc12345");
        AppHost.click(login, R.id.btn_login);
        assertLoggedIn(login, "13100000001");
    }

    @Test
    public void logInWithAnSmsCode() {
        Activity login = loginScreenFor("13100000002", "abc12345");
        AppHost.type(login, R.id.et_login_number, "13100000002");
        // This password gets cleared by the mode switch below, which the empty-field assertion
        // checks.
        AppHost.type(login, R.id.et_login_psw, "abc12345");
        // The type switch: code mode clears the field and shows the code button.
        AppHost.click(login, R.id.tv_login_type);
        EditText code = login.findViewById(R.id.et_login_psw);
        assertEquals("", code.getText().toString());
        assertEquals(login.getString(R.string.verify_code), code.getHint().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_login_sms).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.tv_login_forgetpwd).getVisibility());

        // A code before any was sent: the cloud says it has expired or was never sent.
        AppHost.type(login, R.id.et_login_psw, "123456");
        AppHost.click(login, R.id.btn_login);
        // The cloud answers with the expired-or-never-sent toast for a code typed before any was
        // requested.
        AppHost.await(() -> "验证码已失效，请重新获取".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        AppHost.click(login, R.id.tv_login_sms);
        // Polls until the cloud has recorded a code for this phone; that value is the right code.
        String sent = AppHost.await(() -> AppHost.cloud().lastSmsCode("13100000002"));
        // The lambda returns true once the send button is no longer clickable and null before
        // that, which keeps await polling.
        AppHost.await(() -> login.findViewById(R.id.tv_login_sms).isClickable() ? null : true);
        // A wrong code.
        AppHost.type(login, R.id.et_login_psw, sent.equals("000000") ? "111111" : "000000");
        AppHost.click(login, R.id.btn_login);
        AppHost.await(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        AppHost.type(login, R.id.et_login_psw, sent);
        AppHost.click(login, R.id.btn_login);
        assertLoggedIn(login, "13100000002");

        // Back to password mode.
        AppHost.click(login, R.id.tv_login_type);
        assertEquals(View.GONE, login.findViewById(R.id.tv_login_sms).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_login_forgetpwd).getVisibility());
    }
}
