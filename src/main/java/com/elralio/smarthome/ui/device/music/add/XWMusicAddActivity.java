/*
 * Hosts the flow for adding this music device: a full-screen container that puts the first
 * instruction fragment at its root, after which the fragments navigate among themselves.
 */
package com.elralio.smarthome.ui.device.music.add;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class XWMusicAddActivity extends BaseSupportActivity {
    private final static String GET_DATA = "get_data";

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the root fragment, so a new one is created
        // and loaded only when none is found; otherwise a duplicate would be stacked.
        XWMusicAddTip1Fragment fragment = findFragment(XWMusicAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new XWMusicAddTip1Fragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }


    @Override
    protected void initView() {

    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void onClickView(View v) {

    }
}
