/*
 * Adds a YQ gateway by scanning its code, then adds a Zigbee switch through it, starting from a
 * new app process. The gateway flow goes from tip to waiting, takes a scanned id and ends on the
 * shared add-result screen with the gateway listed as GW_YQ. The YQ switch flow then reuses the WL
 * tip, connecting and success screens, and checks that the switch is listed under the new gateway.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddResultFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddConnectingFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddSuccessFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddTip1Fragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeeyq.ZigbeeYQAddActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class YQGatewayAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** Tip, scan (the code's id gets its BC34 prefix), bind, result; then a switch joins through it. */
    @Test
    public void aScannedGatewayIsBoundAndTakesASwitch() {
        // The cloud knows the gateway only under its prefixed id, so the bind succeeds only if the
        // flow adds the prefix.
        AppHost.cloud().deviceAnnounce("BC34YQ000001", "GW_YQ", null, null);
        Activity add = AddFlow.addDevice("13500000051");
        YQGatewayAddActivity flow = (YQGatewayAddActivity) AddFlow.pick(add, "GW_YQ");
        AddFlow.screen(flow, YQGatewayAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        AddFlow.screen(flow, YQGatewayAddWaitingFragment.class);
        // The scan gives YQ000001, and the flow is expected to bind BC34 plus that, BC34YQ000001,
        // which is the id checked below.
        AddFlow.scanned(flow, "YQ000001");
        View result = AddFlow.screen(flow, NBIOTAddResultFragment.class);
        assertEquals(flow.getString(R.string.add_success), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
        assertEquals("GW_YQ", AddFlow.listed("BC34YQ000001").type);

        // Picking the switch from the same add activity starts the YQ Zigbee flow, with the
        // gateway just bound as its only choice.
        ZigbeeYQAddActivity zigbee = (ZigbeeYQAddActivity) AddFlow.pick(add, "SW_YQ1");
        AddFlow.screen(zigbee, ZigbeeWLAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        AddFlow.screen(zigbee, ZigbeeWLAddConnectingFragment.class);
        // The switch announce is retried until the new gateway has the join command, and then
        // names BC34YQ000001 as parent.
        AppHost.await(() -> AppHost.cloud().deviceAnnounce("SWYQ10000001", "SW_YQ1", "BC34YQ000001", null));
        AddFlow.screen(zigbee, ZigbeeWLAddSuccessFragment.class);
        assertEquals("BC34YQ000001", AddFlow.listed("SWYQ10000001").parentThing);
    }
}
