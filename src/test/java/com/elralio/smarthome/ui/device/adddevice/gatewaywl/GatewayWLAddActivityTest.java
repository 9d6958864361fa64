/*
 * Runs the GW_WL04 gateway add flow from the device picker through two tip screens to the id and
 * password form, in a fresh app process for each test. The first test covers the disabled Next
 * button, the already-bound dialog, a wrong password and a successful bind. The second binds a
 * gateway with a child switch under one account, then takes it over from a second account through
 * a scanned id and binds the child as well.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewaywl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.device.AddFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class GatewayWLAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** Tips, id and password typed (none, wrong); the owner check's own-device notice; bind; listed. */
    @Test
    public void aTypedGatewayIsBoundAndListed() {
        AppHost.cloud().deviceAnnounce("WL04A0000001", "GW_WL04", null, "pw1234");
        AppHost.cloud().deviceAnnounce("WL04A0000002", "GW_WL04", null, "pw5678");
        Activity add = AddFlow.addDevice("13500000001");
        // Binding 0002 to this same account first is what makes typing it later bring up the
        // already-bound dialog instead of a bind.
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("WL04A0000002", "GW_WL04", l));
        GatewayWLAddActivity flow = (GatewayWLAddActivity) AddFlow.pick(add, "GW_WL04");
        // Two taps of the Next text move through the two tip screens to the input form.
        AddFlow.clickText(flow, "下一步");
        AddFlow.clickText(flow, "下一步");
        View input = AddFlow.screen(flow, GatewayWLAddInputInfoFragment.class);
        EditText id = input.findViewById(R.id.et_gateway_id);
        EditText password = input.findViewById(R.id.et_password);
        View next = input.findViewById(R.id.btn_next);

        id.setText("WL04A0000002");
        assertFalse(next.isEnabled());            // no password yet
        password.setText("pw5678");
        next.performClick();
        AppHost.await(() -> flow.getString(R.string.you_have_bind_the_device).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString()));

        id.setText("WL04A0000001");
        // A password the cloud does not hold for 0001 yields the 40110 result string as a toast;
        // the form stays open, so the right password is typed into it next.
        password.setText("pw0000");
        next.performClick();
        AppHost.await(() -> flow.getString(R.string.http_result_code_40110).equals(ShadowToast.getTextOfLatestToast()));
        password.setText("pw1234");
        next.performClick();
        AddFlow.screen(flow, GatewayWLAddSuccessFragment.class);
        assertEquals("GW_WL04", AddFlow.listed("WL04A0000001").type);
        // The owner check must now name the signed-in user, showing the bind went to this account.
        CheckBindBean owner = (CheckBindBean) AppHost.call(l -> DeviceApiUnit.getInstance().checkDeviceBindInfo("WL04A0000001", l));
        assertEquals(Preference.getPreferences().getUserID(), owner.uid);
    }

    /** A scanned id of a gateway bound to someone else: the owner check asks, continue binds it, its child devices are bound too. */
    @Test
    public void aScannedGatewayOfAnotherIsTakenOverWithItsChildren() {
        AppHost.cloud().deviceAnnounce("WL04A0000003", "GW_WL04", null, "pw1234");
        AppHost.signedIn("13500000003");
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("WL04A0000003", "GW_WL04", l));
        // The access-network command goes out over MQTT, so the test waits for the connection
        // first.
        AppHost.await(() -> MainApplication.getApplication().getMqttManager().isConnected());
        PublishHelper.publishRequest(MQTTCmdHelper.createAccessNetwork("WL04A0000003"));
        // The child switch is announced with the gateway as its parent, giving the takeover below
        // one child to bind.
        AppHost.await(() -> AppHost.cloud().deviceAnnounce("SWWL1A000003", "SW_WL1", "WL04A0000003", null));

        // A new process with a second account; the first account's binding of the gateway and its
        // child stays in the cloud, which the dialog below depends on.
        AppHost.newProcess();
        Activity add = AddFlow.addDevice("13500000004");
        GatewayWLAddActivity flow = (GatewayWLAddActivity) AddFlow.pick(add, "GW_WL04");
        AddFlow.clickText(flow, "下一步");
        AddFlow.clickText(flow, "下一步");
        View input = AddFlow.screen(flow, GatewayWLAddInputInfoFragment.class);
        input.findViewById(R.id.iv_scan).performClick();
        AddFlow.scanned(flow, "WL04A0000003");
        assertEquals("WL04A0000003", ((EditText) input.findViewById(R.id.et_gateway_id)).getText().toString());
        ((EditText) input.findViewById(R.id.et_password)).setText("pw1234");
        input.findViewById(R.id.btn_next).performClick();
        View dialog = AppHost.await(() -> AddFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), flow.getString(R.string.continue_add)));
        // The dialog names the current owner by a masked phone: 13500000003 keeps its first three
        // and last four digits, giving 135****0003.
        assertEquals(String.format(flow.getString(R.string.device_have_bean_bound), "135****0003"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString());
        AddFlow.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), flow.getString(R.string.continue_add));

        View done = AddFlow.screen(flow, GatewayWLAddSuccessFragment.class);
        // "1个" is the shown count of child devices, one for the switch announced above; the
        // bind-all button then binds it and the flow finishes.
        AppHost.await(() -> AddFlow.find(done, "1个"));
        done.findViewById(R.id.btn_bind_all).performClick();
        AppHost.await(flow::isFinishing);
        CheckBindBean child = (CheckBindBean) AppHost.call(l -> DeviceApiUnit.getInstance().checkDeviceBindInfo("SWWL1A000003", l));
        assertEquals(Preference.getPreferences().getUserID(), child.uid);
        AddFlow.listed("WL04A0000003");
    }
}
