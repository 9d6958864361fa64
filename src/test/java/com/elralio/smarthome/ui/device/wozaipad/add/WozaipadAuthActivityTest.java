/*
 * Checks that a pad's login QR code from the cloud authorises only once. The same code is scanned
 * twice through the add page's category and pad entries. The first pass must finish the auth page
 * with a success toast; the second must show the failure fragment.
 */
package com.elralio.smarthome.ui.device.wozaipad.add;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.ui.device.AddFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WozaipadAuthActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The pad's login QR code, scanned in the add page: authorised once; a used code fails. */
    @Test
    public void qrCodeAuthorisesThePadOnce() {
        String code = AppHost.cloud().padQrCode("PAD13400000032");
        Activity add = AddFlow.addDevice("13400000032");
        DeviceInfoMap.DeviceInfoDataBean pad = DeviceInfoMap.deviceDataMap.get("GW_PAD");
        // Both passes navigate the same way; only the expected outcome depends on i.
        for (int i = 0; i < 2; i++) {
            // The category and pad labels are read from DeviceInfoMap's GW_PAD entry, so these
            // clicks follow that map rather than fixed text.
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
