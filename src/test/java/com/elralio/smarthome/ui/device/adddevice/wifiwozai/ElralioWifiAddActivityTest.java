/*
 * Checks the Wi-Fi switch flow with a WifiDevice on loopback: the app sends the SSID and password
 * by ESPTouch, the device replies and then announces itself over UDP, and the test watches the
 * screens, the cloud and the device cache. The first test adds a new switch, including a refused 5
 * GHz network and stray announces. The second reconfigures the Wi-Fi of an already-bound switch
 * from its more page.
 */
package com.elralio.smarthome.ui.device.adddevice.wifiwozai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.WifiDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class ElralioWifiAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Wi-Fi page (5 GHz refused), ESPTouch, the device's UDP announce (only a JSON one of the
     * type being added counts), bind retried while the cloud answers 50115 (device not online yet).
     */
    @Test
    public void aSwitchIsProvisionedAnnouncesItselfAndIsBoundOnceOnline() throws Exception {
        AppHost.cloud().deviceAnnounce("WZ1000000001", "SW_WZ1", null, null);
        // Status 0 keeps the switch not online, so the app's first binds get the not-online answer
        // until it is announced again further down.
        AppHost.cloud().deviceReport("WZ1000000001", "ThingStatus", Collections.singletonMap("Status", 0));
        Activity add = AddFlow.addDevice("13500000031");
        // 5180 MHz is a 5 GHz channel, so the Wi-Fi page refuses it with the toast checked below;
        // the later 2412 MHz is a 2.4 GHz one.
        AddFlow.wifi("Home5G", "a0:b1:c2:d3:e4:f5", 5180);
        ElralioWifiAddActivity flow = (ElralioWifiAddActivity) AddFlow.pick(add, "SW_WZ1");
        AddFlow.screen(flow, ElralioWifiAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        View wifi = AddFlow.screen(flow, ElralioWifiAddWifiFragment.class);
        assertEquals("Home5G", ((TextView) wifi.findViewById(R.id.tv_wifi_ssid)).getText().toString());
        ((EditText) wifi.findViewById(R.id.et_password)).setText("secret88");
        wifi.findViewById(R.id.btn_next).performClick();
        assertEquals("暂不支持5G网络", ShadowToast.getTextOfLatestToast());

        // Of these announces only the last is JSON with both a device id and the type being added;
        // the plain string, the other type and the one without an id are expected to be ignored,
        // and the final check confirms WZ2000000001 never reaches the cache.
        try (WifiDevice device = new WifiDevice("hello", "{\"deviceid\":\"WZ2000000001\",\"type\":\"SW_WZ2\"}",
                "{\"type\":\"SW_WZ1\"}", "{\"deviceid\":\"WZ1000000001\",\"type\":\"SW_WZ1\"}")) {
            AddFlow.wifi("Home", "a0:b1:c2:d3:e4:f6", 2412);
            wifi.findViewById(R.id.btn_next).performClick();
            AddFlow.screen(flow, ElralioWifiAddWaitingFragment.class);
            // password turns non-null once the device has parsed the ESPTouch frame.
            AppHost.await(() -> device.password);
            assertEquals("Home", device.ssid);
            assertEquals("secret88", device.password);
            AppHost.run(2000);                   // the app binds, the cloud says the switch is not online yet
            assertNull(flow.findFragment(WozaWifiAddResultFragment.class));
            // Announcing again brings the switch online, so the next bind retry succeeds and the
            // result page shows.
            AppHost.cloud().deviceAnnounce("WZ1000000001", "SW_WZ1", null, null);
            View result = AddFlow.screen(flow, WozaWifiAddResultFragment.class);
            assertEquals(flow.getString(R.string.add_success), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
        }
        AddFlow.listed("WZ1000000001");
        assertNull(MainApplication.getApplication().getDeviceCache().get("WZ2000000001"));
    }

    /** Wi-Fi reconfiguration from the switch's "more" page: ESPTouch ends it; the switch also announces itself. */
    @Test
    public void aBoundSwitchIsGivenANewWifi() throws Exception {
        AppHost.cloud().deviceAnnounce("WZ3000000001", "SW_WZ3", null, null);
        Activity main = AppHost.signedIn("13500000032");
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("WZ3000000001", "SW_WZ3", l));
        AppHost.call(l -> DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));
        // Opens the switch's detail page directly; the title's right image then leads to the more
        // page, and its Wi-Fi item to the same add activity.
        DeviceRoute.startDetailActivity(main, AddFlow.listed("WZ3000000001"));
        Activity detail = AppHost.follow(main);
        ((TitleView) detail.findViewById(R.id.title_view)).getRightImage().performClick();
        Activity more = AppHost.follow(detail);
        AppHost.click(more, R.id.item_wifi_config);
        ElralioWifiAddActivity flow = (ElralioWifiAddActivity) AppHost.follow(more);
        AddFlow.wifi("Office", "a0:b1:c2:d3:e4:f7", 2437);
        AddFlow.screen(flow, ElralioWifiAddTip1Fragment.class).findViewById(R.id.btn_next).performClick();
        View wifi = AddFlow.screen(flow, ElralioWifiAddWifiFragment.class);
        ((CompoundButton) wifi.findViewById(R.id.checkbox_no_password)).setChecked(true);
        try (WifiDevice device = new WifiDevice("{\"deviceid\":\"WZ3000000001\",\"type\":\"SW_WZ3\"}")) {
            wifi.findViewById(R.id.btn_next).performClick();
            View result = AddFlow.screen(flow, WozaWifiAddResultFragment.class);
            assertEquals(flow.getString(R.string.config_success), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
            assertEquals("Office", device.ssid);
            assertEquals("", device.password);
            AppHost.run(1500);                   // the announce binds again after the page has gone
        }
    }
}
