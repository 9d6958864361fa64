/*
 * Hosts WozaipadAuthFragment as a full-screen root and passes the launching intent's extras, such
 * as "qrCode", to it as arguments.
 */
package com.elralio.smarthome.ui.device.wozaipad.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class WozaipadAuthActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates and loads the fragment only when none is already attached, so a recreated
        // activity does not add a second copy.
        WozaipadAuthFragment fragment = findFragment(WozaipadAuthFragment.class);
        if (fragment == null) {
            fragment = new WozaipadAuthFragment();
            Intent intent = getIntent();
            if (intent != null) {
                fragment.setArguments(intent.getExtras());
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Top padding is off here because the hosted fragment pads its own title view.
     */
    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

}
