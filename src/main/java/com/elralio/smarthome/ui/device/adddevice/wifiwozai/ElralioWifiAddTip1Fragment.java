/*
 * First step of the flow. It shows the step-1 instructions and device image for the type extra on
 * the host activity's intent. When Next is tapped, it pushes the Wi-Fi fragment. initData writes
 * into the views that initView binds, so initView must run first.
 */
package com.elralio.smarthome.ui.device.adddevice.wifiwozai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class ElralioWifiAddTip1Fragment extends BaseSupportFragment
{
    // 视图控件
    private TitleView titleView;
    private TextView tv_step;
    private ImageView iv_tip;
    private TextView btn_next;

    @Override
    public int getLayoutResID()
    {
        return R.layout.fragment_wlzigbee_add_tip1;
    }

    @Override
    public void initView()
    {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        // The back arrow goes through the activity's back handling rather than finishing the
        // activity outright.
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        tv_step = (TextView) rootView.findViewById(R.id.tv_step);
        iv_tip = (ImageView) rootView.findViewById(R.id.iv_tip);
        btn_next = (TextView) rootView.findViewById(R.id.btn_next);
        // The fragment itself is the listener, so taps arrive in onClickView.
        btn_next.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout()
    {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState)
    {
        Bundle bundle = getArguments();
        Intent intent = _mActivity.getIntent();
        // When the flag is missing it reads as false, and the title stays the add-device string
        // set in initView.
        boolean isWifiConfig = intent.getBooleanExtra("isWifiConfig", false);
        if (isWifiConfig)
        {
            titleView.title(getString(R.string.wifi_setting));
        }
        // Reads type from the activity intent, not from the arguments. If the extra is absent,
        // type is null, and the lookups return empty text and the launcher icon.
        String type = _mActivity.getIntent().getStringExtra("type");
        tv_step.setText(ElralioWifiAddDataManager.getStep1Text(type));
        iv_tip.setImageResource(ElralioWifiAddDataManager.getStep1Image(type));
    }

    @Override
    public void onClickView(View view)
    {
        if (view == btn_next)
        {
            // Reuses a Wi-Fi fragment already held by the activity when there is one, instead of
            // always building a new one.
            ElralioWifiAddWifiFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddWifiFragment.class);
            if (fragment == null)
            {
                fragment = new ElralioWifiAddWifiFragment();
            }
            // 2: single-task launch mode
            start(fragment, 2);
        }
    }
}
