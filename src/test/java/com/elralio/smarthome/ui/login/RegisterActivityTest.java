/*
 * Walks the three-step registration flow and the branch for an already-registered phone, and
 * provides fragment helpers that the reset-password test reuses. shown polls until a fragment of
 * the given class is found, has a view and is visible. type and click act on a fragment's view and
 * then idle the main looper. awaitToast and awaitDialog poll for text. loginScreen logs out only
 * if a token is stored and then launches the app. The register screen is opened by hand from the
 * intent login started for a result, and its result is fed back to login the same way.
 */
package com.elralio.smarthome.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.TapHelp;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;

@RunWith(AppTestRunner.class)
public class RegisterActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    public static <T extends SupportFragment> T shown(Activity activity, Class<T> type) {
        return AppHost.await(() -> {
            T f = ((SupportActivity) activity).findFragment(type);
            // Returning null keeps await polling, so a fragment that exists but has no view yet,
            // or is hidden, does not count.
            return f != null && f.getView() != null && f.isVisible() ? f : null;
        });
    }

    public static void type(SupportFragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
        // Idling the main looper runs the main-thread work that the change queued; the code step
        // depends on this, because typing the code alone moves it on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(SupportFragment f, int id) {
        f.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitToast(String text) {
        AppHost.await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The shown dialog's window once it shows this text. */
    public static View awaitDialog(String text) {
        return AppHost.await(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, and only while it is showing and some text in its
            // view tree matches.
            return d != null && d.isShowing() && TapHelp.texts(d.getWindow().getDecorView()).contains(text) ? d.getWindow().getDecorView() : null;
        });
    }

    /** The login screen, opened from the start with nobody logged in. */
    static Activity loginScreen() {
        // Logging out only when a token is stored means a fresh process with no account goes
        // straight to launch.
        if (!Preference.getPreferences().getAppToken().isEmpty()) {
            MainApplication.getApplication().logout(false);
        }
        return AppHost.follow(AppHost.launch());
    }

    @Test
    public void registerWithPhoneCodeAndPassword() {
        String phone = "13100000020";
        Activity login = loginScreen();
        AppHost.click(login, R.id.btn_register);
        // Robolectric records the started-for-result intent but does not start the activity, so
        // the test opens the register screen from that intent itself.
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity register = AppHost.open(toRegister);

        RegisterInputPhoneFragment phoneStep = shown(register, RegisterInputPhoneFragment.class);
        // The agreement page opens from the first step.
        click(phoneStep, R.id.tv_agreement);
        Intent agreement = shadowOf(register).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
        Activity page = AppHost.open(agreement);
        assertEquals("file:///android_asset/h5/agreement/agreement_zh_cn.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        type(phoneStep, R.id.et_phonenumber, "23100000020");
        click(phoneStep, R.id.btn_next);
        // A number starting with 2 is refused on the click, so the toast is asserted without
        // waiting.
        assertEquals(register.getString(R.string.input_legal_phone_number), ShadowToast.getTextOfLatestToast());
        type(phoneStep, R.id.et_phonenumber, phone);
        click(phoneStep, R.id.btn_next);

        RegisterInputVerifyCodeFragment codeStep = shown(register, RegisterInputVerifyCodeFragment.class);
        String code = AppHost.cloud().lastSmsCode(phone);
        // A wrong code is picked the same way as in the login test: 111111 if the sent code is
        // 000000, otherwise 000000.
        type(codeStep, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        awaitToast("验证码错误");
        // Typing the right code moves on to the password step without any click.
        type(codeStep, R.id.et_code, code);

        RegisterSetPasswordFragment passwordStep = shown(register, RegisterSetPasswordFragment.class);
        type(passwordStep, R.id.et_password, "abcdefgh");
        click(passwordStep, R.id.btn_done);
        // Eight letters with no digit gets the weak-password toast, while abc12345 below, which
        // mixes letters and digits, is accepted.
        assertEquals(register.getString(R.string.password_set_tip_weak_password), ShadowToast.getTextOfLatestToast());
        type(passwordStep, R.id.et_password, "abc12345");
        click(passwordStep, R.id.btn_done);
        AppHost.await(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        // Android hands the result back to the login screen, which goes on to the main screen.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(AppHost.follow(login) instanceof MainActivity);
        assertEquals(phone, Preference.getPreferences().getCurrentAccountID());
        AppHost.await(() -> MainApplication.getApplication().getMqttManager().isConnected());
        // The cloud knows the account and its password.
        AppHost.call(l -> SSOApiUnit.getInstance().doLoginByPhone(phone, "abc12345", l));
    }

    @Test
    public void aRegisteredPhoneIsSentToLogin() {
        // The phone is signed up first, so the register step finds it taken and shows the
        // already-registered dialog.
        AppHost.signUp("13100000021", "abc12345");
        Activity login = loginScreen();
        AppHost.click(login, R.id.btn_register);
        Activity register = AppHost.open(shadowOf(login).getNextStartedActivityForResult().intent);
        RegisterInputPhoneFragment phoneStep = shown(register, RegisterInputPhoneFragment.class);
        type(phoneStep, R.id.et_phonenumber, "13100000021");
        click(phoneStep, R.id.btn_next);
        View dialog = awaitDialog(register.getString(R.string.register_tip_has_been_registered));
        // Choosing go-to-login in the dialog starts the login screen and finishes the register
        // screen.
        TapHelp.tapText(dialog, register.getString(R.string.go_to_login));
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }
}
