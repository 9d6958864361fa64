/*
 * Checks that the Orvibo gateway flow finds a gateway by a LAN search, binds it, and then adds a
 * Zigbee switch through it. setUp opens a loopback UDP socket that plays the gateway, puts its
 * port and a 300 ms search window in system properties, and runs a daemon thread that answers
 * every packet it receives with three JSON replies. tearDown closes the socket, which ends that
 * thread.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewayorvibo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.adddevice.gatewaywl.GatewayWLAddSuccessFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeeorvibo.ZigbeeOrviboAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddConnectingFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddSuccessFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddTip1Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class GatewayOrviboAddActivityTest {

    private DatagramSocket gateway;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        // The gateway on the LAN: answers a search with its uid (twice, plus an answer without one).
        gateway = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("orvibo.standin.port", String.valueOf(gateway.getLocalPort()));
        // The looper's clock runs ahead of the wall clock here: a short search window ends before the screen's 3 s.
        System.setProperty("orvibo.standin.window", "300");
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    gateway.receive(p);
                    // Each search gets one reply without a uid and the same uid twice, so the test
                    // below can check that the list keeps neither the uid-less reply nor the
                    // repeat.
                    for (String a : new String[]{"{\"model\":\"x\"}", "{\"uid\":\"OR0000000001\",\"model\":\"MiniHub\"}",
                            "{\"uid\":\"OR0000000001\",\"model\":\"MiniHub\"}"}) {
                        byte[] b = a.getBytes(StandardCharsets.UTF_8);
                        gateway.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {
                // test over
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    /** LAN search, owner check, bind; then a switch joins through it. */
    @Test
    public void aGatewayFoundOnTheLanIsBoundAndTakesASwitch() {
        // Registers the uid the gateway replies with, under type GW_OR, so the cloud has a device
        // to bind after the search.
        AppHost.cloud().deviceAnnounce("OR0000000001", "GW_OR", null, null);
        Activity add = AddFlow.addDevice("13500000021");
        GatewayOrviboAddActivity flow = (GatewayOrviboAddActivity) AddFlow.pick(add, "GW_OR");
        AddFlow.screen(flow, GatewayOrviboAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        View search = AddFlow.screen(flow, GatewayOrviboAddSearchFragment.class);
        AppHost.await(() -> AddFlow.find(search, "ID:OR0000000001"));
        // One row for three replies per search.
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.rv_list)).getAdapter().getItemCount());
        AddFlow.clickText(search, flow.getString(R.string.add));
        AddFlow.screen(flow, GatewayWLAddSuccessFragment.class);
        assertEquals("GW_OR", AddFlow.listed("OR0000000001").type);

        // The same add activity is reused for the second device; the switch reaches the success
        // screen after the cloud has it announced with the gateway's uid as parent, which the
        // final assertion checks.
        ZigbeeOrviboAddActivity zigbee = (ZigbeeOrviboAddActivity) AddFlow.pick(add, "SW_OR1");
        AddFlow.screen(zigbee, ZigbeeWLAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        AddFlow.screen(zigbee, ZigbeeWLAddConnectingFragment.class);
        AppHost.await(() -> AppHost.cloud().deviceAnnounce("SWOR10000001", "SW_OR1", "OR0000000001", null));
        AddFlow.screen(zigbee, ZigbeeWLAddSuccessFragment.class);
        assertEquals("OR0000000001", AddFlow.listed("SWOR10000001").parentThing);
    }
}
