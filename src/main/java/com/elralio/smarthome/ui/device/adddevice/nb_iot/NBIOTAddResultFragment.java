/*
 * Shows the outcome of adding an NB-IoT device, switching the icon, message, tip and button text
 * between success and failure. The outcome comes from the isSuccess argument set by the waiting
 * screen. The activity intent's isWifiConfig extra picks configuration wording over adding
 * wording. The bottom button either opens the main screen on its device tab or just closes the
 * flow, and the title back arrow always closes the hosting activity.
 */
package com.elralio.smarthome.ui.device.adddevice.nb_iot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.main.MainActivity;

public class NBIOTAddResultFragment extends BaseSupportFragment {
    private TitleView titleView;
    private ImageView iv_result;
    private TextView tv_result;
    private TextView tv_find_device_tip;
    private View layout_failed_result;
    private TextView btn_done;
    
    /**
     * Both flags are read in initData, and isSuccess also decides what the bottom button does. Its
     * default of true is always overwritten by the argument, which reads as false when the key is
     * absent.
     */
    private boolean isWifiConfig;
    private boolean isSuccess = true;
    
    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_result;
    }
    
    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.result)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mActivity.finish();
            }
        });
        iv_result = rootView.findViewById(R.id.iv_result);
        tv_result = rootView.findViewById(R.id.tv_result);
        tv_find_device_tip = rootView.findViewById(R.id.tv_find_device_tip);
        layout_failed_result = rootView.findViewById(R.id.layout_failed_result);
        btn_done = rootView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);
    }
    
    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }
    
    @Override
    public void initData(Bundle savedInstanceState) {
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        Bundle bundle = getArguments();
        isSuccess = bundle.getBoolean("isSuccess");
        
        if(isSuccess){
            iv_result.setImageResource(R.mipmap.icon_add_success);
            if(isWifiConfig)
                tv_result.setText(R.string.config_success);
            else
                tv_result.setText(R.string.add_success);
            tv_find_device_tip.setVisibility(View.VISIBLE);
            layout_failed_result.setVisibility(View.GONE);
            btn_done.setText(R.string.done);
        }else{
            iv_result.setImageResource(R.mipmap.icon_add_failed);
            if(isWifiConfig)
                tv_result.setText(R.string.config_failed);
            else
                tv_result.setText(R.string.add_failed);
            tv_find_device_tip.setVisibility(View.GONE);
            // INVISIBLE rather than GONE hides the failure block but keeps its space in the
            // layout.
            layout_failed_result.setVisibility(View.INVISIBLE);
            btn_done.setText(R.string.retry);
        }
    }
    
    @Override
    public void onClickView(View v) {
        // On success, a new main activity is opened with the tab extra set to device, and then
        // this activity finishes. On failure, only this activity finishes, which returns to the
        // screen that launched the flow.
        if(v == btn_done){
            if(isSuccess){
                Intent intent = new Intent(_mActivity, MainActivity.class);
                intent.putExtra("tab", "device");
                startActivity(intent);
                _mActivity.finish();
            }else{
                _mActivity.finish();
            }
        }
    }
}
