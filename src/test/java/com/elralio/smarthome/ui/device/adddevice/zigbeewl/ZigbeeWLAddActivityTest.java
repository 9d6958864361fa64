/*
 * Runs the Zigbee switch add flow through one bound WL04 gateway, starting from a new app process
 * for each test. The cloud announces and binds the gateway first, so the flow has only that
 * gateway to use. A switch of the requested type, announced with that gateway as parent, reaches
 * the success screen and is listed under it. A second run from the same add activity sees only a
 * switch of another type, so it ends on the failed screen once the main looper is moved past the
 * wait.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.ui.device.AddFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class ZigbeeWLAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The join command opens the gateway, the switch's ThingRegist ends in success and binding; else 60 s to failure. */
    @Test
    public void aSwitchJoinsThroughTheOnlyGatewayOrTheWaitFails() {
        AppHost.cloud().deviceAnnounce("WL04B0000001", "GW_WL04", null, "pw");
        Activity add = AddFlow.addDevice("13500000011");
        // The gateway has to be bound to this account before a switch is picked, because the
        // switch is expected to join through it.
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("WL04B0000001", "GW_WL04", l));

        ZigbeeWLAddActivity flow = (ZigbeeWLAddActivity) AddFlow.pick(add, "SW_WL1");
        AddFlow.screen(flow, ZigbeeWLAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        AddFlow.screen(flow, ZigbeeWLAddConnectingFragment.class);
        AppHost.await(() -> AppHost.cloud().deviceAnnounce("SWWL10000001", "SW_WL1", "WL04B0000001", null));  // once the join command is there
        AddFlow.screen(flow, ZigbeeWLAddSuccessFragment.class);
        assertEquals("WL04B0000001", AddFlow.listed("SWWL10000001").parentThing);

        // The same add activity is reused to start a fresh flow for another switch type, with the
        // gateway still bound from the first run.
        ZigbeeWLAddActivity again = (ZigbeeWLAddActivity) AddFlow.pick(add, "SW_WL2");
        AddFlow.screen(again, ZigbeeWLAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        AddFlow.screen(again, ZigbeeWLAddConnectingFragment.class);
        AppHost.cloud().deviceAnnounce("SWWL30000001", "SW_WL3", "WL04B0000001", null);   // not the type asked for
        // The 500 ms run lets the wrong-type announce be handled first. The 61 seconds of
        // main-looper time then pass the 60-second wait named in the test's doc, so the flow gives
        // up and shows the failed screen.
        AppHost.run(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AddFlow.screen(again, ZigbeeWLAddFailedFragment.class);
    }
}
