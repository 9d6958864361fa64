package com.elralio.smarthome.support.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.MD5Util;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.elralio.smarthome.ui.login.RegisterActivityTest;
import com.elralio.smarthome.ui.mine.SettingsActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The session ends where the cloud says so: a dead token (10301) or a login on another phone. */
@RunWith(AppTestRunner.class)
public class WApiCallbackTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** Another install of the app talks to the cloud (terminalId null: an unknown terminal). */
    private static JSONObject otherInstall(String path, String terminalId, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.cloud().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (terminalId != null) {
            c.setRequestProperty("W-TID", terminalId);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void logsInElsewhere(String phone, String terminalId) throws Exception {
        JSONObject login = new JSONObject();
        login.put("phone", phone);
        login.put("phoneCountryCode", "86");
        login.put("password", MD5Util.encrypt("abc12345"));
        assertEquals("0", otherInstall("sso/login/byphone", terminalId, login).getString("resultCode"));
    }

    private static void loginScreenWithTip(int tip) {
        Activity login = AppHost.open(AppHost.await(() -> shadowOf(MainApplication.getApplication()).getNextStartedActivity()));
        assertTrue(login instanceof LoginActivity);
        RegisterActivityTest.awaitDialog(login.getString(tip));
        assertEquals("", Preference.getPreferences().getAppToken());
    }

    @Test
    public void aDeadTokenEndsTheSession() throws Exception {
        Activity main = AppHost.signedIn("13100000110");
        // The start's own requests are answered first: one answered 10301 would log out before
        // the settings screen opens.
        AppHost.settle();
        // The token dies at the cloud (a login from an unknown terminal replaces it).
        logsInElsewhere("13100000110", null);
        // The next request the app makes gets 10301.
        Activity settings = SettingsActivityTest.fromMine(main, R.id.item_settings);
        loginScreenWithTip(R.string.token_expire_tip);
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLoginOnAnotherPhoneEndsTheSession() throws Exception {
        Activity main = AppHost.signedIn("13100000111");
        // As above: the notice, not a start request answered 10301, ends the session here.
        AppHost.settle();
        // the notice goes to the app's subscription
        AppHost.awaitSubscribed();
        JSONObject terminal = new JSONObject();
        terminal.put("deviceId", "another-phone-13100000111");
        String terminalId = otherInstall("sso/terminal/reg", null, terminal).getJSONObject("data").getString("terminalId");
        logsInElsewhere("13100000111", terminalId);
        loginScreenWithTip(R.string.login_on_other_phone_tip);
        assertTrue(main.isFinishing());
    }
}
