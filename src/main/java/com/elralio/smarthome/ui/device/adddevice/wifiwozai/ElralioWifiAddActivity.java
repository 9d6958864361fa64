/*
 * Hosts the Wi-Fi add flow in a full-screen fragment container and loads the first tip fragment as
 * its root. The root is loaded only when the fragment manager has no instance of it yet. The
 * launching intent's extras are handed to that fragment as arguments. Its click handler and
 * initView do nothing.
 */
package com.elralio.smarthome.ui.device.adddevice.wifiwozai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class ElralioWifiAddActivity extends BaseSupportActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // After the activity is recreated, the fragment manager may still hold the tip fragment,
        // so a second copy is loaded only when this lookup returns null.
        ElralioWifiAddTip1Fragment fragment = findFragment(ElralioWifiAddTip1Fragment.class);
        if (fragment == null)
        {
            fragment = new ElralioWifiAddTip1Fragment();
            Intent intent = getIntent();
            if (intent != null)
            {
                // Copies every launching extra, such as type and isWifiConfig, into the new
                // fragment's arguments.
                fragment.setArguments(intent.getExtras());
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public void onClickView(View view)
    {

    }

    @Override
    protected int getContentResId()
    {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView()
    {

    }

    @Override
    public void onBackPressedSupport()
    {
        super.onBackPressedSupport();
    }

    @Override
    public boolean isTopPaddingEnable()
    {
        return false;
    }
}
