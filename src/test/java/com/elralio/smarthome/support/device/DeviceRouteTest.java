package com.elralio.smarthome.support.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.ui.device.curtain.CurtainDetailActivity;
import com.elralio.smarthome.ui.device.curtain.CurtainWL2DetailActivity;
import com.elralio.smarthome.ui.device.gateway.GatewayDetailActivity;
import com.elralio.smarthome.ui.device.safety.CombustibleGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.HWGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.HWSmokeDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.HumanBodyMonitorDetailActivity;
import com.elralio.smarthome.ui.device.safety.MagneticDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.MechanicalArmDetailActivity;
import com.elralio.smarthome.ui.device.safety.WLSmokeDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.YQGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.YQWaterDetectorDetailActivity;
import com.elralio.smarthome.ui.device.sensor.TempHumiDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.FourKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.LegrandRemoteControlDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.LegrandSceneSw1DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.SmartSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.ThreeKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.TwoKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch1DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch2DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch3DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLSceneSwitchDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The device tab's routing: each type of the switch, sensor, curtain and gateway pages opens its page with the id. */
@RunWith(AppTestRunner.class)
public class DeviceRouteTest {

    @Test
    public void typesOpenTheirPages() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Object[][] routes = {
                {"SW_WZ1", SmartSwitchDetailActivity.class}, {"SW_WL1", SmartSwitchDetailActivity.class},
                {"SW_OR1", SmartSwitchDetailActivity.class}, {"SW_WL2", TwoKeysSwitchDetailActivity.class},
                {"SW_LG3", TwoKeysSwitchDetailActivity.class}, {"SW_WL3", ThreeKeysSwitchDetailActivity.class},
                {"SW_TW", ThreeKeysSwitchDetailActivity.class}, {"SW_TH2", FourKeysSwitchDetailActivity.class},
                {"SW_WL4", WLMetalSwitch1DetailActivity.class}, {"SW_WL5", WLMetalSwitch2DetailActivity.class},
                {"SW_WL6", WLMetalSwitch3DetailActivity.class}, {"SW_WL7", WLSceneSwitchDetailActivity.class},
                {"SW_LG1", LegrandSceneSw1DetailActivity.class}, {"RC_LG", LegrandRemoteControlDetailActivity.class},
                {"IC_BT", CurtainDetailActivity.class}, {"IC_WL", CurtainDetailActivity.class},
                {"IC_WL2", CurtainWL2DetailActivity.class}, {"SE_TH", TempHumiDetailActivity.class},
                {"GM_WL", CombustibleGasDetectorDetailActivity.class}, {"GM_HW", HWGasDetectorDetailActivity.class},
                {"GM_YQ", YQGasDetectorDetailActivity.class}, {"SD_HW", HWSmokeDetectorDetailActivity.class},
                {"SD_WL", WLSmokeDetectorDetailActivity.class}, {"WD_YQ", YQWaterDetectorDetailActivity.class},
                {"DM_WL", MagneticDetectorDetailActivity.class}, {"HM_WL", HumanBodyMonitorDetailActivity.class},
                {"EM_WL", MechanicalArmDetailActivity.class}, {"GW_WL02", GatewayDetailActivity.class},
                {"GW_PAD", GatewayDetailActivity.class}, {"GW_OR", GatewayDetailActivity.class},
        };
        for (Object[] r : routes) {
            DeviceRoute.startDetailActivity(from, (String) r[0], "id-" + r[0]);
            Intent next = shadowOf(from).getNextStartedActivity();
            assertEquals((String) r[0], ((Class<?>) r[1]).getName(), next.getComponent().getClassName());
            assertEquals("id-" + r[0], next.getStringExtra("deviceId"));
        }
        // unknown or lower-case types, a missing id or device open nothing
        DeviceRoute.startDetailActivity(from, "sw_wl2", "x");
        DeviceRoute.startDetailActivity(from, "LB_TM", "x");
        DeviceRoute.startDetailActivity(from, "SW_WL2", "");
        DeviceRoute.startDetailActivity(from, null);
        assertNull(shadowOf(from).getNextStartedActivity());
    }
}
