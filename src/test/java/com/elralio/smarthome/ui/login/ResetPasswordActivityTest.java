/*
 * Follows the forgot-password flow from the login screen, reusing the fragment helpers from
 * RegisterActivityTest. The steps are an unknown phone, a wrong and then the right SMS code, and a
 * too-short and then a valid password. RESULT_OK is handed back to login, which goes on to the
 * main screen. The test ends by logging in through SSOApiUnit with both passwords, to check the
 * cloud accepts only the new one.
 */
package com.elralio.smarthome.ui.login;

import static com.elralio.smarthome.ui.login.RegisterActivityTest.awaitToast;
import static com.elralio.smarthome.ui.login.RegisterActivityTest.click;
import static com.elralio.smarthome.ui.login.RegisterActivityTest.shown;
import static com.elralio.smarthome.ui.login.RegisterActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ResetPasswordActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void resetThePasswordWithAnSmsCode() {
        String phone = "13100000030";
        AppHost.signUp(phone, "abc12345");
        Activity login = RegisterActivityTest.loginScreen();
        AppHost.click(login, R.id.tv_login_forgetpwd);
        Intent toReset = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity reset = AppHost.open(toReset);

        ResetPasswordInputPhoneFragment phoneStep = shown(reset, ResetPasswordInputPhoneFragment.class);
        // A phone the cloud does not know.
        type(phoneStep, R.id.et_phonenumber, "13100000039");
        click(phoneStep, R.id.btn_next);
        // The unknown-phone refusal comes from the cloud, so it is awaited rather than asserted at
        // once.
        awaitToast("该手机号未注册");
        type(phoneStep, R.id.et_phonenumber, phone);
        click(phoneStep, R.id.btn_next);

        ResetPasswordInputVerifyCodeFragment codeStep = shown(reset, ResetPasswordInputVerifyCodeFragment.class);
        String code = AppHost.cloud().lastSmsCode(phone);
        type(codeStep, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        awaitToast("验证码错误");
        // Typing the right code moves on to the password step without a click.
        type(codeStep, R.id.et_code, code);

        ResetPasswordSetPasswordFragment passwordStep = shown(reset, ResetPasswordSetPasswordFragment.class);
        // Four characters gets the too-short toast; the eight-character password that follows is
        // accepted.
        type(passwordStep, R.id.et_password, "xy98");
        click(passwordStep, R.id.btn_done);
        awaitToast(reset.getString(R.string.password_set_tip_too_short));
        type(passwordStep, R.id.et_password, "xyz98765");
        click(passwordStep, R.id.btn_done);
        AppHost.await(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        shadowOf(login).receiveResult(toReset, Activity.RESULT_OK, null);
        assertTrue(AppHost.follow(login) instanceof MainActivity);
        assertEquals(phone, Preference.getPreferences().getCurrentAccountID());
        // The cloud takes the new password and no longer the old one.
        AppHost.call(l -> SSOApiUnit.getInstance().doLoginByPhone(phone, "xyz98765", l));
        try {
            // AppHost.call reports a failed request as an AssertionError, so reaching the throw
            // means the old password still worked. That IllegalStateException is not caught here
            // and fails the test.
            AppHost.call(l -> SSOApiUnit.getInstance().doLoginByPhone(phone, "abc12345", l));
            throw new IllegalStateException("the old password still works");
        } catch (AssertionError e) {
            // The message check tells this refusal apart from any other AssertionError.
            assertTrue(e.getMessage(), e.getMessage().contains("30103"));
        }
    }
}
