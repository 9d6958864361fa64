/*
 * Checks the DT lock page from a new app process: keypad unlocks, key management and what the page
 * shows from lock reports. The first test enters the password given to DevicePage.open and then a
 * wrong one, reading each outcome from the result dialog. It then goes through the more page and
 * the admin password prompt to the key list, where it adds a temporary user and changes that
 * user's remark, checking each change through LockApiUnit. The second test sends Property and
 * back-lock reports and reads the battery and back-lock labels. The LS lock test reuses
 * typeOnKeypad and unlockResult.
 */
package com.elralio.smarthome.ui.device.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyListBean;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.DevicePage;
import com.elralio.smarthome.ui.device.lock.manage.DTLockKeyAddUserFragment;
import com.elralio.smarthome.ui.device.lock.manage.DTLockKeysActivity;
import com.elralio.smarthome.ui.device.lock.manage.DTLockKeysFragment;
import com.elralio.smarthome.ui.device.wozailock.UnlockResultDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DTLockDetailActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** Types the digits on the shown keypad; the sixth sends the unlock. */
    static void typeOnKeypad(View keypad, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit key is found by its tag; for example, the digit 2 is the view tagged
            // keypad_item2.
            keypad.findViewWithTag("keypad_item" + c).performClick();
        }
    }

    /** The title of the unlock result dialog that the lock's answer shows. */
    static String unlockResult() {
        // Yields null while no result dialog is showing, and the dialog's title once it is. The
        // type check keeps other dialogs from counting.
        return AppHost.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof UnlockResultDialog && d.isShowing() ? ((TextView) d.findViewById(R.id.tv_dialog_title)).getText().toString() : null;
        });
    }

    @Test
    public void keypadUnlocksAndKeysAreManaged() {
        String id = "DT13400000001";
        // 246810 is the lock password the test sets up; the keypad entry, and later the admin
        // prompt, both use it.
        Activity page = DevicePage.open("13400000001", id, "LC_DT", "246810");
        assertTrue(page instanceof DTLockDetailActivity);

        AppHost.click(page, R.id.btn_unlock);
        // The keypad view exists only after its fragment has been created, so it is awaited rather
        // than read at once.
        View keypad = AppHost.await(() -> ((DTLockDetailActivity) page).findFragment(DTLockKeypadFragment.class).getView());
        typeOnKeypad(keypad, "246810");
        assertEquals(page.getString(R.string.unlock_success), unlockResult());
        // Each result dialog is dismissed, so that the next unlockResult cannot find the earlier
        // dialog still showing.
        ShadowDialog.getLatestDialog().dismiss();
        // 111111 differs from the lock password, so the result has to be the failure title.
        typeOnKeypad(keypad, "111111");
        assertEquals(page.getString(R.string.unlock_failed), unlockResult());
        ShadowDialog.getLatestDialog().dismiss();

        // More, then key management behind the admin password.
        ((com.elralio.smarthome.support.view.TitleView) page.findViewById(R.id.title_view)).getRightImage().performClick();
        Activity more = AppHost.follow(page);
        AddFlow.clickText(more, more.getString(R.string.unlock_manage));
        // Key management asks for the admin password first; the same password is entered in that
        // prompt.
        DevicePage.answer("246810");
        Activity keys = AppHost.follow(more);
        assertTrue(keys instanceof DTLockKeysActivity);

        // A temporary user: the add entry of the temporary section.
        DTLockKeysFragment list = AppHost.await(() -> ((DTLockKeysActivity) keys).findFragment(DTLockKeysFragment.class));
        // The short run lets the key list finish loading before the last add entry, the temporary
        // section's, is clicked.
        AppHost.run(300);
        DevicePage.clickLast(list.getView(), "添加");
        DTLockKeyAddUserFragment add = AppHost.await(() -> ((DTLockKeysActivity) keys).findFragment(DTLockKeyAddUserFragment.class));
        View form = AppHost.await(add::getView);
        ((EditText) form.findViewById(R.id.et_name)).setText("Anna");
        ((EditText) form.findViewById(R.id.et_password)).setText("13579");
        ((com.elralio.smarthome.support.view.TitleView) form.findViewById(R.id.title_view)).getRightText().performClick();
        // The password 13579 has five digits, so saving is refused with a toast and nothing is
        // sent.
        assertEquals("密码必须为六位数", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.et_password)).setText("135790");
        // The start time keeps the picker's default, and the end year moves one position on, so
        // the end comes after the start.
        form.findViewById(R.id.item_start_time).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        form.findViewById(R.id.item_end_time).performClick();
        Dialog end = ShadowDialog.getLatestDialog();
        ((WheelPicker) end.findViewById(R.id.wheel_year)).setSelectedItemPosition(1);
        end.findViewById(R.id.btn_ok).performClick();
        ((com.elralio.smarthome.support.view.TitleView) form.findViewById(R.id.title_view)).getRightText().performClick();
        AppHost.await(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new user is expected to be the first key the lock returns, and that key has keyRole
        // 4.
        LockKeyBean key = ((LockKeyListBean) AppHost.call(l -> LockApiUnit.getInstance().getLockKeyDetails(id, l))).keys.get(0);
        assertEquals("Anna", key.name);
        assertEquals(4, key.keyRole);

        // The new key's remark changes.
        AddFlow.clickText(list.getView(), "Anna");
        com.elralio.smarthome.ui.device.lock.manage.DTLockKeyRemarkFragment remark = AppHost.await(() ->
                ((DTLockKeysActivity) keys).findFragment(com.elralio.smarthome.ui.device.lock.manage.DTLockKeyRemarkFragment.class));
        AppHost.await(remark::getView).findViewById(R.id.item_edit_remark).performClick();
        DevicePage.answer("Berta");
        AppHost.await(() -> "Berta".equals(((LockKeyListBean) AppHost.call(l -> LockApiUnit.getInstance().getLockKeyDetails(id, l))).keys.get(0).name));
    }

    /** The page reads DTLockData from what the lock reports: battery level and back lock. */
    @Test
    public void batteryAndBackLockShowWhatTheLockReports() {
        String id = "DT13400000002";
        Activity page = DevicePage.open("13400000002", id, "LC_DT", "135135");
        // ElectricitLevel 0 is expected to show one label, and level 2 a different one. The same
        // map is reused and changed between the two reports.
        java.util.Map<String, Object> level = new java.util.HashMap<>();
        level.put("ElectricitLevel", 0);
        AppHost.cloud().deviceReport(id, "Property", level);
        AppHost.await(() -> "低".equals(((TextView) page.findViewById(R.id.tv_battery)).getText().toString()));
        // The back-lock notification has no payload; the event name alone sets the label on, and
        // the remove notification turns it off again.
        AppHost.cloud().deviceReport(id, "BackLockNotification", null);
        AppHost.await(() -> page.getString(R.string.back_lock_on).equals(((TextView) page.findViewById(R.id.tv_back_lock)).getText().toString()));
        level.put("ElectricitLevel", 2);
        AppHost.cloud().deviceReport(id, "Property", level);
        AppHost.cloud().deviceReport(id, "BackLockRemoveNotification", null);
        AppHost.await(() -> page.getString(R.string.back_lock_off).equals(((TextView) page.findViewById(R.id.tv_back_lock)).getText().toString()));
        assertEquals("中", ((TextView) page.findViewById(R.id.tv_battery)).getText().toString());
    }
}
