/*
 * Final registration step: takes the phone number and the accepted verification code from the
 * arguments, lets the user choose a password, and sends all three to register by phone. As the
 * user types, a strength meter shows the level RegularTool.CheckPassword returns. That same level,
 * together with a six-character minimum, gates submission. A checkbox switches the password
 * between masked and plain display. On success, the phone number is saved as the current account
 * and the hosting activity finishes with RESULT_OK.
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
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.RegularTool;
import com.elralio.smarthome.support.util.ToastUtil;

public class RegisterSetPasswordFragment extends BaseSupportFragment {
    private View btn_back;
    private TextView btn_done;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private View layout_password_strength;
    /**
     * Strength bars found by tags view_ps0..view_ps2. Only bars 1 and 2 are toggled here; bar 0
     * keeps whatever visibility the layout gives it.
     */
    private View[] view_ps = new View[3];
    private TextView tv_password_strength;

    private String phoneNumber;
    /**
     * The code accepted in the previous step; it is sent again with the registration request.
     */
    private String verifyCode;

    @Override
    public void initView() {

        btn_back = rootView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_done = rootView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);

        et_password = rootView.findViewById(R.id.et_password);
        checkbox_eye = rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The cursor is moved back to the end of the text in both branches, so the user
                // keeps typing at the end after the display mode switches.
                if (isChecked) {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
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
        tv_password_strength = rootView.findViewById(R.id.tv_password_strength);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The meter is made INVISIBLE rather than GONE when the field is empty, so it
                // keeps its space and the layout does not shift when the first character is typed.
                layout_password_strength.setVisibility(s.length()>0?View.VISIBLE:View.INVISIBLE);
                // Maps the strength level to bars: 2 shows bar 1 with the middle label, 3 shows
                // bars 1 and 2 with the high label, and any other value, such as 0 or 1, hides
                // both and shows low.
                switch(RegularTool.CheckPassword(s.toString())){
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
        if(bundle!=null){
            // Either value stays null if its key is absent from the arguments.
            phoneNumber =bundle.getString("phone");
            verifyCode = bundle.getString("code");
        }
    }

    @Override
    public void onNewBundle(Bundle args) {
        if(args!=null){
            // Replaces both values when the existing instance gets fresh arguments, as the
            // verify-code step supplies after each accepted code.
            phoneNumber =args.getString("phone");
            verifyCode = args.getString("code");
        }
    }


    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
        et_password.requestFocus();
    }

    @Override
    public void onClickView(View v) {
        if(v==btn_back){
            pop();
        }else if(v==btn_done){
            final String password = et_password.getText().toString();
            // The checks run in order. A five-character password is rejected as too short before
            // its strength is looked at. A longer one still needs level 2 or higher, the same
            // threshold that shows the middle label.
            if(password.length()<6){
                ToastUtil.show(R.string.password_set_tip_too_short);
                return;
            }
            if(RegularTool.CheckPassword(password)<2){
                ToastUtil.show(R.string.password_set_tip_weak_password);
                return;
            }
            // No loading dialog is shown for this request. A failure only shows the server message
            // and leaves the form as it is, so the user can edit and try again.
            SSOApiUnit.getInstance().doRegisterByPhone(phoneNumber, password, verifyCode, new CommonApiListener<RegisterPhoneBean>() {
                @Override
                public void onSuccess(RegisterPhoneBean response) {
                    // Saves the phone number as the current account ID, then finishes the whole
                    // hosting activity with RESULT_OK instead of popping back through the
                    // fragments.
                    Preference.getPreferences().saveCurrentAccountID(phoneNumber);
                    ToastUtil.show(R.string.register_success);
                    _mActivity.setResult(Activity.RESULT_OK);
                    _mActivity.finish();
                }

                @Override
                public void onFail(int code, String msg) {
                    ToastUtil.show(msg);
                }
            });

        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_register_setpassword;
    }
}
