/*
 * Binds a scene to keys of the scene switches and remotes, then checks that a key press reported
 * by the test cloud runs it; the proof is the scene's lamp turning on. The metal switches first
 * move a key into scene mode through a mode sheet, which also removes that key's rename icon.
 * bindAndPress turns the lamp off after each run, so each later binding is proved by a fresh
 * switch-on. At the end, an unbound key is pressed and the lamp must stay off.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.cloud;
import static com.elralio.smarthome.ui.device.DeviceKit.awaitState;
import static com.elralio.smarthome.ui.device.DeviceKit.openFromTab;
import static com.elralio.smarthome.ui.device.DeviceKit.selectScene;
import static com.elralio.smarthome.ui.device.DeviceKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.automation.scene.AddSceneActivity;
import com.elralio.smarthome.ui.device.DeviceKit;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class SceneSwitchPagesTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    private static void press(String id, int key) {
        // The key number is sent as text under EpNum in a KeyPress event.
        cloud().deviceReport(id, "KeyPress", Collections.singletonMap("EpNum", String.valueOf(key)));
    }

    /** Binds the scene to a key of the page (a key of index n-1), then a press of that key runs it. */
    private static void bindAndPress(Activity page, int btn, int status, String id, int key, String lamp, String scene) {
        page.findViewById(btn).performClick();
        selectScene(page, scene);
        // The label must show the scene's name before the press, so the press only comes once the
        // binding is on the page.
        await(() -> text(page, status).equals(scene));
        press(id, key);
        // The scene turns on the lamp's first switch.
        awaitState(lamp, "PowerSwitch_1", 1);
        // The lamp is reported off again, so the next binding starts from an off lamp.
        cloud().deviceReport(lamp, null, Collections.singletonMap("PowerSwitch_1", 0));
    }

    /** Scene switches and remotes: mode, bind a scene to a key, the key press runs it. */
    @Test
    public void keysBindScenesThatAKeyPressRuns() {
        MainActivity main = DeviceKit.signedInWith("13300000011", "wl7-0011", "SW_WL7");
        DeviceKit.add("lamp-0011", "SW_WZ1");

        // no scene yet: the scene list says so and cannot be confirmed
        Activity wl7 = openFromTab(main, "wl7-0011");
        assertTrue(wl7 instanceof WLSceneSwitchDetailActivity);
        assertEquals("未绑定场景", text(wl7, R.id.tv_status3));
        wl7.findViewById(R.id.btn_switch3).performClick();
        // With null, no scene is chosen; the returned scene list page is kept to check its empty
        // state.
        Activity empty = selectScene(wl7, null);
        await(() -> empty.findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.ptr_layout).getVisibility());
        empty.findViewById(R.id.btn_add_scene).performClick();
        assertTrue(AppHost.follow(empty) instanceof AddSceneActivity);

        // One scene driving the lamp is made here and reused for every key below.
        String scene = DeviceKit.scene("Evening", "lamp-0011");
        bindAndPress(wl7, R.id.btn_switch3, R.id.tv_status3, "wl7-0011", 3, "lamp-0011", scene);
        // Binding key 3 leaves key 1 unbound.
        assertEquals("未绑定场景", text(wl7, R.id.tv_status1));

        // metal switch: key 2 into scene mode through the mode sheet, then bound
        DeviceKit.add("wl5-0011", "SW_WL5");
        Activity metal = openFromTab(main, "wl5-0011");
        assertTrue(metal instanceof WLMetalSwitch2DetailActivity);
        // Both keys start in switch mode; only key 2 is moved to scene mode.
        assertEquals("开关模式", text(metal, R.id.tv_mode2));
        metal.findViewById(R.id.btn_mode2).performClick();
        Dialog sheet = await(ShadowDialog::getLatestDialog);
        sheet.findViewById(R.id.item_scene_mode).performClick();
        // The mode is stored on the device as EpMode_2 = 1.
        awaitState("wl5-0011", "EpMode_2", 1);
        await(() -> text(metal, R.id.tv_mode2).equals("场景模式"));
        assertEquals("未绑定场景", text(metal, R.id.tv_status2));
        assertEquals("开关模式", text(metal, R.id.tv_mode1));
        bindAndPress(metal, R.id.btn_switch2, R.id.tv_status2, "wl5-0011", 2, "lamp-0011", scene);
        // A scene key loses its rename icon; key 1, still a switch, keeps its icon.
        assertEquals(View.GONE, metal.findViewById(R.id.iv_name_edit2).getVisibility());
        // key 1 stays a switch: a tap turns it on, and it can be renamed
        metal.findViewById(R.id.btn_switch1).performClick();
        awaitState("wl5-0011", "PowerSwitch_1", 1);
        assertEquals(View.VISIBLE, metal.findViewById(R.id.iv_name_edit1).getVisibility());
        metal.findViewById(R.id.layout_name1).performClick();
        DeviceKit.editDialog("Desk");
        // The new name replaces key 1's status text.
        await(() -> text(metal, R.id.tv_status1).equals("Desk"));

        DeviceKit.add("wl4-0011", "SW_WL4");
        Activity metal1 = openFromTab(main, "wl4-0011");
        assertTrue(metal1 instanceof WLMetalSwitch1DetailActivity);
        metal1.findViewById(R.id.btn_mode1).performClick();
        await(ShadowDialog::getLatestDialog).findViewById(R.id.item_scene_mode).performClick();
        await(() -> text(metal1, R.id.tv_mode1).equals("场景模式"));
        // Key 1 of the one-key switch is bound here, without the EpMode check used for the two-key
        // switch.
        bindAndPress(metal1, R.id.btn_switch1, R.id.tv_status1, "wl4-0011", 1, "lamp-0011", scene);

        DeviceKit.add("wl6-0011", "SW_WL6");
        Activity metal3 = openFromTab(main, "wl6-0011");
        assertTrue(metal3 instanceof WLMetalSwitch3DetailActivity);
        metal3.findViewById(R.id.btn_mode3).performClick();
        await(ShadowDialog::getLatestDialog).findViewById(R.id.item_scene_mode).performClick();
        await(() -> text(metal3, R.id.tv_mode3).equals("场景模式"));
        bindAndPress(metal3, R.id.btn_switch3, R.id.tv_status3, "wl6-0011", 3, "lamp-0011", scene);
        // and back to switch mode
        metal3.findViewById(R.id.btn_mode3).performClick();
        await(ShadowDialog::getLatestDialog).findViewById(R.id.item_switch_mode).performClick();
        // Switch mode sets EpMode_3 back to 0.
        awaitState("wl6-0011", "EpMode_3", 0);
        await(() -> text(metal3, R.id.tv_mode3).equals("开关模式"));

        DeviceKit.add("lg1-0011", "SW_LG1");
        Activity legrand = openFromTab(main, "lg1-0011");
        assertTrue(legrand instanceof LegrandSceneSw1DetailActivity);
        // The Legrand switch has no mode step; its key 2 binds straight away.
        bindAndPress(legrand, R.id.btn_switch2, R.id.tv_status2, "lg1-0011", 2, "lamp-0011", scene);

        DeviceKit.add("rc-0011", "RC_LG");
        Activity remote = openFromTab(main, "rc-0011");
        assertTrue(remote instanceof LegrandRemoteControlDetailActivity);
        bindAndPress(remote, R.id.btn_switch5, R.id.tv_status5, "rc-0011", 5, "lamp-0011", scene);
        // Only key 5 of the remote is bound.
        assertEquals("未绑定场景", text(remote, R.id.tv_status4));
        // "不绑定" takes the scene off the key: a press no longer runs it
        remote.findViewById(R.id.btn_switch5).performClick();
        // Unbinding is picked as an entry in the same scene list.
        selectScene(remote, "不绑定");
        await(() -> text(remote, R.id.tv_status5).equals("未绑定场景"));
        press("rc-0011", 5);
        // An effect that never comes cannot be awaited, so the clock runs 1.5 s before the lamp is
        // checked to be still off.
        AppHost.run(1500);
        assertEquals(0, cloud().deviceState("lamp-0011").get("PowerSwitch_1"));
    }
}
