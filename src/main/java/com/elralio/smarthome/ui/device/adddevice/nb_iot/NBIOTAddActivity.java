/*
 * Hosts the NB-IoT add flow in a full-screen fragment container and starts it on the waiting
 * screen. The waiting screen then scans the device, binds it and moves on to a result screen.
 */
package com.elralio.smarthome.ui.device.adddevice.nb_iot;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class NBIOTAddActivity extends BaseSupportActivity {
    
    
    private static final String GET_DATA = "get_data";
    
    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the root fragment only when the activity does not already hold a waiting screen,
        // as it may after being recreated, so two waiting screens are never stacked.
        NBIOTAddWaitingFragment nbIOTAddWaitingFragment = findFragment(NBIOTAddWaitingFragment.class);
        if(nbIOTAddWaitingFragment == null){
            nbIOTAddWaitingFragment = new NBIOTAddWaitingFragment();
            Bundle bundle = new Bundle();
            nbIOTAddWaitingFragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, nbIOTAddWaitingFragment);
        }
    }
    
    @Override
    protected void initView() {
    }
    
    @Override
    public boolean isTopPaddingEnable() {
        // Turns off the activity's own top padding. Each fragment here names its title bar through
        // getFullscreenPaddingLayout instead.
        return false;
    }
    
    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
    
    @Override
    public void onClickView(View v) {
    }
}
