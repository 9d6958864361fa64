/*
 * Runs the Zigbee switch add flow when the account has two bound gateways, starting from a new app
 * process. The flow opens on a gateway picker instead of the tip screen. The test selects the
 * second row and works out which gateway that row is from its shown alias. It then announces the
 * switch under that gateway and expects success, with that gateway recorded as the switch's
 * parent.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewozai;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddConnectingFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddSetGatewayFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddSuccessFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddTip1Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ZigbeeElralioAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** With two gateways the user picks one; the switch joins through that one. */
    @Test
    public void aSwitchJoinsThroughThePickedGateway() {
        AppHost.cloud().deviceAnnounce("ZIG000000001", "GW_ZIG", null, null);
        AppHost.cloud().deviceAnnounce("PAD000000001", "GW_PAD", null, null);
        Activity add = AddFlow.addDevice("13500000101");
        // Both gateways are bound so that the picker has two choices; with only one, the flow
        // would skip the picker, as the WL test shows.
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("ZIG000000001", "GW_ZIG", l));
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("PAD000000001", "GW_PAD", l));

        ZigbeeElralioAddActivity flow = (ZigbeeElralioAddActivity) AddFlow.pick(add, "SW_WZ4");
        View picker = AddFlow.screen(flow, ZigbeeWLAddSetGatewayFragment.class);
        RecyclerView list = picker.findViewById(R.id.rv_list);
        // The rows are read only after both gateways are listed; reading them earlier could find
        // no child at index 1.
        AppHost.await(() -> list.getChildCount() == 2);
        String second = ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString();
        // The test does not fix the row order, so the second row's name decides the id. If it
        // equals the alias of ZIG000000001, that gateway was picked; otherwise it was
        // PAD000000001.
        String gateway = second.equals(AddFlow.listed("ZIG000000001").getAlias()) ? "ZIG000000001" : "PAD000000001";
        list.getChildAt(1).findViewById(R.id.item_content).performClick();
        AddFlow.screen(flow, ZigbeeWLAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        AddFlow.screen(flow, ZigbeeWLAddConnectingFragment.class);
        // The announce is retried until the join command is there, and it uses the picked gateway
        // as parent so that the parentThing check below proves the right gateway was used.
        AppHost.await(() -> AppHost.cloud().deviceAnnounce("SWWZ40000001", "SW_WZ4", gateway, null));
        AddFlow.screen(flow, ZigbeeWLAddSuccessFragment.class);
        assertEquals(gateway, AddFlow.listed("SWWZ40000001").parentThing);
    }
}
