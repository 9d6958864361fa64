/*
 * Tests the record lists: the all-records screen and a single device's record screen. The cloud
 * holds records created from device reports and from running a scene, and each list is filled from
 * it. Helpers bind and name devices, build report properties from key-value pairs, count a
 * device's records straight from the cloud, and count list rows through the RecyclerView adapter.
 * One test checks how each kind of record reads, deletion by long press, and per-device filtering.
 * The other checks paging by scrolling.
 */
package com.elralio.smarthome.ui.record.all;

import static com.elralio.smarthome.TapHelp.dialog;
import static com.elralio.smarthome.TapHelp.find;
import static com.elralio.smarthome.TapHelp.root;
import static com.elralio.smarthome.TapHelp.tap;
import static com.elralio.smarthome.TapHelp.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.TapHelp;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.ui.main.DeviceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class AllRecordActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    private static void named(String id, String type, String name) {
        // Binds the device, renames it in the cloud, then refreshes the local device cache so
        // screens show the new name.
        TapHelp.bind(id, type);
        AppHost.call(l -> DeviceApiUnit.getInstance().modifyDeviceInfo(id, name, l));
        AppHost.call(l -> DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));
    }

    private static Map<String, Object> props(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Reads arguments as key, value pairs; props("Position", 40) gives {Position=40}. An odd
        // count throws on the missing value, and a key that is not a String throws on the cast.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static int cloudRecords(String thingId) {
        DeviceRecordListBean page = (DeviceRecordListBean) AppHost.call(l -> RecordApiUnit.getInstance()
                .getAlarmRecords(thingId, null, null, null, null, "100", "1", l));
        return page.records == null ? 0 : page.records.size();
    }

    private static int rows(Activity a) {
        return ((RecordView) () -> ((RecyclerView) a.findViewById(R.id.rv_list)).getAdapter().getItemCount()).get();
    }

    private interface RecordView {
        int get();
    }

    private static void longTap(View v) {
        // Climbs from the tapped text up to the row's content view, which carries the long-press
        // handler; with no such ancestor, the climb ends in an exception.
        while (v.getId() != R.id.item_content) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        // A short run lets the delete dialog appear before the test looks for it.
        AppHost.run(50);
    }

    @Test
    public void recordsOfEachKindShowForAllAndForOneDeviceAndAreDeleted() {
        Activity main = AppHost.signedIn("13700000020");
        named("sh-rec-gas", "GM_WL", "Gas");
        named("sh-rec-lock", "LC_DT", "Door");
        named("sh-rec-curtain", "IC_WL", "Blind");
        named("sh-rec-sw", "SW_WZ1", "Lamp");
        AppHost.cloud().deviceReport("sh-rec-gas", "Property", props("SensorState", 1));
        AppHost.cloud().deviceReport("sh-rec-lock", "LockOpenNotification", props("State", 1, "KeyID", 7, "KeyType", 2));
        AppHost.cloud().deviceReport("sh-rec-curtain", "Property", props("Position", 40));
        AutomationDetailBean scene = new AutomationDetailBean();
        scene.name = "Morning";
        scene.sceneType = 0;
        ActionBean action = new ActionBean();
        action.uri = "action/thing/setProperty";
        action.thingId = "sh-rec-sw";
        action.identifier = "powerSwitch";
        action.args = new JSONObject();
        action.args.put("PowerSwitch_1", 1);
        scene.actions = new ArrayList<>();
        scene.actions.add(action);
        JSONObject added = (JSONObject) AppHost.call(l -> AutomationApiUnit.getInstance().postAutomationAdd(scene, l));
        // Running the scene adds a scene record whose action targets the switch device, making
        // four records in all with the three reports.
        AppHost.call(l -> AutomationApiUnit.getInstance().postAutomationExecute(added.getString("sceneId"), l));

        // all records: each kind shown as its type says
        Activity all = AppHost.open(new Intent(main, AllRecordActivity.class));
        View screen = root(all);
        AppHost.await(() -> rows(all) == 4);
        assertNotNull(AppHost.await(() -> find(screen, "检测到燃气泄漏")));
        // The lock report's KeyID 7 and KeyType 2 are expected to read as user 7 with the
        // fingerprint-unlock label.
        assertNotNull(find(screen, all.getString(R.string.user) + "7  |  " + all.getString(R.string.unlock_fingerprint)));
        assertNotNull(find(screen, "窗帘开合度调至40%"));
        assertNotNull(find(screen, "Morning"));
        // The scene's row shows its name and the scene label.
        assertNotNull(find(screen, all.getString(R.string.scene)));

        // delete the curtain record
        longTap(find(screen, "窗帘开合度调至40%"));
        // dialog() finds the confirm dialog that the long press opened; its active button confirms
        // the delete.
        tap(dialog().findViewById(R.id.btn_dialog_active));
        AppHost.await(() -> rows(all) == 3);
        assertNull(find(screen, "窗帘开合度调至40%"));
        // The delete reaches the cloud as well, not only the list, which drops from 4 to 3 rows.
        assertEquals(0, cloudRecords("sh-rec-curtain"));

        // one device's records, from its detail screen: the lock's unlock record only
        tapText(root(main), main.getString(R.string.main_tab_device));
        DeviceFragment devices = ((BaseSupportActivity) main).findFragment(DeviceFragment.class);
        tapText(devices.getView(), "Door");
        Activity lock = AppHost.follow(main);
        tap(lock.findViewById(R.id.btn_unlock_record));
        Activity lockRecords = AppHost.follow(lock);
        assertTrue(lockRecords instanceof DeviceRecordActivity);
        // The lock's own list holds only its single unlock record, out of the three that remain.
        AppHost.await(() -> rows(lockRecords) == 1);
        assertNotNull(find(root(lockRecords), all.getString(R.string.user) + "7  |  " + all.getString(R.string.unlock_fingerprint)));
        // the gas detector's alarm (opened as its detail screen's record row does: that screen's
        // endless monitor animation never lets the test looper idle)
        Activity gasRecords = AppHost.open(new Intent(main, DeviceRecordActivity.class).putExtra("deviceId", "sh-rec-gas"));
        AppHost.await(() -> rows(gasRecords) == 1);
        assertNotNull(find(root(gasRecords), "检测到燃气泄漏"));
        longTap(find(root(gasRecords), "检测到燃气泄漏"));
        tap(dialog().findViewById(R.id.btn_dialog_active));
        AppHost.await(() -> rows(gasRecords) == 0);
        assertEquals(0, cloudRecords("sh-rec-gas"));
        // With the last record deleted, the empty-state layout is shown.
        assertEquals(View.VISIBLE, gasRecords.findViewById(R.id.layout_nodata).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        Activity main = AppHost.signedIn("13700000021");
        named("sh-rec-curtain2", "IC_WL", "Blind");
        for (int i = 1; i <= 45; i++) {
            AppHost.cloud().deviceReport("sh-rec-curtain2", "Property", props("Position", i));
        }
        Activity all = AppHost.open(new Intent(main, AllRecordActivity.class));
        // The first page holds 20 of the 45 records.
        AppHost.await(() -> rows(all) == 20);
        RecyclerView list = all.findViewById(R.id.rv_list);
        // A large downward fling reaches the list's end, which loads the next page: 20, then 40,
        // then the last 5.
        list.fling(0, 100000);
        AppHost.await(() -> rows(all) == 40);
        list.fling(0, 100000);
        AppHost.await(() -> rows(all) == 45);
        // newest first, none twice
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (com.elralio.smarthome.support.api.bean.DeviceRecordBean r : ((AllDeviceRecordAdapter) list.getAdapter()).getData()) {
            ids.add(r.alarmId);
        }
        // 45 distinct alarm IDs among 45 rows shows that no page was loaded twice.
        assertEquals(45, ids.size());
        Activity one = AppHost.open(new Intent(main, DeviceRecordActivity.class).putExtra("deviceId", "sh-rec-curtain2"));
        AppHost.await(() -> rows(one) == 20);
        RecyclerView list2 = one.findViewById(R.id.rv_list);
        list2.fling(0, 100000);
        // The single-device screen pages the same way, 20 rows at a time.
        AppHost.await(() -> rows(one) == 40);
    }
}
