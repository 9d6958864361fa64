/*
 * Runs the smart-switch detail pages end to end in one test. An account is signed in with a
 * two-key switch, and one-, three- and four-key switches are then bound to it. Each switch is
 * opened from the device tab. A key press is checked two ways: against the property state the
 * cloud records, and against the image resource the key button shows. Renames go through the
 * shared edit dialog. Cloud reports for a key pressed on the wall and for the online status must
 * reach the page that is already open.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.call;
import static com.elralio.smarthome.AppHost.cloud;
import static com.elralio.smarthome.ui.device.DeviceKit.awaitState;
import static com.elralio.smarthome.ui.device.DeviceKit.editDialog;
import static com.elralio.smarthome.ui.device.DeviceKit.openFromTab;
import static com.elralio.smarthome.ui.device.DeviceKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.ui.device.DeviceKit;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class SwitchPagesTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, read through its
     * Robolectric shadow. The pages show a key's state only through this image, so the assertions
     * compare it with the on and off switch images. A view that is not an ImageView fails the
     * cast.
     */
    private static int image(Activity page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Pages for one to four keys turn each key on and off and rename a key; an empty name is refused. */
    @Test
    public void keysTurnOnAndOffAndAreRenamed() {
        // Only the two-key switch is bound at sign-in. The other three are added in the loop
        // below.
        MainActivity main = DeviceKit.signedInWith("13300000001", "sw2-0001", "SW_WL2");
        String[][] more = {{"sw1-0001", "SW_WL1"}, {"sw3-0001", "SW_WL3"}, {"sw4-0001", "SW_TH2"}};
        // Each pair is a device id and its type code. Each device is announced to the cloud first,
        // then bound to the signed-in account.
        for (String[] d : more) {
            cloud().deviceAnnounce(d[0], d[1], null, null);
            call(l -> DeviceApiUnit.getInstance().bindDevice(d[0], d[1], l));
        }
        // Refreshes the bound-device cache from the network, so the device tab lists the three
        // switches bound above.
        call(l -> DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));

        Activity two = openFromTab(main, "sw2-0001");
        // The page class depends on the type code: SW_WL2 opens the two-key page.
        assertTrue(two instanceof TwoKeysSwitchDetailActivity);
        assertEquals("开关2", text(two, R.id.tv_status2));
        // Pressing key 2 must set only PowerSwitch_2 to 1. Key 1 keeps the off image and a cloud
        // value of 0, which shows the press did not reach the other key.
        two.findViewById(R.id.btn_switch2).performClick();
        awaitState("sw2-0001", "PowerSwitch_2", 1);
        await(() -> image(two, R.id.btn_switch2) == R.mipmap.image_switch_button);
        assertEquals(R.mipmap.image_switch_button_off, image(two, R.id.btn_switch1));
        assertEquals(0, cloud().deviceState("sw2-0001").get("PowerSwitch_1"));
        // A second press on the same key toggles PowerSwitch_2 back to 0, and the image follows.
        two.findViewById(R.id.btn_switch2).performClick();
        awaitState("sw2-0001", "PowerSwitch_2", 0);
        await(() -> image(two, R.id.btn_switch2) == R.mipmap.image_switch_button_off);

        // Renaming key 1 must change only its own label; key 2 keeps its default name.
        two.findViewById(R.id.layout_name1).performClick();
        editDialog("Hall lamp");
        await(() -> text(two, R.id.tv_status1).equals("Hall lamp"));
        assertEquals("开关2", text(two, R.id.tv_status2));
        two.findViewById(R.id.layout_name2).performClick();
        // An empty name raises the refusal toast, and key 2's label stays as it was.
        editDialog("");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("开关2", text(two, R.id.tv_status2));

        Activity one = openFromTab(main, "sw1-0001");
        // SW_WL1 opens the single-key page, which shows state as status text rather than a key
        // image.
        assertTrue(one instanceof SmartSwitchDetailActivity);
        one.findViewById(R.id.btn_switch).performClick();
        awaitState("sw1-0001", "PowerSwitch_1", 1);
        await(() -> text(one, R.id.tv_status).equals(one.getString(R.string.status_open)));

        Activity three = openFromTab(main, "sw3-0001");
        assertTrue(three instanceof ThreeKeysSwitchDetailActivity);
        three.findViewById(R.id.btn_switch3).performClick();
        awaitState("sw3-0001", "PowerSwitch_3", 1);
        await(() -> image(three, R.id.btn_switch3) == R.mipmap.image_switch_button);
        three.findViewById(R.id.layout_name3).performClick();
        editDialog("Fan");
        await(() -> text(three, R.id.tv_status3).equals("Fan"));

        // SW_TH2 maps to the four-key page.
        Activity four = openFromTab(main, "sw4-0001");
        assertTrue(four instanceof FourKeysSwitchDetailActivity);
        four.findViewById(R.id.btn_switch4).performClick();
        awaitState("sw4-0001", "PowerSwitch_4", 1);
        await(() -> image(four, R.id.btn_switch4) == R.mipmap.image_switch_button);
        // a key pressed on the wall shows on the open page
        cloud().deviceReport("sw4-0001", "KeyPress", Collections.singletonMap("EpNum", "1"));
        await(() -> image(four, R.id.btn_switch1) == R.mipmap.image_switch_button);
        four.findViewById(R.id.layout_name4).performClick();
        editDialog("Porch");
        await(() -> text(four, R.id.tv_status4).equals("Porch"));
        // the switch goes off line and comes back
        cloud().deviceReport("sw4-0001", "ThingStatus", Collections.singletonMap("Status", 0));
        await(() -> four.findViewById(R.id.layout_offline).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, four.findViewById(R.id.layout_device).getVisibility());
        cloud().deviceReport("sw4-0001", "ThingStatus", Collections.singletonMap("Status", 1));
        await(() -> four.findViewById(R.id.layout_device).getVisibility() == View.VISIBLE);
    }
}
