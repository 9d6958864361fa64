/*
 * Runs the lock's add flow against the test cloud: the device is announced, the add page opens the
 * LC_LS flow, its tip screen leads to the waiting screen, and a scanned code is fed in. The first
 * code is refused, and the flow returns to the same tip view found at the start, so that view is
 * clicked again. The second code ends on the result screen with the device listed under its type.
 */
package com.elralio.smarthome.ui.device.lock.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddResultFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LSLockAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The lock's code carries its imei; a code without one is refused and the flow steps back. */
    @Test
    public void aScannedLockIsBound() {
        AppHost.cloud().deviceAnnounce("861000000000001", "LC_LS", null, "123456");
        Activity add = AddFlow.addDevice("13500000071");
        LSLockAddActivity flow = (LSLockAddActivity) AddFlow.pick(add, "LC_LS");
        View tip = AddFlow.screen(flow, LSLockAddTip1Fragment.class);
        tip.findViewById(R.id.btn_next).performClick();
        AddFlow.screen(flow, LSLockAddWaitingFragment.class);
        // The same number is here, but under sn; only an imei parameter is taken, so this code is
        // refused.
        AddFlow.scanned(flow, "https://lock.example/d?sn=861000000000001");
        assertEquals("二维码无法识别", ShadowToast.getTextOfLatestToast());
        AppHost.await(tip::isShown);

        tip.findViewById(R.id.btn_next).performClick();
        AddFlow.screen(flow, LSLockAddWaitingFragment.class);
        AddFlow.scanned(flow, "https://lock.example/d?imei=861000000000001");
        View result = AddFlow.screen(flow, NBIOTAddResultFragment.class);
        assertEquals(flow.getString(R.string.add_success), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
        // The bound device carries the type that was picked on the add page.
        assertEquals("LC_LS", AddFlow.listed("861000000000001").type);
    }
}
