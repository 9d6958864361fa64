/*
 * Tests the device tab's filtering and the routing from device type to detail page. The first test
 * binds three devices, puts one in an area and one in a sub-area, then picks rows in the area and
 * category popups through choose. It checks the list count, the filter labels and the names, and
 * ends by opening one device. The second test calls DeviceRoute.startDetailActivity directly with
 * a table of types and checks each started intent. row forces a measure and layout so view holders
 * exist before they are looked up.
 */
package com.elralio.smarthome.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.ui.device.curtain.CurtainWL2DetailActivity;
import com.elralio.smarthome.ui.device.gateway.GatewayDetailActivity;
import com.elralio.smarthome.ui.device.safety.CombustibleGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.ThreeKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch1DetailActivity;
import com.elralio.smarthome.ui.device.wozailock.WozailockDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DeviceTabTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    static View row(RecyclerView rv, int position) {
        // A fixed 1080 by 8000 size is tall enough to lay out every row of these short lists, so
        // findViewHolderForAdapterPosition returns a holder instead of null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a filter's popup and taps its row. */
    static void choose(View fragment, int spinner, int position) {
        fragment.findViewById(spinner).performClick();
        // The latest popup is the one the spinner click just showed, and its content view holds
        // the rows.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        row(popup.getContentView().findViewById(R.id.rv_list), position).findViewById(R.id.item_content).performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theListIsFilteredByAreaAndCategoryAndOpensADevice() {
        AppHost.signUp("13200000031", "abc12345");
        for (String[] d : new String[][]{{"home-tab-sw", "SW_WZ1"}, {"home-tab-gas", "GM_WL"}, {"home-tab-th", "SE_TH"}}) {
            AppHost.cloud().deviceAnnounce(d[0], d[1], null, null);
            AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice(d[0], d[1], l));
        }
        // addArea returns the new AreaBean; its code is used to move the gas detector into the
        // area and as the parent of the sub-area.
        AreaBean room = (AreaBean) AppHost.call(l -> AreaApiUnit.getInstance().addArea("客厅", 1, null, l));
        AppHost.call(l -> AreaApiUnit.getInstance().modifyThingArea(room.code, "home-tab-gas", l));
        AreaBean corner = (AreaBean) AppHost.call(l -> AreaApiUnit.getInstance().addArea("角落", 2, room.code, l));
        AppHost.call(l -> AreaApiUnit.getInstance().modifyThingArea(corner.code, "home-tab-th", l));
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch());
        View tab = main.findFragment(DeviceFragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.rv_device_list);
        // getAreas() is expected to hold one entry even though two areas were added, because the
        // sub-area sits under its parent.
        AppHost.await(() -> list.getAdapter().getItemCount() == 3 && MainApplication.getApplication().getAreaCache().getAreas().size() == 1);

        // area: rows are all areas, no area, then the user's areas
        choose(tab, R.id.spinner_area, 2);
        AppHost.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("客厅", text(tab, R.id.tv_filter_area));
        assertEquals(main.getString(R.string.device_default_name_GM_WL), text(row(list, 0), R.id.tv_name));
        // a sub-area: its parent's row is opened first
        tab.findViewById(R.id.spinner_area).performClick();
        RecyclerView areas = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rv_list);
        // Tapping the arrow on row 2 expands that area, which puts its sub-area at row 3.
        row(areas, 2).findViewById(R.id.iv_arrow).performClick();
        row(areas, 3).findViewById(R.id.item_content).performClick();
        AppHost.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("角落", text(tab, R.id.tv_filter_area));
        assertEquals(main.getString(R.string.device_default_name_SE_TH), text(row(list, 0), R.id.tv_name));
        // Row 1 is the no-area filter, which leaves only the switch, the one device never given an
        // area, so the count is 1.
        choose(tab, R.id.spinner_area, 1);
        AppHost.await(() -> list.getAdapter().getItemCount() == 1);

        // category (rows: all, then DeviceInfoMap.supportedThingCategory: gateway, switch, ...), with the area still applied
        choose(tab, R.id.spinner_category, 2);
        AppHost.await(() -> list.getAdapter().getItemCount() == 1);
        AppHost.run(300);
        assertEquals(main.getString(R.string.device_category_switch), text(tab, R.id.tv_filter_category));
        assertEquals(main.getString(R.string.device_default_name_SW_WZ1), text(row(list, 0), R.id.tv_name));
        // The switch category combined with the area that holds only the gas detector matches
        // nothing, so the count is 0.
        choose(tab, R.id.spinner_area, 2);
        AppHost.await(() -> list.getAdapter().getItemCount() == 0);
        // Resetting both filters to row 0 brings all three devices back.
        choose(tab, R.id.spinner_area, 0);
        choose(tab, R.id.spinner_category, 0);
        AppHost.await(() -> list.getAdapter().getItemCount() == 3);

        // a device opens its own page
        for (int i = 0; i < 3; i++) {
            if (text(row(list, i), R.id.tv_name).equals(main.getString(R.string.device_default_name_GM_WL))) {
                row(list, i).findViewById(R.id.item_content).performClick();
            }
        }
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(CombustibleGasDetectorDetailActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("home-tab-gas", page.getStringExtra("deviceId"));
    }

    @Test
    public void deviceRouteOpensThePageOfTheType() {
        // Any running activity works as the source, since only the intents it starts are read.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Object[][] table = {
                {"SW_TW", ThreeKeysSwitchDetailActivity.class}, {"SW_OR3", ThreeKeysSwitchDetailActivity.class},
                {"SW_WL4", WLMetalSwitch1DetailActivity.class}, {"IC_WL2", CurtainWL2DetailActivity.class},
                {"LC_AH", WozailockDetailActivity.class}, {"GW_TH", GatewayDetailActivity.class},
        };
        for (Object[] t : table) {
            DeviceRoute.startDetailActivity(from, (String) t[0], "d-" + t[0]);
            Intent page = shadowOf(from).getNextStartedActivity();
            assertEquals((String) t[0], ((Class<?>) t[1]).getName(), page.getComponent().getClassName());
            assertEquals("d-" + t[0], page.getStringExtra("deviceId"));
        }
        // unknown or lower-case types, and a missing id, open nothing
        DeviceRoute.startDetailActivity(from, "sw_tw", "d1");
        DeviceRoute.startDetailActivity(from, "XX_YY", "d1");
        DeviceRoute.startDetailActivity(from, "SW_TW", "");
        // One assertNull after three calls covers all of them, because any started intent would
        // still be waiting in the queue.
        assertNull(shadowOf(from).getNextStartedActivity());
    }
}
