/*
 * First step of password reset: takes an 11-character phone number, checks it with
 * RegularTool.isLegalChinaPhoneNumber, and asks the server for a reset verification code. On
 * success it opens ResetPasswordInputVerifyCodeFragment with the number as its "phone" argument.
 * It reuses the registration phone layout with the agreement section hidden. A ButtonSkinWrapper
 * updates the next button's active look as the text changes. When the user is logged in, the field
 * is filled with the current account ID and disabled, so only that number can go through.
 */
package com.elralio.smarthome.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.RegularTool;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class ResetPasswordInputPhoneFragment extends BaseSupportFragment {
    private View btn_back;
    private TextView tv_input_phone_tip;
    private EditText et_phonenumber;
    private TextView btn_next;
    private View tv_agreement;

    private ButtonSkinWrapper buttonSkinWrapper;

    @Override
    public void initView() {

        btn_back = rootView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        tv_input_phone_tip = rootView.findViewById(R.id.tv_input_phone_tip);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        tv_agreement = rootView.findViewById(R.id.tv_agreement);
        tv_agreement.setOnClickListener(this);
        et_phonenumber = rootView.findViewById(R.id.et_phonenumber);
        // This shared layout's agreement section is hidden on this screen.
        rootView.findViewById(R.id.layout_agreement).setVisibility(View.GONE);

        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);

        // This call must come after the wrapper is created; it sets the button's look for the
        // field's starting text.
        updateBtnNext();

        et_phonenumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateBtnNext();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs after the watcher is attached, so filling in the saved account ID also updates the
        // next button's look.
        if (Preference.getPreferences().isLogin()) {
            tv_input_phone_tip.setText(R.string.verify_phone_number);
            et_phonenumber.setText(Preference.getPreferences().getCurrentAccountID());
            et_phonenumber.setEnabled(false);
        }
    }

    private void updateBtnNext() {
        // Only the length is checked here, so any 11 characters make the button look active; the
        // full check waits for the click.
        buttonSkinWrapper.setActive(et_phonenumber.getText().length() == 11);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            final String phoneNumber = et_phonenumber.getText().toString();
            // The click handler does not look at the button's active state, so this check is what
            // rejects bad numbers. A 10-digit entry, for example, gets the toast here.
            if (!RegularTool.isLegalChinaPhoneNumber(phoneNumber)) {
                ToastUtil.show(R.string.input_legal_phone_number);
                return;
            }
            DialogUtil.showLoadingDialog(_mActivity, TAG);
            SSOApiUnit.getInstance().getVerifyCodeForResetPassword(phoneNumber, new CommonApiListener() {
                @Override
                public void onSuccess(Object response) {
                    DialogUtil.dismissDialog(_mActivity, TAG);
                    // Reuses a verify-code fragment the activity already holds, if one is found,
                    // and overwrites its arguments with this number.
                    ResetPasswordInputVerifyCodeFragment resetPasswordInputVerifyCodeFragment = ((BaseSupportActivity) _mActivity).findFragment(ResetPasswordInputVerifyCodeFragment.class);
                    if (null == resetPasswordInputVerifyCodeFragment) {
                        resetPasswordInputVerifyCodeFragment = new ResetPasswordInputVerifyCodeFragment();
                    }
                    Bundle args = new Bundle();
                    args.putString("phone", phoneNumber);
                    resetPasswordInputVerifyCodeFragment.setArguments(args);
                    start(resetPasswordInputVerifyCodeFragment, SINGLETASK);
                }

                @Override
                public void onFail(int code, String msg) {
                    ToastUtil.show(msg);
                    DialogUtil.dismissDialog(_mActivity, TAG);
                }
            });
        } else if (v == btn_back) {
            ((BaseSupportActivity) _mActivity).onBackPressedSupport();
        } else if (v == tv_agreement){
            // FLAG_ACTIVITY_SINGLE_TOP stops a second AgreementActivity from being stacked when
            // one is already on top.
            Intent intent = new Intent(_mActivity, AgreementActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            _mActivity.startActivity(intent);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_register_phone;
    }
}
