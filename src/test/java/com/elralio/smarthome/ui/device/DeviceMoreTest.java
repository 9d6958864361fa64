/*
 * Drives the device settings screen, DeviceMoreActivity, against the cloud reached through
 * AppHost. It renames the device, sets its area, opens its info, follows the rows that depend on
 * the device type, and deletes the device. Each test signs up an account and binds devices with
 * bound, then checks both what the screen shows and what the server returns through cloudDevice.
 * The helpers lay out RecyclerViews so their view holders exist, and list the type-specific rows
 * class by class.
 */
package com.elralio.smarthome.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.PushApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.UserPushInfo;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddActivity;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreAlarmRecord;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreDoorbellRecord;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreLockKeyManage;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreWifiConfig;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreWozailock;
import com.elralio.smarthome.ui.device.lock.manage.LSLockKeysActivity;
import com.elralio.smarthome.ui.main.DeviceFragment;
import com.elralio.smarthome.ui.main.MainActivity;
import com.elralio.smarthome.ui.area.DeviceAreaConfigFragment;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DeviceMoreTest {

    /**
     * Runs before each test, so both tests start right after AppHost.newProcess.
     */
    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * The device is announced to the cloud before it is bound, with the same password for both
     * calls; devices without a password pass null, and the locks here use 123456.
     */
    static void bound(String id, String type, String password) {
        AppHost.cloud().deviceAnnounce(id, type, null, password);
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice(id, type, password, l));
    }

    /**
     * Measures and lays out the list at 1080x8000 so that holders exist for the rows on screen; a
     * position that is not laid out gives a null holder, and reading itemView then throws
     * NullPointerException.
     */
    static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Lists the account's devices from the server, not the app cache, and scans them by id; null
     * means the device is no longer bound, which the delete step relies on.
     */
    static Device cloudDevice(String id) {
        DeviceListBean all = (DeviceListBean) AppHost.call(l -> DeviceApiUnit.getInstance().getDevices(0, l));
        for (Device d : all.things) {
            if (id.equals(d.deviceId)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Opens the name dialog, types the name and confirms; it does not wait, so callers run the
     * looper or await the result.
     */
    static void rename(Activity more, String name) {
        AppHost.click(more, R.id.item_device_name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText(name);
        dialog.findViewById(R.id.btn_dialog_active).performClick();
    }

    /**
     * Keeps only AbstractDeviceMoreView children, in order; the tests reach row k at child index
     * 2k+1, so the camera's two rows are children 1 and 3.
     */
    static List<Class<?>> rows(Activity more) {
        LinearLayout custom = more.findViewById(R.id.layout_custom);
        List<Class<?>> rows = new ArrayList<>();
        for (int i = 0; i < custom.getChildCount(); i++) {
            if (custom.getChildAt(i) instanceof AbstractDeviceMoreView) {
                rows.add(custom.getChildAt(i).getClass());
            }
        }
        return rows;
    }

    /**
     * Opens the settings screen directly from the deviceId extra, skipping the device list and the
     * device page.
     */
    static Activity moreOf(String id) {
        return AppHost.open(new Intent(MainApplication.getApplication(), DeviceMoreActivity.class).putExtra("deviceId", id));
    }

    @Test
    public void aDeviceIsRenamedPlacedDescribedAndDeleted() {
        AppHost.signUp("13200000041", "abc12345");
        bound("home-more-sw", "SW_WZ1", null);
        // The area list later waits for two rows and picks position 1, which the screen then shows
        // as 卧室.
        AppHost.call(l -> AreaApiUnit.getInstance().addArea("卧室", 1, null, l));
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch());
        RecyclerView list = main.findFragment(DeviceFragment.class).getView().findViewById(R.id.rv_device_list);
        AppHost.await(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.item_content).performClick();
        Activity page = AppHost.follow(main);
        ((TitleView) page.findViewById(R.id.title_view)).getRightImage().performClick();
        Activity more = AppHost.follow(page);
        TextView name = more.findViewById(R.id.tv_device_name);
        // A new device is named by the default string resource for its type.
        assertEquals(more.getString(R.string.device_default_name_SW_WZ1), name.getText().toString());

        // an empty name is refused: nothing is sent, the name stays
        rename(more, "");
        // Time for any request to go out; the name stays the same both on screen and on the
        // server.
        AppHost.run(500);
        assertEquals(more.getString(R.string.device_default_name_SW_WZ1), name.getText().toString());
        assertEquals(more.getString(R.string.device_default_name_SW_WZ1), cloudDevice("home-more-sw").getAlias());
        rename(more, "床头灯");
        AppHost.await(() -> "床头灯".equals(name.getText().toString()));
        assertEquals(more.getString(R.string.change_success), ShadowToast.getTextOfLatestToast());
        assertEquals("床头灯", cloudDevice("home-more-sw").getAlias());
        // The renamed device also shows its new name in the device tab's list.
        AppHost.await(() -> "床头灯".equals(((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString()));

        // area: pick the room, OK
        AppHost.click(more, R.id.item_device_area);
        View area = AppHost.await(() -> ((DeviceMoreActivity) more).findFragment(DeviceAreaConfigFragment.class).getView());
        RecyclerView areas = area.findViewById(R.id.rv_list);
        AppHost.await(() -> areas.getAdapter().getItemCount() == 2);
        row(areas, 1).findViewById(R.id.item_content).performClick();
        ((TitleView) area.findViewById(R.id.title_view)).getRightText().performClick();
        TextView areaName = more.findViewById(R.id.tv_device_area);
        AppHost.await(() -> "卧室".equals(areaName.getText().toString()));
        assertEquals("卧室", cloudDevice("home-more-sw").getAreaName());
        AppHost.run(500);

        // info
        AppHost.click(more, R.id.item_device_info);
        // The info fragment shows the device id as its serial number.
        AppHost.await(() -> {
            View info = ((DeviceMoreActivity) more).findFragment(DeviceInfoFragment.class).getView();
            return "home-more-sw".contentEquals(((TextView) info.findViewById(R.id.tv_device_sn)).getText());
        });
        // Back closes the info fragment but keeps the settings screen open for the next steps.
        more.onBackPressed();
        AppHost.run(300);

        // the Wi-Fi row of a Wi-Fi switch opens the Wi-Fi set-up for its type
        assertEquals(List.of(DeviceMoreWifiConfig.class), rows(more));
        ((LinearLayout) more.findViewById(R.id.layout_custom)).getChildAt(1).findViewById(R.id.item_wifi_config).performClick();
        Intent wifi = shadowOf(more).getNextStartedActivity();
        assertEquals(ElralioWifiAddActivity.class.getName(), wifi.getComponent().getClassName());
        // The Wi-Fi set-up is told the device type and that it is reconfiguring, not adding a new
        // device.
        assertEquals("SW_WZ1", wifi.getStringExtra("type"));
        assertTrue(wifi.getBooleanExtra("isWifiConfig", false));

        // delete, confirmed: the device is gone for the account and the screen closes
        AppHost.click(more, R.id.btn_delete_device);
        // Confirming the dialog is what sends the delete; before this, the device stays bound.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        AppHost.await(more::isFinishing);
        assertNull(cloudDevice("home-more-sw"));
        AppHost.await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void theRowsFollowTheDeviceType() {
        AppHost.signUp("13200000042", "abc12345");
        bound("home-more-cam", "CM_YK", null);
        bound("home-more-ls", "LC_LS", "123456");
        bound("home-more-ah", "LC_AH", "123456");
        bound("home-more-th", "SE_TH", null);
        AppHost.follow(AppHost.launch());
        // Waits until the cache holds the last device bound, so that moreOf finds it.
        AppHost.await(() -> MainApplication.getApplication().getDeviceCache().get("home-more-th") != null);

        // camera: alarm records (Dev0701), then doorbell records (Dev0211)
        Activity more = moreOf("home-more-cam");
        assertEquals(List.of(DeviceMoreAlarmRecord.class, DeviceMoreDoorbellRecord.class), rows(more));
        LinearLayout custom = more.findViewById(R.id.layout_custom);
        // Each row passes its own alarmCode: i=0 taps child 1 for Dev0701, and i=1 taps child 3
        // for Dev0211.
        String[] codes = {"Dev0701", "Dev0211"};
        for (int i = 0; i < 2; i++) {
            custom.getChildAt(2 * i + 1).findViewById(R.id.item_wifi_config).performClick();
            Intent records = shadowOf(more).getNextStartedActivity();
            assertEquals(DeviceRecordActivity.class.getName(), records.getComponent().getClassName());
            assertEquals(codes[i], records.getStringExtra("alarmCode"));
            assertEquals("home-more-cam", records.getStringExtra("deviceId"));
            AppHost.run(1100);
        }

        // a lock of type LC_LS: its keys
        more = moreOf("home-more-ls");
        assertEquals(List.of(DeviceMoreLockKeyManage.class), rows(more));
        ((LinearLayout) more.findViewById(R.id.layout_custom)).getChildAt(1).findViewById(R.id.item_wifi_config).performClick();
        // Only the started intent's target is checked; no extras are asserted for the keys page.
        assertEquals(LSLockKeysActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());

        // a lock of type LC_AH: its push switch, turned off on the cloud
        more = moreOf("home-more-ah");
        assertEquals(List.of(DeviceMoreWozailock.class), rows(more));
        SwitchCompat push = more.findViewById(R.id.switch_notification);
        // The switch becomes enabled once the push setting has loaded, and it starts checked.
        AppHost.await(push::isEnabled);
        assertTrue(push.isChecked());
        push.performClick();
        // The tap turns push off; the server's first push entry for the lock must read pushFlag 0.
        AppHost.await(() -> ((UserPushInfo) AppHost.call(l -> PushApiUnit.getInstance().getDevicePushInfo("home-more-ah", l))).pushInfos.get(0).pushFlag == 0);

        // a sensor has no extra rows
        assertTrue(rows(moreOf("home-more-th")).isEmpty());
    }
}
