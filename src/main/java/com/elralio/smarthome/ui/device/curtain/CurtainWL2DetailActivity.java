package com.elralio.smarthome.ui.device.curtain;

import com.elralio.smarthome.R;

/**
 * @类名: CurtainWL2DetailActivity
 * <p>
 * Detail page of the IC_WL2 curtain motor. It works as the other curtain page does (open, close,
 * pause and a position bar, sent with CurtainCmdHelper and drawn from the reported CurtainData),
 * on its own layout, which carries the same view ids as activity_device_detail_curtain.
 */
public class CurtainWL2DetailActivity extends CurtainDetailActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_curtain_wl2_detail;
    }
}
