package com.elralio.smarthome.ui.device.wozaipad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.DevicePage;
import com.elralio.smarthome.ui.device.gateway.GatewayDetailActivity;
import com.elralio.smarthome.ui.device.wozaipad.add.WozaipadAuthActivity;
import com.elralio.smarthome.ui.device.wozaipad.add.WozaipadAuthFailFragment;
import com.elralio.smarthome.ui.device.wozaipad.add.WozaipadAuthFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WozaipadTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The pad's page, as DeviceRoute opens it: the gateway page with the pad's video-call row. */
    @Test
    public void padOpensTheGatewayPageWithItsVideoCallRow() {
        Activity page = DevicePage.open("13400000031", "PAD13400000031", "GW_PAD", "pad-secret");
        assertTrue(page instanceof GatewayDetailActivity);
        View call = AppHost.await(() -> page.findViewById(R.id.layout_video_gw_pad));
        AppHost.await(() -> call.getVisibility() == View.VISIBLE);
    }

    /** The pad's login QR code, scanned in the add page: authorised once; a used code fails. */
    @Test
    public void qrCodeAuthorisesThePadOnce() {
        String code = AppHost.cloud().padQrCode("PAD13400000032");
        Activity add = AddFlow.addDevice("13400000032");
        DeviceInfoMap.DeviceInfoDataBean pad = DeviceInfoMap.deviceDataMap.get("GW_PAD");
        for (int i = 0; i < 2; i++) {
            AddFlow.clickText(add, add.getString(DeviceInfoMap.getCategoryName(pad.category)));
            AddFlow.clickText(add, add.getString(pad.nameRes));
            AddFlow.scanned(add, code);
            WozaipadAuthActivity auth = (WozaipadAuthActivity) AppHost.follow(add);
            WozaipadAuthFragment confirm = AppHost.await(() -> auth.findFragment(WozaipadAuthFragment.class));
            confirm.getView().findViewById(R.id.btn_next).performClick();
            if (i == 0) {
                AppHost.await(auth::isFinishing);
                assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
            } else {
                AppHost.await(() -> auth.findFragment(WozaipadAuthFailFragment.class));
            }
        }
    }
}
