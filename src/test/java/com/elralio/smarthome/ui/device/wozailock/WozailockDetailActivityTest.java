/*
 * Exercises the detail page of an LC_AY lock bound with a code. It covers the unlock keypad and
 * its result dialogs, a key reported by the lock appearing in key management and getting a remark,
 * that remark showing in the unlock records, and the lock's device info page. Cloud reports play
 * the lock's side, and each navigation is followed to the next activity. The steps build on each
 * other: the record row can show the remark only because the key was reported and renamed before
 * the open notification.
 */
package com.elralio.smarthome.ui.device.wozailock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.lock.LockKeyListBean;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.DevicePage;
import com.elralio.smarthome.ui.device.wozailock.manage.WozailockKeyRemarkFragment;
import com.elralio.smarthome.ui.device.wozailock.manage.WozailockKeysActivity;
import com.elralio.smarthome.ui.device.wozailock.manage.WozailockKeysFragment;
import com.elralio.smarthome.ui.device.wozailock.record.UnlockRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class WozailockDetailActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Clicks the keypad view tagged keypad_item followed by each digit. A digit with no such tag
     * finds no view, and the click then throws NullPointerException.
     */
    static void type(View keypad, String digits) {
        for (char c : digits.toCharArray()) {
            keypad.findViewWithTag("keypad_item" + c).performClick();
        }
    }

    /**
     * Polls the latest dialog until it is an UnlockResultDialog that is showing. The isShowing
     * check skips an earlier dismissed dialog, so the second call waits for the new one.
     */
    static Dialog unlockResult() {
        return AppHost.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof UnlockResultDialog && d.isShowing() ? d : null;
        });
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Measures and lays the list out at 1080 by 1920 inside the poll, because a RecyclerView
     * attaches row views only after layout. It then returns the given view from the first row.
     */
    static TextView firstRow(RecyclerView rv, int id) {
        return AppHost.await(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            return (TextView) rv.getChildAt(0).findViewById(id);
        });
    }

    @Test
    public void keypadKeysRemarkRecordsAndInfo() {
        String id = "AY13400000021";
        Activity page = DevicePage.open("13400000021", id, "LC_AY", "1234567");
        assertTrue(page instanceof WozailockDetailActivity);

        // The keypad: under six digits the unlock key stays off; six to eight send.
        AppHost.click(page, R.id.btn_unlock);
        View keypad = AppHost.await(() -> ((WozailockDetailActivity) page).findFragment(WozailockKeypadFragment.class).getView());
        View unlock = keypad.findViewById(R.id.keypad_item_unlock);
        type(keypad, "12345");
        // Five digits leave unlock disabled; two more make seven, which enables it.
        assertFalse(unlock.isEnabled());
        type(keypad, "67");
        assertTrue(unlock.isEnabled());
        unlock.performClick();
        // The seven digits typed, 1234567, are the code given to DevicePage.open, and they give
        // the success title. The reversed 7654321 below gives the failure title.
        Dialog ok = unlockResult();
        assertEquals(page.getString(R.string.unlock_success), text(ok, R.id.tv_dialog_title));
        AppHost.await(() -> text(ok, R.id.tv_dialog_content).endsWith("的第1次开启"));
        ok.dismiss();
        type(keypad, "7654321");
        unlock.performClick();
        Dialog failed = unlockResult();
        assertEquals(page.getString(R.string.unlock_failed), text(failed, R.id.tv_dialog_title));
        failed.dismiss();

        // A key set on the lock itself; its remark.
        Map<String, Object> key = new HashMap<>();
        // The key is reported as added at the lock with KeyID 7 as a string, key type 1 and role
        // 1.
        key.put("KeyID", "7");
        key.put("KeyType", 1);
        key.put("KeyRole", 1);
        AppHost.cloud().deviceReport(id, "KeyAddedNotification", key);

        AppHost.click(page, R.id.btn_unlock_manage);
        Activity keys = AppHost.follow(page);
        assertTrue(keys instanceof WozailockKeysActivity);
        WozailockKeysFragment list = AppHost.await(() -> ((WozailockKeysActivity) keys).findFragment(WozailockKeysFragment.class));
        // The list labels the key with the key_password string followed by its id, for example the
        // label plus 7.
        String keyName = keys.getString(R.string.key_password) + "7";
        AppHost.await(() -> AddFlow.find(list.getView(), keyName));
        AddFlow.clickText(list.getView(), keyName);
        WozailockKeyRemarkFragment remark = AppHost.await(() -> ((WozailockKeysActivity) keys).findFragment(WozailockKeyRemarkFragment.class));
        AppHost.await(remark::getView).findViewById(R.id.item_edit_remark).performClick();
        DevicePage.answer("Emil");
        // The remark is confirmed through the cloud, not the screen. The test polls the lock's key
        // details until the first key's name equals the remark.
        AppHost.await(() -> "Emil".equals(((LockKeyListBean) AppHost.call(l -> LockApiUnit.getInstance().getLockKeyDetails(id, l))).keys.get(0).name));

        // Unlock records: the lock opened with key 7 (newest first), under its remark.
        Map<String, Object> open = new HashMap<>();
        open.put("State", 1);
        // The open notification gives KeyID 7 as a number, where the add notification used a
        // string.
        open.put("KeyID", 7);
        open.put("KeyType", 1);
        AppHost.cloud().deviceReport(id, "LockOpenNotification", open);
        AppHost.click(page, R.id.btn_unlock_record);
        Activity records = AppHost.follow(page);
        assertTrue(records instanceof UnlockRecordActivity);
        RecyclerView rv = records.findViewById(R.id.rv_list);
        // Records are newest first, so row 0 is this key-7 opening, shown under its remark.
        AppHost.await(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Emil", firstRow(rv, R.id.tv_name).getText().toString());

        // Device info: the lock's own info page.
        ((TitleView) page.findViewById(R.id.title_view)).getRightImage().performClick();
        Activity more = AppHost.follow(page);
        assertTrue(more instanceof DeviceMoreActivity);
        AppHost.click(more, R.id.item_device_info);
        WozailockDeviceInfoFragment info = AppHost.await(() -> ((DeviceMoreActivity) more).findFragment(WozailockDeviceInfoFragment.class));
        // The info fragment's serial number field must show the device id.
        AppHost.await(() -> id.equals(((TextView) info.getView().findViewById(R.id.tv_device_sn)).getText().toString()));
    }
}
