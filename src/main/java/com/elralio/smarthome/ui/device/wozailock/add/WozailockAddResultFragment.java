/*
 * Final screen of adding a lock, showing success or failure according to the "isSuccess" argument.
 * The back icon always finishes the activity. On success the bottom button first opens the main
 * activity on its device tab and then finishes. On failure the button is labelled retry but only
 * finishes the activity.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.main.MainActivity;

public class WozailockAddResultFragment extends BaseSupportFragment {
    /**
     * Set from the arguments in initData and read again by the button handler, so the layout and
     * the button action always agree.
     */
    private boolean isSuccess = true;
    private TitleView titleView;
    private ImageView iv_result;
    private TextView tv_result;
    private TextView tv_find_device_tip;
    private View layout_failed_result;
    private TextView btn_done;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.result))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back ends the whole activity instead of popping, so the earlier setup
                        // steps are not shown again.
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
        Bundle bundle = getArguments();
        // A missing key reads as false, which selects the failure layout.
        isSuccess = bundle.getBoolean("isSuccess");
        if (isSuccess) {
            iv_result.setImageResource(R.mipmap.icon_add_success);
            tv_result.setText(R.string.add_success);
            tv_find_device_tip.setVisibility(View.VISIBLE);
            layout_failed_result.setVisibility(View.GONE);
            btn_done.setText(R.string.done);
        } else {
            iv_result.setImageResource(R.mipmap.icon_add_failed);
            tv_result.setText(R.string.add_failed);
            tv_find_device_tip.setVisibility(View.GONE);
            layout_failed_result.setVisibility(View.VISIBLE);
            btn_done.setText(R.string.retry);
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_done) {
            if (isSuccess) {
                // The "tab" extra asks the main activity to open on its device tab. This activity
                // then finishes, so pressing back does not return into the add flow.
                Intent intent = new Intent(_mActivity, MainActivity.class);
                intent.putExtra("tab", "device");
                startActivity(intent);
                _mActivity.finish();
            } else {
                _mActivity.finish();
            }
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_result;
    }
}
