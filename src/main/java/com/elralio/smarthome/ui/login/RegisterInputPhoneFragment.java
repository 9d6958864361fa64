/*
 * First step of registration: the user enters a phone number, and Next lights up once exactly 11
 * characters are typed. Tapping Next checks the format and asks SSOApiUnit for a registration
 * code. On success, RegisterInputVerifyCodeFragment is opened with the number in its "phone"
 * argument. Reason 30101 offers a jump to login, and other failures show the server message. The
 * agreement link opens AgreementActivity.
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
import com.elralio.smarthome.support.util.RegularTool;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class RegisterInputPhoneFragment extends BaseSupportFragment {

    private View btn_back;

    private TextView btn_next;
    private EditText et_phonenumber;

    private View tv_agreement;

    private ButtonSkinWrapper buttonSkinWrapper;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_register_phone;
    }

    @Override
    public void initView() {
        btn_back = rootView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        tv_agreement = rootView.findViewById(R.id.tv_agreement);
        tv_agreement.setOnClickListener(this);

        et_phonenumber = rootView.findViewById(R.id.et_phonenumber);

        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        // This first call sets the button state before any typing, so it matches the field's
        // initial text.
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
    }

    @Override
    public void initData(Bundle fragmentArgs) {
    }

    private void updateBtnNext() {
        // Only the length is checked here: 10 digits leaves Next inactive, and any 11 characters
        // activate it. The real format check runs when Next is tapped.
        buttonSkinWrapper.setActive(et_phonenumber.getText().length() == 11);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            final String phone = et_phonenumber.getText().toString();
            // An 11-character number that fails the format check gets both the explanatory dialog
            // and a toast.
            if (!RegularTool.isLegalChinaPhoneNumber(phone)) { // 如果手机号码格式不正确直接显示dialog对话框提示
                final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                dialog.title(R.string.invalid_phone_number)
                        .content(R.string.only_support_china_mainland_phone)
                        .activeButton(R.string.i_know, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }).show();
                ToastUtil.show(R.string.input_legal_phone_number);
                return;
            }

            // TAG is the key for both showing and dismissing this loading dialog.
            DialogUtil.showLoadingDialog(_mActivity, TAG);

            SSOApiUnit.getInstance().getVerifyCodeForRegister(phone, new CommonApiListener() {
                @Override
                public void onSuccess(Object data) {
                    DialogUtil.dismissDialog(_mActivity, TAG);

                    // An existing verify-code fragment in the activity is reused. Its arguments
                    // are replaced with the current phone number, and SINGLETASK launches it so
                    // that a second verify-code page is not stacked.
                    RegisterInputVerifyCodeFragment fragment = ((BaseSupportActivity)_mActivity)
                            .findFragment(RegisterInputVerifyCodeFragment.class);
                    if (fragment == null) {
                        fragment = new RegisterInputVerifyCodeFragment();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", phone);
                    fragment.setArguments(bundle);

                    start(fragment, SINGLETASK);
                }

                @Override
                public void onFail(int reason, String msg) {
                    DialogUtil.dismissDialog(_mActivity, TAG);
                    // 手机号已注册
                    if (reason == 30101) {
                        // The dialog offers cancel, which only closes it, or going to login.
                        final CommonDialog commonDialog = DialogUtil.getCommonDialog(_mActivity);
                        commonDialog.title(R.string.register_tip_has_been_registered)
                                .content(R.string.register_tip_go_to_login)
                                .negativeButton(R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        commonDialog.dismiss();
                                    }
                                }).activeButton(R.string.go_to_login, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 跳转到登陆界面直接登陆
                                Intent intent = new Intent(_mActivity, LoginActivity.class);
                                startActivity(intent);
                                // The hosting registration activity is finished without setting a
                                // result, so whoever started it for a result receives
                                // RESULT_CANCELED.
                                _mActivity.finish();
                            }
                        }).show();
                    } else {
                        ToastUtil.show(msg);
                    }
                }
            });
        } else if (v == btn_back) {
            ((BaseSupportActivity)_mActivity).onBackPressedSupport();

        } else if (v == tv_agreement) {
            Intent intent = new Intent(_mActivity, AgreementActivity.class);
            // With FLAG_ACTIVITY_SINGLE_TOP, if AgreementActivity is already on top of the task,
            // that instance is reused instead of a new one being launched.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            _mActivity.startActivity(intent);
        }
    }
}
