/*
 * Walks the lock add flow from the add page. Two locks are announced, and one is bound by another
 * account in a separate process. A second account then scans three codes in turn. A code of
 * another type is refused by toast. The lock already bound raises a confirm dialog whose cancel
 * starts nothing. The free lock goes through the name, Wi-Fi, press-set tip and result fragments,
 * while a WifiDevice answers the provisioning. Finally, the alias typed on the name screen must
 * appear on the listed device.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.WifiDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WozailockAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * The lock's code is scanned (a code of the other lock type is refused; a lock bound to
     * someone else asks first, cancel stops), then name, Wi-Fi, press-set, waiting, result.
     */
    @Test
    public void aScannedLockIsNamedProvisionedAndBound() throws Exception {
        AppHost.cloud().deviceAnnounce("1000LOCK0001", "LC_AY", null, "123456");
        AppHost.cloud().deviceAnnounce("1000LOCK0002", "LC_AY", null, "123456");
        // The first account binds lock 0002. A new process then starts, so the add page runs clean
        // for the second account.
        AppHost.signUp("13500000041", "abc12345");
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("1000LOCK0002", "LC_AY", l));
        AppHost.newProcess();
        Activity add = AddFlow.addDevice("13500000042");

        AddFlow.tap(add, "LC_AY");
        AddFlow.scanned(add, "2000LOCK0001");
        // A code that does not match the chosen LC_AY type is refused with a toast, and no page is
        // opened.
        assertEquals("二维码与设备类型不符合，无法识别", ShadowToast.getTextOfLatestToast());

        AddFlow.tap(add, "LC_AY");
        AddFlow.scanned(add, "1000LOCK0002");
        View dialog = AppHost.await(() -> AddFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add.getString(R.string.cancel)));
        // The dialog names the owning account by its number with the middle four digits masked.
        assertEquals(String.format(add.getString(R.string.device_have_bean_bound), "135****0041"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString());
        AddFlow.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add.getString(R.string.cancel));
        // Runs the app for 300 ms after cancel, so a late start would show up. No activity may
        // have been started from the add page.
        AppHost.run(300);
        assertNull(shadowOf(add).getNextStartedActivity());

        AddFlow.tap(add, "LC_AY");
        AddFlow.scanned(add, "1000LOCK0001");
        WozailockAddActivity flow = (WozailockAddActivity) AppHost.follow(add);
        View name = AddFlow.screen(flow, WozailockAddInputNameFragment.class);
        ((EditText) name.findViewById(R.id.et_content)).setText("Front door");
        name.findViewById(R.id.btn_next).performClick();
        AddFlow.wifi("Home", "a0:b1:c2:d3:e4:f6", 2412);
        View wifi = AddFlow.screen(flow, WozailockAddWifiFragment.class);
        ((EditText) wifi.findViewById(R.id.et_password)).setText("secret88");
        wifi.findViewById(R.id.btn_next).performClick();
        // The WifiDevice is created before the press-set step, so it is there when the app
        // provisions, and try-with-resources closes it. Its password field records the Wi-Fi
        // password it received.
        try (WifiDevice lock = new WifiDevice("{\"deviceid\":\"1000LOCK0001\",\"type\":\"LC_AY\"}")) {
            AddFlow.screen(flow, WozailockAddPressSetTipFragment.class).findViewById(R.id.btn_next).performClick();
            View result = AddFlow.screen(flow, WozailockAddResultFragment.class);
            assertEquals(flow.getString(R.string.add_success), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
            assertEquals("secret88", lock.password);
            AppHost.run(1500);                   // its announce binds again after the page has gone
        }
        // The alias is checked after the WifiDevice is closed, by polling the device list until it
        // matches.
        AppHost.await(() -> "Front door".equals(AddFlow.listed("1000LOCK0001").getAlias()));
    }
}
