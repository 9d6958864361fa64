/*
 * Collects a six-character reset-password verify code and checks it with the SSO service as soon
 * as the sixth character is typed. Each typed character is shown in its own tagged TextView and
 * ImageView pair. The phone number comes from the "phone" argument, read in initData or
 * onNewBundle, and is used by both the resend call and the check call. A 60-second countdown
 * disables the resend button when the view is built and starts again after each successful resend.
 * When the check succeeds, the field is cleared and the set-password fragment is started with the
 * phone number and code, reusing an existing instance if one is found.
 */
package com.elralio.smarthome.ui.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class ResetPasswordInputVerifyCodeFragment extends BaseSupportFragment {
    private View btn_back;
    private TextView btn_resend;
    /**
     * tv_n and iv_n are parallel arrays indexed by character position; their length of 6 sets how
     * many views are looked up and the exact input length that triggers a check.
     */
    private TextView[] tv_n = new TextView[6];
    private ImageView[] iv_n = new ImageView[6];
    private EditText et_code;
    private String phoneNumber;
    private CountDownTimer timeCount;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_register_verifycode;
    }

    @Override
    public void initView() {
        btn_back = rootView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        for (int i = 0; i < tv_n.length; i++) {
            // Views are found by the tags "tv_n0" to "tv_n5" and "iv_n0" to "iv_n5", so the layout
            // must carry those exact tags or the slot stays null.
            tv_n[i] = (TextView) rootView.findViewWithTag("tv_n" + i);
            iv_n[i] = (ImageView) rootView.findViewWithTag("iv_n" + i);
        }
        et_code = (EditText) rootView.findViewById(R.id.et_code);
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every slot is redrawn on each change, e.g. for input "123" slots 0 to 2 show 1,
                // 2 and 3 with the normal color, and slots 3 to 5 are blanked with the hint color.
                for (int i = 0; i < tv_n.length; i++) {
                    if (i < s.length()) {
                        tv_n[i].setText(String.valueOf(s.charAt(i)));
                        iv_n[i].setImageResource(R.color.text_normal_light);
                    } else {
                        tv_n[i].setText("");
                        iv_n[i].setImageResource(R.color.text_edit_hint);
                    }
                }
                // The check fires only when the length equals six exactly; clearing the field
                // after a success brings the length to zero, so no second check is sent.
                if (s.length() == tv_n.length) {
                    send(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btn_resend = (TextView) rootView.findViewById(R.id.btn_resend);
        btn_resend.setOnClickListener(this);
        // The countdown runs 60000 ms with 1000 ms ticks, and each tick shows the remaining whole
        // seconds, e.g. 42500 ms gives "42", while keeping the button unclickable.
        timeCount = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btn_resend.setTextColor(ContextCompat.getColor(_mActivity, R.color.text_normal_light));
                btn_resend.setClickable(false);
                btn_resend.setText(String.format(getString(R.string.time_after_resend), millisUntilFinished / 1000 + ""));
            }

            @Override
            public void onFinish() {
                btn_resend.setClickable(true);
                btn_resend.setTextColor(ContextCompat.getColor(_mActivity, R.color.colorPrimary));
                btn_resend.setText(R.string.resend);
            }
        };
        // Starting here keeps resend disabled for the first 60 seconds on this screen.
        timeCount.start();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            phoneNumber = bundle.getString("phone");
        }
    }

    @Override
    public void onDestroy() {
        if (timeCount != null) {
            // cancel alone does not call onFinish, so onFinish is invoked directly to restore the
            // button's clickable state, color and label.
            timeCount.cancel();
            timeCount.onFinish();
        }
        super.onDestroy();
    }

    @Override
    public void onNewBundle(Bundle bundle) {
        if (bundle != null) {
            phoneNumber = bundle.getString("phone");
        }
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
        et_code.requestFocus();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_back) {
            pop();
        } else if (v == btn_resend) {
            // The loading dialog is keyed by TAG and is dismissed in both callbacks.
            DialogUtil.showLoadingDialog(_mActivity, TAG);
            SSOApiUnit.getInstance().getVerifyCodeForResetPassword(phoneNumber, new CommonApiListener() {
                @Override
                public void onSuccess(Object data) {
                    DialogUtil.dismissDialog(_mActivity, TAG);
                    // On failure the timer is not restarted, so the button stays clickable for
                    // another try.
                    timeCount.start();
                }

                @Override
                public void onFail(int errcode, String errmsg) {
                    DialogUtil.dismissDialog(_mActivity, TAG);
                    ToastUtil.show(errmsg);
                }
            });
        }
    }

    /**
     * The code is forwarded to the next screen because the reset call there needs it together with
     * the phone number.
     */
    private void send(final String code) {
        DialogUtil.showLoadingDialog(_mActivity, TAG);
        SSOApiUnit.getInstance().checkVerifyCodeForResetPassword(phoneNumber, code, new CommonApiListener() {
            @Override
            public void onSuccess(Object data) {
                DialogUtil.dismissDialog(_mActivity, TAG);
                // Clearing the field runs onTextChanged with empty text, which blanks all six
                // slots without sending another check.
                et_code.setText("");
                // Fresh arguments are set whether the fragment is reused or new, so a reused
                // instance gets the current phone number and code.
                ResetPasswordSetPasswordFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ResetPasswordSetPasswordFragment.class);
                if (fragment == null) fragment = new ResetPasswordSetPasswordFragment();
                Bundle bundle = new Bundle();
                bundle.putString("phone", phoneNumber);
                bundle.putString("code", code);
                fragment.setArguments(bundle);
                start(fragment, 2);
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                ToastUtil.show(errmsg);
                DialogUtil.dismissDialog(_mActivity, TAG);
            }
        });
    }
}
