/*
 * A container activity for registration that loads phone-number entry as the root fragment. The
 * fragments then push the later steps themselves.
 */
package com.elralio.smarthome.ui.login;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class RegisterActivity extends BaseSupportActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After the activity is recreated, the restored fragment is found and kept, instead of a
        // second root fragment being loaded on top of it.
        RegisterInputPhoneFragment fragment = findFragment(RegisterInputPhoneFragment.class);
        if (fragment == null) {
            loadRootFragment(R.id.layout_container,new RegisterInputPhoneFragment());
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
    protected void initView() {

    }

    @Override
    public void onClickView(View v) {

    }
}
