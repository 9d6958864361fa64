/*
 * Checks the LS lock page from a new app process. It uses the DT keypad fragment and the DT test's
 * helpers to unlock with the lock's password. The test then reaches the key list without an admin
 * prompt, and adds a temporary user after the missing-name and missing-end-time checks. It changes
 * that user's remark, then reports a lock opening with that user's key and expects the records
 * page to show the new name first.
 */
package com.elralio.smarthome.ui.device.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.aigestudio.wheelpicker.WheelPicker;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyListBean;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.DevicePage;
import com.elralio.smarthome.ui.device.lock.manage.LSLockKeyAddUserFragment;
import com.elralio.smarthome.ui.device.lock.manage.LSLockKeyRemarkFragment;
import com.elralio.smarthome.ui.device.lock.manage.LSLockKeysActivity;
import com.elralio.smarthome.ui.device.lock.manage.LSLockKeysFragment;
import com.elralio.smarthome.ui.device.lock.manage.ValidityTimePickerDialog;
import com.elralio.smarthome.ui.device.lock.record.LSLockRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class LSLockDetailActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void keysUsersRemarksAndRecords() {
        String id = "LS13400000011";
        // 112233 is the lock password; it is the one typed on the keypad below.
        Activity page = DevicePage.open("13400000011", id, "LC_LS", "112233");
        assertTrue(page instanceof LSLockDetailActivity);

        // The unlock button opens the keypad; the lock's password opens it.
        AppHost.click(page, R.id.btn_unlock);
        // The LS page shows the same keypad fragment class as the DT page, so the DT test's
        // helpers apply here.
        View keypad = AppHost.await(() -> ((LSLockDetailActivity) page).findFragment(DTLockKeypadFragment.class).getView());
        DTLockDetailActivityTest.typeOnKeypad(keypad, "112233");
        assertEquals(page.getString(R.string.unlock_success), DTLockDetailActivityTest.unlockResult());
        // Back is used here to leave the result dialog before the title bar is clicked.
        page.onBackPressed();

        ((TitleView) page.findViewById(R.id.title_view)).getRightImage().performClick();
        Activity more = AppHost.follow(page);
        AddFlow.clickText(more, more.getString(R.string.unlock_manage));
        // Unlike the DT lock, no admin password is entered on the way to the key list.
        Activity keys = AppHost.follow(more);
        assertTrue(keys instanceof LSLockKeysActivity);
        LSLockKeysFragment list = AppHost.await(() -> ((LSLockKeysActivity) keys).findFragment(LSLockKeysFragment.class));

        // A temporary user: no name, no end time, then both, from a start time.
        AppHost.await(() -> AddFlow.find(list.getView(), "添加"));
        DevicePage.clickLast(list.getView(), "添加");
        LSLockKeyAddUserFragment add = AppHost.await(() -> ((LSLockKeysActivity) keys).findFragment(LSLockKeyAddUserFragment.class));
        View form = AppHost.await(add::getView);
        TextViewClick ok = () -> ((TitleView) form.findViewById(R.id.title_view)).getRightText().performClick();
        // Saving with the form empty is rejected for the missing name first; once a name is set,
        // the missing end time is rejected next.
        ok.run();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_name)).setText("Carl");
        ok.run();
        assertEquals("请设置失效时间", ShadowToast.getTextOfLatestToast());
        // The start picker has to be a ValidityTimePickerDialog and keeps its default. The end
        // year moves one position on, so the end comes after the start.
        form.findViewById(R.id.item_start_time).performClick();
        Dialog start = ShadowDialog.getLatestDialog();
        assertTrue(start instanceof ValidityTimePickerDialog);
        start.findViewById(R.id.btn_ok).performClick();
        form.findViewById(R.id.item_end_time).performClick();
        Dialog end = ShadowDialog.getLatestDialog();
        ((WheelPicker) end.findViewById(R.id.wheel_year)).setSelectedItemPosition(1);
        end.findViewById(R.id.btn_ok).performClick();
        ok.run();
        AppHost.await(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new user is expected to be the first key the lock returns, and the opening report
        // below uses its id.
        LockKeyBean key = ((LockKeyListBean) AppHost.call(l -> LockApiUnit.getInstance().getLockKeyDetails(id, l))).keys.get(0);
        assertEquals("Carl", key.name);

        // Its remark.
        AddFlow.clickText(list.getView(), "Carl");
        LSLockKeyRemarkFragment remark = AppHost.await(() -> ((LSLockKeysActivity) keys).findFragment(LSLockKeyRemarkFragment.class));
        AppHost.await(remark::getView).findViewById(R.id.item_edit_remark).performClick();
        DevicePage.answer("Dora");
        AppHost.await(() -> "Dora".equals(((LockKeyListBean) AppHost.call(l -> LockApiUnit.getInstance().getLockKeyDetails(id, l))).keys.get(0).name));

        // The lock is opened with that key: the page's records show it.
        Map<String, Object> open = new HashMap<>();
        open.put("State", 1);
        // The key id comes back as a string but goes into the report as an integer; the KeyType 5
        // and State 1 values are the ones the test sends for an opening.
        open.put("KeyID", Integer.parseInt(key.keyId));
        open.put("KeyType", 5);
        AppHost.cloud().deviceReport(id, "LockOpenNotification", open);
        AppHost.click(page, R.id.btn_unlock_record);
        Activity records = AppHost.follow(page);
        assertTrue(records instanceof LSLockRecordActivity);
        androidx.recyclerview.widget.RecyclerView rv = records.findViewById(R.id.rv_list);
        // The list is measured and laid out by hand at 1080 by 1920 on each poll, because its rows
        // exist only after layout.
        String shown = AppHost.await(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            return ((android.widget.TextView) rv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString();
        });
        // The first record has to begin with the key's new remark, Dora, followed by the
        // separator; the rest of the text is not checked.
        assertTrue(shown, shown.startsWith("Dora  |  "));
    }

    /**
     * A local no-argument action that the test uses to press the save button again as needed.
     */
    interface TextViewClick {
        void run();
    }
}
