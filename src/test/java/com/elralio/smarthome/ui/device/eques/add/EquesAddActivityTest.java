/*
 * Runs the doorbell add flow with a UDP socket on loopback whose background thread acts as the
 * doorbell. setUp points both SDK port properties at free ports and starts the thread. The thread
 * answers a qrcode message with an add request and answers an allowing ack with a bind result. The
 * test enters Wi-Fi details, starts the service that the QR screen asked for, checks that the QR
 * message carries the SSID and password, confirms the add dialog, and expects the success result
 * and a CM_YK device in the list. tearDown logs the SDK out and closes the socket, which ends the
 * thread.
 */
package com.elralio.smarthome.ui.device.eques.add;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.WozaWifiAddResultFragment;
import com.elralio.smarthome.ui.device.eques.EquesService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class EquesAddActivityTest {

    private DatagramSocket doorbell;
    /**
     * Written by the reader thread and polled by the test thread, so it is volatile to make the
     * assignment visible across threads.
     */
    private volatile JSONObject qrcode;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        // The doorbell, on the SDK stand-in's peer channel: reads the QR code, asks to be added
        // (its "extra" says it has an owner), and once allowed reports itself added.
        doorbell = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The doorbell socket's ephemeral port becomes the peer port. A second port comes from a
        // ServerSocket that is closed at the end of the try, so the number is released before the
        // app binds it.
        System.setProperty("eques.standin.peer", String.valueOf(doorbell.getLocalPort()));
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("eques.standin.port", String.valueOf(free.getLocalPort()));
        }
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    doorbell.receive(p);
                    // Decodes only the received length of the shared 4096-byte buffer, so
                    // leftovers from a longer earlier datagram are ignored.
                    JSONObject m = JSONObject.parseObject(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
                    if ("qrcode".equals(m.getString("method"))) {
                        qrcode = m;
                        // The reply goes to the packet's sender address. Its extra value marks the
                        // doorbell as already owned, which is why the test later has to pick
                        // continue.
                        send(p, "{\"method\":\"on_addbdy_req\",\"reqId\":\"req1\",\"extra\":\"bound\"}");
                    } else if ("ack_addbdy".equals(m.getString("method")) && m.getIntValue("allow") == 1) {
                        send(p, "{\"method\":\"on_addbdy_result\",\"code\":\"4000\",\"added_bdy\":{\"bid\":\"EQ0000000001\",\"name\":\"door\",\"nick\":\"door\",\"role\":1}}");
                    }
                }
            } catch (Exception closed) {
                // test over
            }
        });
        // Daemon, so the thread cannot keep the JVM alive if the socket is never closed.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Replies leave from the doorbell socket itself, so the app sees them as coming from the peer
     * port it sent to.
     */
    private void send(DatagramPacket to, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        doorbell.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
    }

    @After
    public void tearDown() {
        // The SDK is logged out before the socket is closed; otherwise the next test's process
        // could find the doorbell client still there.
        EquesService.equesLogout();
        doorbell.close();
    }

    /** Wi-Fi, the QR code the lens reads (with the Wi-Fi), the doorbell's add request (continue), bind. */
    @Test
    public void theDoorbellReadsTheQrCodeAndIsBound() {
        AppHost.cloud().deviceAnnounce("EQ0000000001", "CM_YK", null, null);
        Activity add = AddFlow.addDevice("13500000091");
        // The Wi-Fi seen by the flow is set before the doorbell type is picked, and the SSID Home
        // is what the QR message is expected to carry.
        AddFlow.wifi("Home", "a0:b1:c2:d3:e4:f6", 2412);
        EquesAddActivity flow = (EquesAddActivity) AddFlow.pick(add, "CM_YK");
        AddFlow.screen(flow, EquesAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        View wifi = AddFlow.screen(flow, EquesAddWifiFragment.class);
        ((EditText) wifi.findViewById(R.id.et_password)).setText("secret88");
        wifi.findViewById(R.id.btn_next).performClick();
        AddFlow.screen(flow, EquesAddQRFragment.class);
        // Android starts the doorbell service the screen asked for
        Intent service = shadowOf(MainApplication.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(EquesService.class, service).create().startCommand(0, 1);
        }
        // Waits until the reader thread has stored a qrcode message.
        AppHost.await(() -> qrcode);
        assertEquals("Home", qrcode.getString("ssid"));
        assertEquals("secret88", qrcode.getString("password"));

        // The continue button belongs to the dialog raised by the owned-doorbell add request. The
        // wait makes sure that dialog is up before the click.
        AppHost.await(() -> AddFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), flow.getString(R.string.continue_add)));
        AddFlow.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), flow.getString(R.string.continue_add));
        View result = AddFlow.screen(flow, WozaWifiAddResultFragment.class);
        assertEquals(flow.getString(R.string.add_success), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
        assertEquals("CM_YK", AddFlow.listed("EQ0000000001").type);
    }
}
