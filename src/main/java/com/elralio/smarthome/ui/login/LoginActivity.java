/*
 * Phone-number login with two modes that share the second input field: password (login_type 0) and
 * SMS verification code (login_type 1). login checks the number and shows a loading dialog. If no
 * terminal ID is stored, it registers the device first. doLogin then calls the SSO endpoint that
 * matches the current mode. On success, it sets the auto-login flags, requests user info, opens
 * MainActivity and finishes. Registration and password reset run as activities for result and take
 * the same path on RESULT_OK. A 60-second countdown locks the code button after a code is sent.
 * The launch intent's reasonCode can show a notice.
 */
package com.elralio.smarthome.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterDeviceBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.RegularTool;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.main.MainActivity;

import java.util.Locale;

public class LoginActivity extends BaseActivity {

    /**
     * This key both shows and dismisses one loading dialog. Every flow that shows it dismisses it
     * in both its success and its failure callback.
     */
    private static final String GET_DATA = "get_data";
    private static final int REQUEST_REGISTER = 1;
    private static final int REQUEST_RESET_PASSWORD = 2;

    /**
     * 0 means password login and 1 means verification-code login. doLogin reads the mode when it
     * sends the request, not when the user typed the input.
     */
    private int login_type = 0;

    private SSOApiUnit ssoApiUnit;

    private EditText et_login_number;
    private EditText et_login_psw;

    private TextView tv_forget;
    private TextView tv_login_type;
    private TextView tv_sms;

    private TextView btn_login;
    private ButtonSkinWrapper wrapper_login;
    private TextView btn_register;

    private CountDownTimer timeCount;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ssoApiUnit = SSOApiUnit.getInstance();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        et_login_number = findViewById(R.id.et_login_number);
        et_login_psw = findViewById(R.id.et_login_psw);
        // This pre-fills the number that doLogin saved on the last attempt.
        et_login_number.setText(Preference.getPreferences().getCurrentAccountID());

        tv_forget = findViewById(R.id.tv_login_forgetpwd);
        tv_forget.setOnClickListener(this);
        tv_login_type = findViewById(R.id.tv_login_type);
        tv_login_type.setOnClickListener(this);
        tv_sms = findViewById(R.id.tv_login_sms);
        tv_sms.setOnClickListener(this);

        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        wrapper_login = new ButtonSkinWrapper(btn_login);
        // The login button's look follows the contents of the number and password fields through
        // this wrapper.
        wrapper_login.setSimpleStateWatcher(et_login_number, et_login_psw);
        btn_register = findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);

        // The countdown runs 60 s with a tick each second. onTick shows the whole seconds left
        // using integer division: 42,500 ms left gives 42500 / 1000 = 42, shown as "42s".
        timeCount = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_sms.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.text_normal_light));
                tv_sms.setClickable(false);
                tv_sms.setText(String.format(Locale.CHINA, "%ds", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // onFinish restores the clickable code button. It is also called by hand to reset
                // the button early.
                tv_sms.setClickable(true);
                tv_sms.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
                tv_sms.setText(R.string.get_verify_code);
            }
        };
        parseReasonCode();
    }

    @Override
    protected void onDestroy() {
        // CountDownTimer.cancel does not call onFinish, so it is invoked directly to restore the
        // button state.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount.onFinish();
        }
        super.onDestroy();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_login) {
            login();
        } else if (v == btn_register) {
            // 跳转到注册界面
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivityForResult(intent, REQUEST_REGISTER);
        } else if (v == tv_forget) {
            // 跳转至重置密码
            Intent intent = new Intent(this, ResetPasswordActivity.class);
            startActivityForResult(intent, REQUEST_RESET_PASSWORD);

        } else if (v == tv_sms) {
            getVerification();
        } else if (v == tv_login_type) {
            // Each tap switches between the two modes.
            login_type = (login_type == 0 ? 1 : 0);
            setLoginType(login_type);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled or failed registration or reset leaves this screen as it is. Only RESULT_OK
        // moves on.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_REGISTER || requestCode == REQUEST_RESET_PASSWORD) {
                /** 注册成功/重置密码成功后直接进入到主页 */
                Preference.getPreferences().saveAutoLogin(true);
                Preference.getPreferences().saveThirdPartyLogin(false);
                // The user info request is not awaited, and MainActivity starts right away.
                getUserInfo();

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * This reconfigures the shared second field for the chosen mode. Switching back to password
     * mode also stops the countdown and resets the code button. The field is cleared in both
     * cases, so a password is never sent as a code or a code as a password.
     */
    private void setLoginType(int login_type) {
        this.login_type = login_type;
        if (this.login_type == 1) {
            et_login_psw.setHint(R.string.verify_code);
            // The number input type brings up a numeric keypad for codes. Password mode uses
            // masked text instead.
            et_login_psw.setInputType(InputType.TYPE_CLASS_NUMBER);
            tv_login_type.setText(R.string.account_login);
            tv_sms.setVisibility(View.VISIBLE);
            tv_forget.setVisibility(View.GONE);
        } else {
            et_login_psw.setHint(R.string.password);
            et_login_psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            tv_login_type.setText(R.string.verify_code_login);
            tv_sms.setVisibility(View.GONE);
            tv_forget.setVisibility(View.VISIBLE);
            timeCount.cancel();
            timeCount.onFinish();
        }
        et_login_psw.setText("");
    }

    private void login() {
        final String phone = et_login_number.getText().toString();
        final String pwd = et_login_psw.getText().toString();
        // An invalid number stops the flow before any dialog or network call starts.
        if (!RegularTool.isLegalChinaPhoneNumber(phone)) {
            ToastUtil.show(R.string.incorrect_phone_number);
            return;
        }

        DialogUtil.showLoadingDialog(this, GET_DATA);

        // If no terminal ID is stored, the device is registered first, and doLogin runs only after
        // that succeeds. On failure, the dialog is dismissed and the server message is shown.
        if (TextUtils.isEmpty(Preference.getPreferences().getTerminalId())) {
            ssoApiUnit.doRegisterDevice(new CommonApiListener<RegisterDeviceBean>() {
                @Override
                public void onSuccess(RegisterDeviceBean data) {
                    doLogin(phone,pwd);
                }

                @Override
                public void onFail(int reason, String msg) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        } else {
            doLogin(phone, pwd);
        }
    }

    private void doLogin(final String phone, String pwd) {
        // The number is saved before the request, so initView pre-fills it next time even if this
        // attempt fails.
        Preference.getPreferences().saveCurrentAccountID(phone);

        // In code mode, pwd holds the verification code typed into the same field.
        if (login_type == 1) {
            ssoApiUnit.doLoginByVerifyCode(phone, pwd, new CommonApiListener<RegisterPhoneBean>() {
                @Override
                public void onSuccess(RegisterPhoneBean data) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    Preference.getPreferences().saveAutoLogin(true);
                    Preference.getPreferences().saveThirdPartyLogin(false);

                    getUserInfo();

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFail(int reason, String msg) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        } else {
            ssoApiUnit.doLoginByPhone(phone, pwd, new CommonApiListener<RegisterPhoneBean>() {
                @Override
                public void onSuccess(RegisterPhoneBean data) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    Preference.getPreferences().saveAutoLogin(true);
                    Preference.getPreferences().saveThirdPartyLogin(false);

                    getUserInfo();

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFail(int reason, String msg) {
                    DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        }
    }

    private void getVerification() {
        String phone = et_login_number.getText().toString();
        // An empty number returns silently. A non-empty invalid number gets a toast.
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        if (!RegularTool.isLegalChinaPhoneNumber(phone)) {
            ToastUtil.show(R.string.input_legal_phone_number);
            return;
        }

        DialogUtil.showLoadingDialog(this, GET_DATA);

        ssoApiUnit.getVerifyCodeForLogin(phone, new CommonApiListener() {
            @Override
            public void onSuccess(Object data) {
                // The countdown starts only after the server accepts the code request. While it
                // runs, onTick keeps the button unclickable.
                timeCount.start();
                DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
            }

            @Override
            public void onFail(int reason, String msg) {
                DialogUtil.dismissDialog(LoginActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Both callbacks ignore the outcome, and callers go on to MainActivity without waiting for it.
     */
    private void getUserInfo() {
        UserApiUnit.getInstance().getUserInfo(new CommonApiListener<UserBean>() {

            @Override
            public void onSuccess(UserBean data) {
            }

            @Override
            public void onFail(int reason, String msg) {

            }
        });
    }

    /** 接收登出原因 */
    private void parseReasonCode() {
        Intent intent = getIntent();
        // A missing extra defaults to 0, which shows no dialog. Only the values 1 and 2 choose one
        // of the two notice texts.
        int reasonCode = intent.getIntExtra("reasonCode" , 0);
        if (reasonCode == 1) {
            DialogUtil.showNoticeDialog(LoginActivity.this,
                    null,
                    getString(R.string.login_on_other_phone_tip),
                    getString(R.string.ok));
        } else if (reasonCode == 2) {
            DialogUtil.showNoticeDialog(LoginActivity.this,
                    null,
                    getString(R.string.token_expire_tip),
                    getString(R.string.ok));
        }
    }
}
