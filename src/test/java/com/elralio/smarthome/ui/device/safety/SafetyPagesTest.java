/*
 * Walks each safety sensor's detail page through the states the test cloud reports. Each device is
 * added to the signed-in account and opened from the main tab. armAlarmDisarm then plays arm,
 * alarm and disarm; pages without an arm button only see the alarm come and go. Helpers wait until
 * the app's device cache holds a report before the page is checked, so page asserts don't race the
 * reports. The water detector's battery icon, the YQ gas page's silence button and the valve arm's
 * open and close each get their own steps.
 */
package com.elralio.smarthome.ui.device.safety;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.cloud;
import static com.elralio.smarthome.ui.device.DeviceKit.awaitState;
import static com.elralio.smarthome.ui.device.DeviceKit.openFromTab;
import static com.elralio.smarthome.ui.device.DeviceKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.DeviceKit;
import com.elralio.smarthome.ui.main.MainActivity;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class SafetyPagesTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
        // the pages' ring animation re-posts itself every frame: frames only as the clock moves
        ShadowChoreographer.setPaused(true);
    }

    /** The sensor reports its state; returns once the app's cache holds it, nothing of it under way. */
    private static void sensor(String id, int state) {
        cloud().deviceReport(id, null, Collections.singletonMap("SensorState", state));
        // Waiting on the cache rather than on the page lets callers await the page text knowing
        // the report has already landed.
        await(() -> Integer.valueOf(state).equals(DeviceKit.reported(id, "SensorState")));
    }

    /** Arms, sees the alarm the sensor reports, disarms (HW detectors: no arming, the alarm only). */
    private static void armAlarmDisarm(Activity page, String id, int alarmText) {
        // A hidden arm button marks the pages with no arming; only ids starting with hw or sdh may
        // take this branch, and the assert enforces that.
        if (page.findViewById(R.id.btn_defend).getVisibility() == View.GONE) {
            assertTrue(id.startsWith("hw") || id.startsWith("sdh"));
            sensor(id, 1);
            await(() -> text(page, R.id.tv_status).equals(page.getString(alarmText)));
            sensor(id, 0);
            await(() -> text(page, R.id.tv_status).equals(page.getString(R.string.safety_as_usual)));
            return;
        }
        // A freshly added sensor shows the off text before arming.
        assertEquals(page.getString(R.string.defend_status_off), text(page, R.id.tv_defend));
        page.findViewById(R.id.btn_defend).performClick();
        // Arming is checked first on the cloud, as OperationMode 1, then on the page, whose button
        // then offers to disarm.
        awaitState(id, "OperationMode", 1);
        await(() -> text(page, R.id.tv_defend).equals(page.getString(R.string.defend_status_on)));
        assertEquals(page.getString(R.string.defend_off), text(page, R.id.btn_defend));
        sensor(id, 1);
        await(() -> text(page, R.id.tv_status).equals(page.getString(alarmText)));
        page.findViewById(R.id.btn_defend).performClick();
        awaitState(id, "OperationMode", 0);
        await(() -> text(page, R.id.tv_defend).equals(page.getString(R.string.defend_status_off)));
        // The sensor is reset to 0 last, so the device is left as it started.
        sensor(id, 0);
    }

    private static int battery(Activity water) {
        // Returns the resource id the battery drawable was made from, so icons compare as ints.
        return shadowOf(((ImageView) water.findViewById(R.id.iv_battery)).getDrawable()).getCreatedFromResId();
    }

    private static int recordCount(Activity records) {
        RecyclerView list = records.findViewById(R.id.rv_list);
        return list.getAdapter().getItemCount();
    }

    /** The sensors' pages arm and disarm, show the state the sensor reports, and list its alarms. */
    @Test
    public void sensorsArmDisarmAlarmAndRecords() {
        MainActivity main = DeviceKit.signedInWith("13300000031", "gm-0031", "GM_WL");
        Activity gas = openFromTab(main, "gm-0031");
        assertTrue(gas instanceof CombustibleGasDetectorDetailActivity);
        assertEquals(gas.getString(R.string.safety_as_usual), text(gas, R.id.tv_status));
        // no alarm yet: the records page says there is none
        gas.findViewById(R.id.layout_record).performClick();
        Activity none = AppHost.follow(gas);
        assertTrue(none instanceof DeviceRecordActivity);
        await(() -> none.findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);
        armAlarmDisarm(gas, "gm-0031", R.string.safety_gas_leak);
        gas.findViewById(R.id.layout_record).performClick();
        Activity records = AppHost.follow(gas);
        // The single alarm raised in armAlarmDisarm gives exactly one record.
        await(() -> recordCount(records) == 1);
        assertEquals(View.GONE, records.findViewById(R.id.layout_nodata).getVisibility());

        // Each row holds the id, type, expected page class and alarm text for one sensor; the hw
        // and sdh rows are the only ones the no-arming branch accepts.
        Object[][] pages = {
                {"hw-0031", "GM_HW", HWGasDetectorDetailActivity.class, R.string.safety_gas_leak},
                {"sdh-0031", "SD_HW", HWSmokeDetectorDetailActivity.class, R.string.safety_smoke},
                {"sdw-0031", "SD_WL", WLSmokeDetectorDetailActivity.class, R.string.safety_smoke},
                {"hm-0031", "HM_WL", HumanBodyMonitorDetailActivity.class, R.string.safety_someone_pass},
                {"dm-0031", "DM_WL", MagneticDetectorDetailActivity.class, R.string.status_open},
        };
        for (Object[] p : pages) {
            DeviceKit.add((String) p[0], (String) p[1]);
            Activity page = openFromTab(main, (String) p[0]);
            // The class must match exactly, so a subclass page would fail.
            assertEquals(p[2], page.getClass());
            armAlarmDisarm(page, (String) p[0], (int) p[3]);
        }

        // water: state and battery
        DeviceKit.add("wd-0031", "WD_YQ");
        Activity water = openFromTab(main, "wd-0031");
        assertTrue(water instanceof YQWaterDetectorDetailActivity);
        // Both values arrive in one report: the wet state and a battery level of 15.
        Map<String, Object> wet = new LinkedHashMap<>();
        wet.put("SensorState", 1);
        wet.put("BatteryPercentage", 15);
        cloud().deviceReport("wd-0031", null, wet);
        await(() -> text(water, R.id.tv_status).equals(water.getString(R.string.water_inundate)));
        // 15 falls in the lowest band, below 20.
        assertEquals(R.mipmap.icon_battery_empty, battery(water));
        // the battery bands, at their edges
        int[][] levels = {{19, R.mipmap.icon_battery_empty}, {20, R.mipmap.icon_battery_low}, {40, R.mipmap.icon_battery_normal},
                {59, R.mipmap.icon_battery_normal}, {60, R.mipmap.icon_battery_high}, {94, R.mipmap.icon_battery_high},
                {95, R.mipmap.icon_battery_full}};
        // Each pair sits on a band edge: 19 is empty and 20 low, 59 is normal and 60 high, 94 is
        // high and 95 full; 40 shows where normal starts.
        for (int[] level : levels) {
            cloud().deviceReport("wd-0031", null, Collections.singletonMap("BatteryPercentage", level[0]));
            // One report per level, each awaited before the next, so an icon is never read against
            // the wrong level.
            await(() -> battery(water) == level[1]);
        }

        // YQ gas: ringing (self-test) until silenced
        DeviceKit.add("yq-0031", "GM_YQ");
        Activity yq = openFromTab(main, "yq-0031");
        assertTrue(yq instanceof YQGasDetectorDetailActivity);
        // The silence button stays hidden until the device reports OperationMode 1.
        assertEquals(View.GONE, yq.findViewById(R.id.btn_defend).getVisibility());
        cloud().deviceReport("yq-0031", null, Collections.singletonMap("OperationMode", 1));
        await(() -> yq.findViewById(R.id.btn_defend).getVisibility() == View.VISIBLE);
        // Silencing sends OperationMode 0, after which the button hides again.
        yq.findViewById(R.id.btn_defend).performClick();
        awaitState("yq-0031", "OperationMode", 0);
        await(() -> yq.findViewById(R.id.btn_defend).getVisibility() == View.GONE);
        // With the ringing silenced, a SensorState of 1 still turns the status to the gas text.
        sensor("yq-0031", 1);
        await(() -> text(yq, R.id.tv_status).equals(yq.getString(R.string.safety_gas_leak)));

        // mechanical arm: open and close the valve
        DeviceKit.add("em-0031", "EM_WL");
        Activity arm = openFromTab(main, "em-0031");
        assertTrue(arm instanceof MechanicalArmDetailActivity);
        assertEquals(arm.getString(R.string.status_off), text(arm, R.id.tv_status));
        // The same button toggles: the first tap opens (OperationMode 1) and the second closes
        // (0).
        arm.findViewById(R.id.btn_open).performClick();
        awaitState("em-0031", "OperationMode", 1);
        await(() -> text(arm, R.id.tv_status).equals(arm.getString(R.string.status_open)));
        arm.findViewById(R.id.btn_open).performClick();
        awaitState("em-0031", "OperationMode", 0);
        await(() -> text(arm, R.id.tv_status).equals(arm.getString(R.string.status_off)));
    }
}
