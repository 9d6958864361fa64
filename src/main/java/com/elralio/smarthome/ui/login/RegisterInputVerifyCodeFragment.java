/*
 * Collects the registration verification code for the phone number passed in the arguments, shows
 * it one character per box, and checks it with the server as soon as the sixth character is typed.
 * A single EditText holds the typed code, and its TextWatcher copies each character into the
 * tv_n/iv_n box pairs, so the boxes only display it. A 60-second CountDownTimer starts when the
 * views are built and keeps the resend button disabled until it finishes; a successful resend
 * restarts it. When the check succeeds, the phone and code go to RegisterSetPasswordFragment, and
 * the timer is cancelled and reset.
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

public class RegisterInputVerifyCodeFragment extends BaseSupportFragment {

    private View btn_back;
    /**
     * Parallel arrays: tv_n[i] shows the i-th typed character and iv_n[i] is its colour indicator.
     * Their length, 6, is also the code length that starts a check.
     */
    private TextView[] tv_n = new TextView[6];
    private ImageView[] iv_n = new ImageView[6];
    private TextView btn_resend;
    private EditText et_code;
    private CountDownTimer timeCount;

    private String phoneNumber;

    @Override
    public void initView() {

        btn_back = rootView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        for (int i = 0; i < tv_n.length; i++) {
            // Boxes are found by tag, so the layout must tag them tv_n0..tv_n5 and iv_n0..iv_n5
            // for every array slot to be filled.
            tv_n[i] = (TextView) rootView.findViewWithTag("tv_n" + i);
            iv_n[i] = (ImageView) rootView.findViewWithTag("iv_n" + i);
        }
        et_code = rootView.findViewById(R.id.et_code);
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every box is redrawn on each change. For input "123", boxes 0-2 show 1, 2 and 3
                // with the text_normal_light colour, and boxes 3-5 are cleared and get the hint
                // colour.
                for (int i = 0; i < tv_n.length; i++) {
                    if (i < s.length()) {
                        tv_n[i].setText("" + s.charAt(i));
                        iv_n[i].setImageResource(R.color.text_normal_light);
                    } else {
                        tv_n[i].setText("");
                        iv_n[i].setImageResource(R.color.text_edit_hint);
                    }
                }
                // The check fires only at exactly six characters. Any later edit that lands on six
                // again, such as deleting and retyping the last digit, sends another check.
                if (s.length() == tv_n.length) {
                    register(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_resend = rootView.findViewById(R.id.btn_resend);
        btn_resend.setOnClickListener(this);

        // Counts down 60 s in 1 s ticks and keeps the button unclickable. onTick shows whole
        // seconds left, so 59,999 ms remaining appears as 59 in the time_after_resend text.
        timeCount = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btn_resend.setTextColor(ContextCompat.getColor(_mActivity, R.color.text_normal_light));
                btn_resend.setClickable(false);
                btn_resend.setText(String.format(getString(R.string.time_after_resend), millisUntilFinished / 1000 + ""));
            }

            @Override
            public void onFinish() {
                // Makes the button clickable again and gives it the primary colour. It is also
                // called directly after cancel() to reset the button at once.
                btn_resend.setClickable(true);
                btn_resend.setTextColor(ContextCompat.getColor(_mActivity, R.color.colorPrimary));
                btn_resend.setText(R.string.resend);
            }
        }.start();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // This is the number codes are requested and checked for; it stays null when no
            // "phone" argument is present.
            phoneNumber = bundle.getString("phone");
        }
    }

    @Override
    public void onDestroy() {
        // CountDownTimer.cancel() does not invoke onFinish(), so onFinish() is called by hand to
        // put the button back in its resend state.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount.onFinish();
        }
        super.onDestroy();
    }

    @Override
    public void onNewBundle(Bundle args) {
        if (args != null) {
            phoneNumber = args.getString("phone");
        }
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
        // Focus is requested after the enter animation, once the fragment is on screen, rather
        // than while the views are built.
        et_code.requestFocus();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_back) {
            pop();
        } else if (v == btn_resend) {
            // The loading dialog is keyed by TAG, so the same key dismisses it in either callback.
            DialogUtil.showLoadingDialog(_mActivity, TAG);
            SSOApiUnit.getInstance().getVerifyCodeForRegister(phoneNumber, new CommonApiListener() {
                @Override
                public void onSuccess(Object response) {
                    DialogUtil.dismissDialog(_mActivity, TAG);
                    // Only a successful resend restarts the 60-second lockout; after a failure the
                    // button keeps the state the last countdown left.
                    timeCount.start();
                }

                @Override
                public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(_mActivity, TAG);
                    ToastUtil.show(msg);
                }
            });
        }
    }

    private void register(final String verifyCode) {
        DialogUtil.showLoadingDialog(_mActivity, TAG);
        SSOApiUnit.getInstance().checkVerifyCodeForRegister(phoneNumber, verifyCode, new CommonApiListener() {
            @Override
            public void onSuccess(Object response) {
                DialogUtil.dismissDialog(_mActivity, TAG);
                // Clearing the field empties all six boxes through the watcher. The length drops
                // below six, so no new check starts.
                et_code.setText("");
                // Reuses a RegisterSetPasswordFragment the activity already holds, if one is
                // found, and always overwrites its arguments with the current phone and the code
                // that passed.
                RegisterSetPasswordFragment registerSetPasswordFragment = ((BaseSupportActivity) _mActivity).findFragment(RegisterSetPasswordFragment.class);
                if (null == registerSetPasswordFragment) {
                    registerSetPasswordFragment = new RegisterSetPasswordFragment();
                }
                Bundle args = new Bundle();
                args.putString("phone", phoneNumber);
                args.putString("code", verifyCode);
                registerSetPasswordFragment.setArguments(args);
                start(registerSetPasswordFragment, SINGLETASK);
                // Stops the countdown and resets the resend button once the code is accepted, the
                // same way onDestroy does.
                if (timeCount != null) {
                    timeCount.cancel();
                    timeCount.onFinish();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
                DialogUtil.dismissDialog(_mActivity, TAG);
            }
        });
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_register_verifycode;
    }
}
