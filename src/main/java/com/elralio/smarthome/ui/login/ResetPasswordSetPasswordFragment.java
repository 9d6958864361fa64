/*
 * Lets the user choose a new password after the verify code has been checked, with a live strength
 * meter and a show/hide toggle. It then sends the phone number, password and code to the SSO
 * resetPassword call. The phone number and code arrive as the "phone" and "code" arguments, read
 * in initData or onNewBundle. Submission is refused for passwords under six characters or for a
 * RegularTool.CheckPassword score below 2, the same score the meter uses for its middle level. On
 * success it stores the phone number as the current account ID, requests user info only if the
 * user was not logged in when the data was loaded, and finishes the host activity with RESULT_OK.
 */
package com.elralio.smarthome.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.RegularTool;
import com.elralio.smarthome.support.util.ToastUtil;

public class ResetPasswordSetPasswordFragment extends BaseSupportFragment {
    private View btn_back;
    private TextView btn_done;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private View layout_password_strength;
    /**
     * These three strength bars are found by the tags "view_ps0" to "view_ps2"; only bars 1 and 2
     * are toggled, so bar 0 keeps the visibility the layout gives it.
     */
    private View[] view_ps = new View[3];
    private TextView tv_password_strength;
    private String phoneNumber;
    private String verifyCode;
    /**
     * This value is captured once in initData and is what decides whether getUserInfo makes a
     * request.
     */
    private boolean isLogin = false;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_register_setpassword;
    }

    @Override
    public void initView() {
        btn_back = rootView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_done = (TextView) rootView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);
        et_password = (EditText) rootView.findViewById(R.id.et_password);
        checkbox_eye = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Each branch moves the cursor to the end of the text so typing continues
                    // after the last character.
                    et_password.setSelection(et_password.getText().length());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
        layout_password_strength = rootView.findViewById(R.id.layout_password_strength);
        for (int i = 0; i < view_ps.length; i++) {
            view_ps[i] = rootView.findViewWithTag("view_ps" + i);
        }
        tv_password_strength = (TextView) rootView.findViewById(R.id.tv_password_strength);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE keeps the meter's space in the layout while the field
                // is empty.
                layout_password_strength.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                int strength = RegularTool.CheckPassword(s.toString());
                // A score of 2 shows bar 1 and the middle label, and 3 shows bars 1 and 2 and the
                // high label. Any other value, such as 0, 1 or anything above 3, hides both and
                // shows the low label.
                switch (strength) {
                    case 2:
                        view_ps[1].setVisibility(View.VISIBLE);
                        view_ps[2].setVisibility(View.INVISIBLE);
                        tv_password_strength.setText(R.string.password_strength_middle);
                        break;
                    case 3:
                        view_ps[1].setVisibility(View.VISIBLE);
                        view_ps[2].setVisibility(View.VISIBLE);
                        tv_password_strength.setText(R.string.password_strength_high);
                        break;
                    default:
                        view_ps[1].setVisibility(View.INVISIBLE);
                        view_ps[2].setVisibility(View.INVISIBLE);
                        tv_password_strength.setText(R.string.password_strength_low);
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            phoneNumber = bundle.getString("phone");
            verifyCode = bundle.getString("code");
        }
        // isLogin is set only here, and onNewBundle does not refresh it.
        isLogin = Preference.getPreferences().isLogin();
    }

    @Override
    public void onNewBundle(Bundle bundle) {
        if (bundle != null) {
            phoneNumber = bundle.getString("phone");
            // A new bundle replaces both values, so a later reset uses the most recent phone
            // number and code.
            verifyCode = bundle.getString("code");
        }
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
        et_password.requestFocus();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_back) {
            pop();
        } else if (v == btn_done) {
            String password = et_password.getText().toString();
            // Length is checked before strength, so "abc" gets the too-short message, while a
            // six-character password goes on to be scored.
            if (password.length() < 6) {
                ToastUtil.show(R.string.password_set_tip_too_short);
                return;
            }
            int strength = RegularTool.CheckPassword(password);
            // Scores 2 and 3 pass, matching the middle and high levels the meter shows; any lower
            // score is rejected.
            if (strength < 2) {
                ToastUtil.show(R.string.password_set_tip_weak_password);
                return;
            }
            // No loading dialog is shown for this call; the failure callback only shows the server
            // message.
            SSOApiUnit.getInstance().resetPassword(phoneNumber, password, verifyCode, new CommonApiListener<RegisterPhoneBean>() {
                @Override
                public void onSuccess(RegisterPhoneBean data) {
                    // The phone number becomes the stored current account ID once the reset
                    // succeeds.
                    Preference.getPreferences().saveCurrentAccountID(phoneNumber);
                    ToastUtil.show(R.string.change_success);
                    // 获取用户信息
                    getUserInfo();

                    // RESULT_OK tells the launching activity the reset succeeded; the activity is
                    // finished right after the user info request is issued.
                    _mActivity.setResult(Activity.RESULT_OK);
                    _mActivity.finish();
                }

                @Override
                public void onFail(int errcode, String errmsg) {
                    ToastUtil.show(errmsg);
                }
            });
        }
    }

    private void getUserInfo() {
        // The request is made only when the user was not logged in at initData time, and both
        // callbacks are empty in this class.
        if (!isLogin) {
            UserApiUnit.getInstance().getUserInfo(new CommonApiListener<UserBean>() {
                @Override
                public void onSuccess(UserBean data) {
                }

                @Override
                public void onFail(int errcode, String errmsg) {
                }
            });
        }
    }
}
