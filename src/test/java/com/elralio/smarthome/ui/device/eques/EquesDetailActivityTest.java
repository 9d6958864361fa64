/*
 * Tests the doorbell detail page against a UDP socket on loopback that plays the doorbell's side
 * of the SDK messages. Each message is a single JSON datagram, and receive skips messages until
 * one has the requested method. The test checks the login message, a call refused while the
 * doorbell is not yet reported, then the battery and online state after bind, status and battery
 * messages. It then runs a call that is answered and hung up, and a ring event that appears in the
 * records list.
 */
package com.elralio.smarthome.ui.device.eques;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.device.DevicePage;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class EquesDetailActivityTest {

    /**
     * This one id is used for the page, the bind message, the status message and the ring report,
     * so all of them refer to the same doorbell.
     */
    private static final String BID = "YK13400000061";

    @Before
    public void setUp() {
        AppHost.newProcess();
        // a new process: the doorbell client of an earlier one is gone
        EquesService.equesLogout();
    }

    /** The doorbell's side of the doorbell SDK stand-in: the next message of that method. */
    static JSONObject receive(DatagramSocket bell, String method) throws Exception {
        // An 8192-byte buffer is reused for every datagram, and only the bytes of the current
        // packet are decoded. Messages with any other method are dropped, so earlier traffic such
        // as keep-alives cannot satisfy a wait.
        byte[] buf = new byte[8192];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // This blocks until a datagram arrives; with the 10-second socket timeout set by the
            // test, a message that never comes ends in an exception instead of a hang.
            bell.receive(p);
            JSONObject m = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            if (method.equals(m.optString("method"))) {
                return m;
            }
        }
    }

    /**
     * Sends to the loopback port named by the eques.standin.port system property, or to 19370 when
     * that property is not set.
     */
    static void send(DatagramSocket bell, String json) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        bell.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Integer.getInteger("eques.standin.port", 19370)));
    }

    /**
     * This local helper reads the text of a TextView or Button by id.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void stateCallAndDoorbellRecords() throws Exception {
        // The socket is created unbound so that address reuse can be turned on before bind; reuse
        // only takes effect when it is set first.
        try (DatagramSocket bell = new DatagramSocket(null)) {
            bell.setReuseAddress(true);
            // The doorbell side listens on the port named by eques.standin.peer, or on 19371 by
            // default, which the app is expected to send to.
            bell.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("eques.standin.peer", 19371)));
            bell.setSoTimeout(10000);
            Activity page = DevicePage.open("13400000061", BID, "CM_YK", null);
            assertTrue(page instanceof EquesDetailActivity);
            DevicePage.startServices(EquesService.class);
            // Logging in happens only once the service is started, and the user in the login
            // message has to match the signed-in user id.
            assertEquals(Preference.getPreferences().getUserID(), receive(bell, "login").getString("user"));

            // Not yet reported by the doorbell cloud: a call is refused.
            AppHost.click(page, R.id.btn_call);
            // The refusal toast has to come from the page's own check, before anything is sent to
            // the doorbell.
            assertEquals("猫眼不在线", ShadowToast.getTextOfLatestToast());

            // The doorbell is bound in its cloud, comes online and reports its battery.
            send(bell, "{\"method\":\"on_addbdy_result\",\"code\":\"4000\",\"added_bdy\":{\"bid\":\"" + BID + "\",\"name\":\"bell\",\"nick\":\"Door\"}}");
            send(bell, "{\"method\":\"devst\",\"bid\":\"" + BID + "\",\"uid\":\"u61\",\"status\":\"1\"}");
            send(bell, "{\"method\":\"battery_status\",\"from\":\"u61\",\"level\":80}");
            // The page is finished and opened again with its original intent; the new instance is
            // expected to show the 80% battery and the online label.
            page.finish();
            Activity again = AppHost.open(page.getIntent());
            AppHost.await(() -> "80%".equals(text(again, R.id.tv_battery)));
            assertEquals(again.getString(R.string.online), text(again, R.id.tv_status));

            // A call: the doorbell picks up, then the user hangs up.
            AppHost.click(again, R.id.btn_call);
            // The call has to be addressed to uid u61, which was learned from the status message.
            // The answer echoes the call's sid, so the app can match it.
            JSONObject call = receive(bell, "call");
            assertEquals("u61", call.getString("to"));
            send(bell, "{\"method\":\"call\",\"from\":\"u61\",\"sid\":\"" + call.getString("sid") + "\",\"state\":\"open\"}");
            AppHost.await(() -> "通话中".equals(text(again, R.id.tv_call_status)));
            // A second press of the call button, during the call, hangs up, and the hang-up
            // carries the same sid as the call.
            AppHost.click(again, R.id.btn_call);
            assertEquals(call.getString("sid"), receive(bell, "hangup").getString("sid"));
            AppHost.await(() -> "呼叫".equals(text(again, R.id.btn_call)));

            // Someone rings: the doorbell records list it.
            AppHost.cloud().deviceReport(BID, "Doorbell", null);
            AppHost.click(again, R.id.layout_record);
            Activity records = AppHost.follow(again);
            assertTrue(records instanceof DeviceRecordActivity);
            RecyclerView rv = records.findViewById(R.id.rv_list);
            AppHost.await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        }
    }
}
