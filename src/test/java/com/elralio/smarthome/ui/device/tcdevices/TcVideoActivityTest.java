/*
 * Tests the intercom call flow by playing the door unit over UDP on the loopback address,
 * exchanging tab-separated text messages with the app's call service. The first test covers the
 * call login, an outgoing call that the door answers, an unlock, a talk longer than the
 * unanswered-call limit, a hang-up, and then two incoming calls. The second test checks that a pad
 * with no intercom account gets a toast instead of a call screen. Each receive blocks until the
 * app sends that message kind, so the order of receive and send calls follows the exchange.
 */
package com.elralio.smarthome.ui.device.tcdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.brirolor.call.CloudCall;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.brirolor.call.entity.EquipmentDoor;
import com.elralio.smarthome.support.api.bean.TcAccountBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.device.DevicePage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(AppTestRunner.class)
public class TcVideoActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The door unit's side of the call SDK stand-in: the next message the app sends it. */
    static String[] receive(DatagramSocket door, String kind) throws Exception {
        byte[] buf = new byte[8192];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            door.receive(p);
            String[] f = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\t", -1);
            if (f[0].equals(kind)) {
                return f;
            }
        }
    }

    /**
     * Joins the fields with tabs, encodes them as UTF-8 and sends them to the loopback port named
     * by a system property, 19360 when the property is unset.
     */
    static void send(DatagramSocket door, String... fields) throws Exception {
        byte[] data = String.join("\t", fields).getBytes(StandardCharsets.UTF_8);
        door.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Integer.getInteger("ucs.standin.port", 19360)));
    }

    @Test
    public void callLoginCallOutUnlockHangUpAndIncomingCall() throws Exception {
        // The socket is created unbound so that address reuse can be switched on before bind. The
        // port comes from a system property and defaults to 19361.
        try (DatagramSocket door = new DatagramSocket(null)) {
            door.setReuseAddress(true);
            door.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("ucs.standin.peer", 19361)));
            door.setSoTimeout(10000);
            // The resident with its door is registered before the pad page opens, so the intercom
            // account the app fetches has a door in it.
            AppHost.cloud().tcResident("13400000051", "Gate 1");
            Activity page = DevicePage.open("13400000051", "PAD13400000051", "GW_PAD", "pad-secret");
            DevicePage.startServices(TcVideoService.class, com.brirolor.call.CloudCallService.class);

            // The call login follows the app login, with the intercom account's talk password.
            TcAccountBean account = AppHost.await(() -> JSON.parseObject(Preference.getPreferences().getTcAccountInfo(), TcAccountBean.class));
            assertEquals(account.getTalkPassword(), receive(door, "LOGIN")[1]);
            AppHost.await(CloudCall::isConnected);
            // The account's first door is the one this socket plays.
            EquipmentDoor gate = account.getRkeEquipmentList().get(0);

            // Calling the door from the pad's page (the microphone allowed); it answers; the door
            // opens; hang up.
            shadowOf(MainApplication.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            AppHost.await(() -> page.findViewById(R.id.layout_video_gw_pad).isShown());
            page.findViewById(R.id.layout_video_gw_pad).performClick();
            Activity call = AppHost.follow(page);
            assertTrue(call instanceof TcVideoActivity);
            // The DIAL message carries the call id in field 1, which ANSWER and HANGUP echo, and
            // the dialled door's talk name in field 3.
            String[] dial = receive(door, "DIAL");
            assertEquals(gate.getTalkName(), dial[3]);
            send(door, "ANSWER", dial[1]);
            // the screen shows the answer (the unlock button is there from the start)
            AppHost.await(() -> call.findViewById(R.id.layout_connect_info).getVisibility() == View.GONE);
            call.findViewById(R.id.iv_call_unlock).performClick();
            AppHost.await(() -> "开锁成功".equals(ShadowToast.getTextOfLatestToast()));
            // the talk goes on past the 90 s that an unanswered call is given
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
            assertFalse(call.isFinishing());
            call.findViewById(R.id.iv_call_hangup).performClick();
            assertEquals(dial[1], receive(door, "HANGUP")[1]);
            AppHost.await(call::isFinishing);

            // The door calls in: the call screen opens; picking up answers it.
            send(door, "CALL", "in1", "1", gate.getTalkName(), "Gate 1", "");
            // The ringing screen is started without a page to follow, so its intent is taken from
            // the application's started-activity queue and opened by hand.
            Intent ring = AppHost.await(() -> shadowOf(MainApplication.getApplication()).getNextStartedActivity());
            Activity incoming = AppHost.open(ring);
            assertTrue(incoming instanceof TcVideoActivity);
            AppHost.await(() -> incoming.findViewById(R.id.btn_pickup_prepare).isShown());
            incoming.findViewById(R.id.btn_pickup_prepare).performClick();
            // Picking up must answer with the incoming call's own id.
            assertEquals("in1", receive(door, "ANSWER")[1]);
            incoming.findViewById(R.id.iv_call_hangup).performClick();
            receive(door, "HANGUP");

            // An audio-only call rings on the same call screen.
            send(door, "CALL", "in2", "0", gate.getTalkName(), "Gate 1", "");
            // Only the target class of the audio call's intent is checked; that activity is never
            // opened.
            Intent audio = AppHost.await(() -> shadowOf(MainApplication.getApplication()).getNextStartedActivity());
            assertEquals(TcVideoActivity.class.getName(), audio.getComponent().getClassName());
        }
    }

    @Test
    public void withoutAnIntercomTheVideoCallAsksForTheProperty() {
        Activity page = DevicePage.open("13400000052", "PAD13400000052", "GW_PAD", "pad-secret");
        // Returns the row only once it is shown; null keeps the await polling.
        View row = AppHost.await(() -> page.findViewById(R.id.layout_video_gw_pad).isShown() ? page.findViewById(R.id.layout_video_gw_pad) : null);
        row.performClick();
        assertEquals("请联系物业开通对讲功能", ShadowToast.getTextOfLatestToast());
    }
}
