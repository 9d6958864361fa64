/*
 * Checks the gateway detail page for a WL02 gateway with two Zigbee children, starting from a new
 * app process. The test signs up, binds the gateway and launches the main screen, then opens the
 * gateway's join window over MQTT. Two switches are announced under the gateway, but only one is
 * bound. The test expects a header row with the count and gateway id, an arrow on the bound child
 * and a bind button on the other. It then opens, binds and deletes children, and finally reports
 * the gateway offline.
 */
package com.elralio.smarthome.ui.device.gateway;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.call;
import static com.elralio.smarthome.AppHost.cloud;
import static com.elralio.smarthome.ui.device.DeviceKit.openFromTab;
import static com.elralio.smarthome.ui.device.DeviceKit.row;
import static com.elralio.smarthome.ui.device.DeviceKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.ui.device.DeviceKit;
import com.elralio.smarthome.ui.device.smartswitch.SmartSwitchDetailActivity;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class GatewayDetailActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The gateway page lists its child devices, opens one, binds one, deletes one, and shows it offline. */
    @Test
    public void gatewayPageAndItsChildDevices() {
        AppHost.signUp("13300000051", "abc12345");
        cloud().deviceAnnounce("gw-0051", "GW_WL02", null, "gwpass51");
        // The gateway is bound with its password, the same one it was announced with, before the
        // main screen starts, so the device list has it from launch.
        call(l -> DeviceApiUnit.getInstance().bindDevice("gw-0051", "GW_WL02", "gwpass51", l));
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch());
        // two switches join through the gateway's join window, as the Zigbee add flow opens it; one is bound
        await(() -> MainApplication.getApplication().getMqttManager().isConnected());
        PublishHelper.publishRequest(MQTTCmdHelper.createAccessNetwork("gw-0051"));
        // Each announce is retried until the join window lets it through; both use gw-0051 as
        // parent.
        await(() -> cloud().deviceAnnounce("sw-0051", "SW_WL1", "gw-0051", null));
        await(() -> cloud().deviceAnnounce("dm-0051", "DM_WL", "gw-0051", null));
        call(l -> DeviceApiUnit.getInstance().bindDevice("sw-0051", "SW_WL1", l));
        // The device cache is refreshed after the bind, so that the page, once opened, knows which
        // child is bound.
        call(l -> DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));

        Activity page = openFromTab(main, "gw-0051");
        assertTrue(page instanceof GatewayDetailActivity);
        RecyclerView list = page.findViewById(R.id.rv_list);
        String swName = DeviceKit.device("sw-0051").getAlias();
        String dmName = page.getString(R.string.device_default_name_DM_WL);
        // The row lookup finds the text view with the name; its parent is the row that holds the
        // arrow and the bind and delete buttons.
        View sw = (View) row(list, swName).getParent();
        View dm = (View) row(list, dmName).getParent();
        // Child 0 is the header: it counts every child of the gateway, bound or not, so it reads 2
        // here.
        assertEquals("2个", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_count)).getText().toString());
        assertEquals("网关ID:gw-0051", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_gateway_id)).getText().toString());
        assertEquals(View.VISIBLE, sw.findViewById(R.id.iv_arrow).getVisibility());
        assertEquals(View.GONE, sw.findViewById(R.id.tv_bind).getVisibility());
        assertEquals(View.VISIBLE, dm.findViewById(R.id.tv_bind).getVisibility());

        // a bound child opens its own page
        sw.findViewById(R.id.item_content).performClick();
        assertTrue(AppHost.follow(page) instanceof SmartSwitchDetailActivity);

        // the other is bound from here
        dm.findViewById(R.id.tv_bind).performClick();
        // Binding from this page has to show its toast, add dm-0051 to the local device list and
        // hide its bind button. Each step is awaited because each one finishes after the network
        // round trip.
        await(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> DeviceKit.device("dm-0051") != null);
        await(() -> ((View) row(list, dmName).getParent()).findViewById(R.id.tv_bind).getVisibility() == View.GONE);

        // and deleted from the gateway
        ((View) row(list, dmName).getParent()).findViewById(R.id.btn_delete).performClick();
        await(() -> cloud().deviceState("dm-0051") == null);
        await(() -> ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_count)).getText().toString().equals("1个"));

        // the gateway goes off line
        cloud().deviceReport("gw-0051", "ThingStatus", Collections.singletonMap("Status", 0));
        await(() -> page.findViewById(R.id.layout_offline).getVisibility() == View.VISIBLE);
        assertEquals("网关ID:gw-0051", text(page, R.id.tv_gateway_id_offline));
    }
}
