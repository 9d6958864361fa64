/*
 * Tests the home screen's hot-device and hot-scene widgets end to end. Each test signs up an
 * account and creates devices or scenes through the API units. It then opens the widget's picker
 * from its config button and moves RecyclerView rows between the chosen block and the rest. Saving
 * finishes the picker, after which the test reads the saved result from the cloud or the widget's
 * grid and taps grid items to see what they open. The bound, save and scene helpers are shared by
 * both tests, and row, name, layout and homeList come from HomeWidgetsTest.
 */
package com.elralio.smarthome.ui.home;

import static com.elralio.smarthome.ui.home.HomeWidgetsTest.homeList;
import static com.elralio.smarthome.ui.home.HomeWidgetsTest.layout;
import static com.elralio.smarthome.ui.home.HomeWidgetsTest.name;
import static com.elralio.smarthome.ui.home.HomeWidgetsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.safety.MagneticDetectorDetailActivity;
import com.elralio.smarthome.ui.device.sensor.TempHumiDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.SmartSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.TwoKeysSwitchDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class HotConfigTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** A device that is up and bound to the logged-in account. */
    static void bound(String id, String type) {
        // The device is announced to the simulated cloud before it is bound, which matches the
        // up-then-bound order in the Javadoc.
        AppHost.cloud().deviceAnnounce(id, type, null, null);
        // AppHost.call hands the API method a listener l; the returned result is ignored here.
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice(id, type, l));
    }

    /**
     * Taps the title bar's right text to save, then waits until the picker is finishing, so
     * callers can read the saved state as soon as this returns.
     */
    static void save(Activity config) {
        ((TitleView) config.findViewById(R.id.title_view)).getRightText().performClick();
        AppHost.await(config::isFinishing);
    }

    @Test
    public void threeHotDevicesAtMostAreChosenAndShownOnHome() {
        AppHost.signUp("13200000011", "abc12345");
        bound("home-hd-1", "SW_WZ1");
        bound("home-hd-2", "SE_TH");
        bound("home-hd-3", "DM_WL");
        bound("home-hd-4", "SW_WZ2");
        Activity main = AppHost.follow(AppHost.launch());
        // The hot-device widget is row 1 of the home list; the scene test uses row 2.
        View widget = row(homeList(main), 1);
        widget.findViewById(R.id.btn_config).performClick();
        Activity config = AppHost.follow(main);
        RecyclerView rv = config.findViewById(R.id.rv_list);
        // header, spacer, then the four devices
        AppHost.await(() -> rv.getAdapter().getItemCount() == 6);
        // Each tap moves the tapped device into the chosen block after the header and pushes the
        // spacer down one row, so hot+2 always lands on the first unchosen device. The taps hit
        // positions 2, 3 and 4, which leaves the chosen devices at 1 to 3, the spacer at 4 and the
        // one left over at 5.
        for (int hot = 0; hot < 3; hot++) {
            row(rv, hot + 2).findViewById(R.id.btn_operate).performClick();
        }
        // With three chosen, the last row's button is hidden, but performClick still fires on an
        // invisible view, so the limit is also checked on the click itself.
        View full = row(rv, 5).findViewById(R.id.btn_operate);
        assertEquals(View.INVISIBLE, full.getVisibility());
        String left = name(rv, 5);
        full.performClick();
        assertEquals("超过数量上限", ShadowToast.getTextOfLatestToast());
        // The refused device keeps its place at position 5.
        assertEquals(left, name(rv, 5));
        // the first hot one is put back, which frees a place again
        String back = name(rv, 1);
        row(rv, 1).findViewById(R.id.btn_operate).performClick();
        assertEquals(back, name(rv, 5));
        assertEquals(View.VISIBLE, row(rv, 5).findViewById(R.id.btn_operate).getVisibility());
        // These are the two still-chosen names that the grid must show after saving.
        List<String> chosen = Arrays.asList(name(rv, 1), name(rv, 2));
        save(config);

        // Reading the hot list through the API proves the save reached the cloud, not just the
        // picker's UI.
        DeviceListBean hot = (DeviceListBean) AppHost.call(l -> DeviceApiUnit.getInstance().getHotDevices(l));
        assertEquals(2, hot.things.size());
        RecyclerView grid = widget.findViewById(R.id.rv_list);
        AppHost.await(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, widget.findViewById(R.id.layout_no_data).getVisibility());
        // each hot device opens its own page (DeviceRoute)
        Map<String, String[]> pages = new HashMap<>();
        pages.put(main.getString(R.string.device_default_name_SW_WZ1), new String[]{"home-hd-1", SmartSwitchDetailActivity.class.getName()});
        pages.put(main.getString(R.string.device_default_name_SE_TH), new String[]{"home-hd-2", TempHumiDetailActivity.class.getName()});
        pages.put(main.getString(R.string.device_default_name_DM_WL), new String[]{"home-hd-3", MagneticDetectorDetailActivity.class.getName()});
        pages.put(main.getString(R.string.device_default_name_SW_WZ2), new String[]{"home-hd-4", TwoKeysSwitchDetailActivity.class.getName()});
        // Lays out the grid before view holders are asked for by position.
        layout(grid);
        for (int i = 0; i < 2; i++) {
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            String[] page = pages.get(((TextView) item.findViewById(R.id.tv_name)).getText().toString());
            assertTrue(chosen.contains(((TextView) item.findViewById(R.id.tv_name)).getText().toString()));
            item.findViewById(R.id.item_content).performClick();
            // getNextStartedActivity removes the intent from Robolectric's queue, so each pass of
            // the loop sees only the intent its own click started.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(page[1], next.getComponent().getClassName());
            assertEquals(page[0], next.getStringExtra("deviceId"));
        }
    }

    /**
     * Posts an automation with one powerSwitch action that sets PowerSwitch_1 of the given thing
     * to on, 1 or 0.
     */
    static void scene(String name, String thingId, int on) {
        AutomationDetailBean scene = new AutomationDetailBean();
        scene.name = name;
        ActionBean action = new ActionBean();
        action.thingId = thingId;
        action.identifier = "powerSwitch";
        action.args = new JSONObject();
        action.args.put("PowerSwitch_1", on);
        // Wrapped in an ArrayList so the bean holds a modifiable list rather than the fixed-size
        // singleton.
        scene.actions = new ArrayList<>(Collections.singletonList(action));
        AppHost.call(l -> AutomationApiUnit.getInstance().postAutomationAdd(scene, l));
    }

    @Test
    public void hotScenesAreChosenAndRunFromHome() {
        AppHost.signUp("13200000012", "abc12345");
        bound("home-hs-1", "SW_WZ1");
        scene("回家", "home-hs-1", 1);
        scene("离家", "home-hs-1", 0);
        Activity main = AppHost.follow(AppHost.launch());
        View widget = row(homeList(main), 2);
        widget.findViewById(R.id.btn_config).performClick();
        Activity config = AppHost.follow(main);
        RecyclerView rv = config.findViewById(R.id.rv_list);
        // Four rows: the header, the spacer and the two scenes, so the first scene starts at
        // position 2.
        AppHost.await(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("回家", name(rv, 2));
        row(rv, 2).findViewById(R.id.btn_operate).performClick();
        // Choosing moves the scene up to position 1, above the spacer.
        assertEquals("回家", name(rv, 1));
        save(config);

        RecyclerView grid = widget.findViewById(R.id.rv_list);
        AppHost.await(() -> grid.getAdapter().getItemCount() == 1);
        layout(grid);
        View item = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("回家", ((TextView) item.findViewById(R.id.tv_name)).getText().toString());
        item.findViewById(R.id.item_content).performClick();
        // Tapping the grid item runs the scene, and the wait ends once the cloud's switch state
        // shows PowerSwitch_1 as 1. Integer.valueOf(1).equals also copes with a missing key, where
        // get returns null.
        AppHost.await(() -> Integer.valueOf(1).equals(AppHost.cloud().deviceState("home-hs-1").get("PowerSwitch_1")));
    }
}
