/*
 * Shows the outcome of adding or configuring a device. isSuccess comes from the fragment arguments
 * and isWifiConfig from the host activity's intent. Together they choose the icon, the result
 * text, which help views are visible and the button label. The button and the back arrow both end
 * the activity. On success, the button also opens MainActivity first.
 */
package com.elralio.smarthome.ui.device.adddevice.wifiwozai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.main.MainActivity;

public class WozaWifiAddResultFragment extends BaseSupportFragment
{
    // 视图控件
    private TitleView titleView;
    private ImageView iv_result;
    private TextView tv_result;
    private TextView tv_find_device_tip;
    private View layout_failed_result;
    private TextView btn_done;

    // 本地变量
    private boolean isWifiConfig;
    /**
     * Set again in initData before any click can happen, and onClickView branches on that value.
     */
    private boolean isSuccess = true;

    @Override
    public void initView()
    {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.result)).left(R.mipmap.icon_back, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes the whole activity instead of popping this fragment, so back leaves the
                // flow entirely.
                _mActivity.finish();
            }
        });
        iv_result = (ImageView) rootView.findViewById(R.id.iv_result);
        tv_result = (TextView) rootView.findViewById(R.id.tv_result);
        tv_find_device_tip = (TextView) rootView.findViewById(R.id.tv_find_device_tip);
        layout_failed_result = rootView.findViewById(R.id.layout_failed_result);
        btn_done = (TextView) rootView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);
    }


    @Override
    protected View getFullscreenPaddingLayout()
    {
        return titleView;
    }


    @Override
    public void initData(Bundle savedInstanceState)
    {
        Intent intent = _mActivity.getIntent();
        isWifiConfig = intent.getBooleanExtra("isWifiConfig", false);
        Bundle bundle = getArguments();
        // The arguments must be set, or this call fails. A missing key reads as false and shows
        // the failure screen.
        isSuccess = bundle.getBoolean("isSuccess");
        // For example, isSuccess false and isWifiConfig true gives the failed icon, the
        // config_failed text, a visible failure layout and the retry label.
        if (isSuccess)
        {
            iv_result.setImageResource(R.mipmap.icon_add_success);
            if (isWifiConfig)
            {
                tv_result.setText(R.string.config_success);
            }
            else
            {
                tv_result.setText(R.string.add_success);
            }
            // Success shows the find-device tip and hides the failure help. The failure branch
            // does the opposite.
            tv_find_device_tip.setVisibility(View.VISIBLE);
            layout_failed_result.setVisibility(View.GONE);
            btn_done.setText(R.string.done);
        }
        else
        {
            iv_result.setImageResource(R.mipmap.icon_add_failed);
            if (isWifiConfig)
            {
                tv_result.setText(R.string.config_failed);
            }
            else
            {
                tv_result.setText(R.string.add_failed);
            }
            tv_find_device_tip.setVisibility(View.GONE);
            layout_failed_result.setVisibility(View.VISIBLE);
            // Under the retry label, a tap goes to onClickView's failure branch, which only
            // finishes the activity.
            btn_done.setText(R.string.retry);
        }
    }


    @Override
    public void onClickView(View view)
    {
        if (view == btn_done)
        {
            if (isSuccess)
            {
                // Passes the extra tab=device to MainActivity. The finish call that follows drops
                // this result screen from the back stack.
                Intent intent = new Intent(_mActivity, MainActivity.class);
                intent.putExtra("tab", "device");
                startActivity(intent);
                _mActivity.finish();
            }
            else
            {
                _mActivity.finish();
            }
        }
    }

    @Override
    public int getLayoutResID()
    {
        return R.layout.fragment_wozailock_add_result;
    }
}
