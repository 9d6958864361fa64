/*
 * Hosts the password-reset flow in the layout_container of the activity_register layout, with
 * ResetPasswordInputPhoneFragment as its root fragment.
 */
package com.elralio.smarthome.ui.login;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class ResetPasswordActivity extends BaseSupportActivity{

    @Override
    protected void initView() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root fragment is loaded only when findFragment finds none, so a fragment the
        // activity already holds, for example one restored with its saved state, is not added a
        // second time.
        ResetPasswordInputPhoneFragment resetPasswordInputPhoneFragment = findFragment(ResetPasswordInputPhoneFragment.class);
        if(null==resetPasswordInputPhoneFragment){
            resetPasswordInputPhoneFragment = new ResetPasswordInputPhoneFragment();
            loadRootFragment(R.id.layout_container, resetPasswordInputPhoneFragment);
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_register;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onClickView(View v) {

    }
}
