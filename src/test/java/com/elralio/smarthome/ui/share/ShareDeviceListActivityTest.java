/*
 * Tests device sharing end to end across two accounts, each a phone number with a password.
 * Navigation runs from the Mine tab to the share list, then to a device's share users, the
 * add-by-phone screen and the search result, which holds the share button. The first test checks
 * phone input errors, then shares one device and checks that the second account sees only that
 * device. That account can open the sharer's info but has nothing of its own to share. The test
 * then switches back to the first account to stop the share. The second test picks several devices
 * in batch mode and shares them with one account. The cloud's own share-user count backs each
 * step.
 */
package com.elralio.smarthome.ui.share;

import static com.elralio.smarthome.TapHelp.find;
import static com.elralio.smarthome.TapHelp.root;
import static com.elralio.smarthome.TapHelp.tap;
import static com.elralio.smarthome.TapHelp.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.TapHelp;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.ShareUserListBean;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.main.MineFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ShareDeviceListActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    private static int sharedWith(String deviceId) {
        ShareUserListBean users = (ShareUserListBean) AppHost.call(l -> ShareApiUnit.getInstance().getShareUsers(deviceId, l));
        // Counts the users a device is shared with, straight from the cloud; a null list counts as
        // 0.
        return users.users == null ? 0 : users.users.size();
    }

    private static void named(String id, String type, String name) {
        // Binds, renames and refreshes the cache, so the share screens list the device by its new
        // name.
        TapHelp.bind(id, type);
        AppHost.call(l -> DeviceApiUnit.getInstance().modifyDeviceInfo(id, name, l));
        AppHost.call(l -> DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));
    }

    private static BaseSupportActivity shareList(Activity main) {
        // The Mine tab is found by its label text, then its share-management item opens the share
        // list.
        tapText(root(main), main.getString(R.string.main_tab_mine));
        MineFragment mine = ((BaseSupportActivity) main).findFragment(MineFragment.class);
        tap(mine.getView().findViewById(R.id.item_share_manage));
        return (BaseSupportActivity) AppHost.follow(main);
    }

    /** On the add screen: search the phone, then (if found) share. */
    private static void searchAndShare(BaseSupportActivity host, String phone) {
        // The search result opens as a separate fragment in the same activity, so each step waits
        // for its fragment before using it.
        ShareAddFragment add = AppHost.await(() -> host.findFragment(ShareAddFragment.class));
        ((EditText) add.getView().findViewById(R.id.et_phonenumber)).setText(phone);
        tap(add.getView().findViewById(R.id.btn_search));
        ShareAddUserSearchFragment result = AppHost.await(() -> host.findFragment(ShareAddUserSearchFragment.class));
        // The share button is only tapped once the success layout shows, that is, once the number
        // was found.
        AppHost.await(() -> result.getView().findViewById(R.id.layout_result_success).getVisibility() == View.VISIBLE);
        tap(result.getView().findViewById(R.id.btn_share));
    }

    @Test
    public void aDeviceIsSharedByPhoneUnsharedAndTheOtherAccountSeesIt() {
        // The second account must exist before it can be found by phone; after the sign-up, the
        // process is renewed before the first account signs in.
        AppHost.signUp("13700000011", "abc12345");
        AppHost.newProcess();
        Activity main = AppHost.signedIn("13700000010");
        named("sh-share-1", "SW_WZ1", "Lamp");
        named("sh-share-2", "SW_WZ1", "Fan");
        BaseSupportActivity list = shareList(main);
        assertTrue(list instanceof ShareDeviceListActivity);
        View screen = root(list);
        String none = list.getString(R.string.no_share);
        AppHost.await(() -> find(screen, "Fan"));
        // The label sits beside the device name in the same parent, and reads as not shared yet.
        assertEquals(none, ((android.widget.TextView) ((View) find(screen, "Lamp").getParent()).findViewById(R.id.tv_info)).getText().toString());

        // the lamp's users: none yet; add one by phone. Mistakes first: an unknown number, one's own number.
        tapText(screen, "Lamp");
        BaseSupportActivity users = (BaseSupportActivity) AppHost.follow(list);
        ShareUsersFragment usersFragment = AppHost.await(() -> users.findFragment(ShareUsersFragment.class));
        tap(AppHost.await(() -> find(usersFragment.getView(), users.getString(R.string.add_share))));
        ShareAddFragment add = AppHost.await(() -> users.findFragment(ShareAddFragment.class));
        ((EditText) add.getView().findViewById(R.id.et_phonenumber)).setText("1370000001");
        tap(add.getView().findViewById(R.id.btn_search));
        assertEquals(users.getString(R.string.input_legal_phone_number), ShadowToast.getTextOfLatestToast());
        ((EditText) add.getView().findViewById(R.id.et_phonenumber)).setText("13700000019");
        // A well-formed number with no account behind it shows the failed layout.
        tap(add.getView().findViewById(R.id.btn_search));
        ShareAddUserSearchFragment result = AppHost.await(() -> users.findFragment(ShareAddUserSearchFragment.class));
        AppHost.await(() -> result.getView().findViewById(R.id.layout_result_failed).getVisibility() == View.VISIBLE);
        // Popping the result fragment returns to the add fragment; the short run lets that
        // transaction finish.
        result.pop();
        AppHost.run(200);
        searchAndShare(users, "13700000010");
        // Sharing with one's own number is refused with the toast for that result code, and
        // nothing is shared.
        AppHost.await(() -> users.getString(R.string.http_result_code_40112).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, sharedWith("sh-share-1"));
        users.findFragment(ShareAddUserSearchFragment.class).pop();
        AppHost.run(200);
        searchAndShare(users, "13700000011");
        // The users list shows the new user once the share succeeds.
        AppHost.await(() -> find(usersFragment.getView(), "13700000011"));
        assertEquals(1, sharedWith("sh-share-1"));
        // the device list follows
        AppHost.await(() -> find(screen, String.format(list.getString(R.string.share_to), "13700000011")));

        // the other account sees the device, shared from the first, with the admin's info
        AppHost.newProcess();
        // Signs in the second account through the login API, then launches the app and follows it
        // to its main screen.
        AppHost.call(l -> com.elralio.smarthome.support.api.SSOApiUnit.getInstance().doLoginByPhone("13700000011", "abc12345", l));
        Activity other = AppHost.follow(AppHost.launch());
        // Refreshes the cache from the cloud, so the check sees the shared device and not the
        // unshared one.
        AppHost.call(l -> DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));
        assertNotNull(MainApplication.getApplication().getDeviceCache().get("sh-share-1"));
        assertNull(MainApplication.getApplication().getDeviceCache().get("sh-share-2"));
        BaseSupportActivity otherList = shareList(other);
        View otherScreen = root(otherList);
        tapText(otherScreen, String.format(otherList.getString(R.string.share_from), "13700000010"));
        Activity admin = AppHost.follow(otherList);
        assertTrue(admin instanceof ShareAdminInfoActivity);
        AppHost.await(() -> find(root(admin), "13700000010"));
        // The admin's number appears somewhere on the screen, while the name field holds the
        // viewing account's own number.
        assertEquals("13700000011", ((android.widget.TextView) admin.findViewById(R.id.tv_name)).getText().toString());
        // a device shared with one is not one's to share on
        tap(((TitleView) otherList.findViewById(R.id.title_view)).getRightText());
        BaseSupportActivity otherBatch = (BaseSupportActivity) AppHost.follow(otherList);
        ShareBatchDeviceListFragment none2 = AppHost.await(() -> otherBatch.findFragment(ShareBatchDeviceListFragment.class));
        // The empty-state layout shows, because the only device this account holds was shared with
        // it.
        AppHost.await(() -> none2.getView().findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);

        // back to the first account: unshare
        AppHost.newProcess();
        AppHost.call(l -> com.elralio.smarthome.support.api.SSOApiUnit.getInstance().doLoginByPhone("13700000010", "abc12345", l));
        Activity again = AppHost.follow(AppHost.launch());
        BaseSupportActivity list2 = shareList(again);
        tapText(root(list2), "Lamp");
        BaseSupportActivity users2 = (BaseSupportActivity) AppHost.follow(list2);
        ShareUsersFragment f2 = AppHost.await(() -> users2.findFragment(ShareUsersFragment.class));
        // The stop-share button waits on the user row being loaded.
        tap(AppHost.await(() -> f2.getView().findViewById(R.id.btn_stop_share)));
        AppHost.await(() -> find(f2.getView(), "13700000011") == null);
        assertEquals(users2.getString(R.string.stop_sshare_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sharedWith("sh-share-1"));
    }

    @Test
    public void severalDevicesAreSharedAtOnce() {
        AppHost.signUp("13700000013", "abc12345");
        AppHost.newProcess();
        Activity main = AppHost.signedIn("13700000012");
        named("sh-share-3", "SW_WZ1", "Door light");
        named("sh-share-4", "SW_WZ1", "Hall light");
        named("sh-share-5", "SW_WZ1", "Porch light");
        BaseSupportActivity list = shareList(main);
        tap(((TitleView) list.findViewById(R.id.title_view)).getRightText());
        BaseSupportActivity batch = (BaseSupportActivity) AppHost.follow(list);
        ShareBatchDeviceListFragment devices = AppHost.await(() -> batch.findFragment(ShareBatchDeviceListFragment.class));
        // Selects two of the three devices; the title's right-hand text then moves on to the phone
        // search.
        tapText(devices.getView(), "Door light");
        tapText(devices.getView(), "Porch light");
        tap(((TitleView) devices.getView().findViewById(R.id.title_view)).getRightText());
        searchAndShare(batch, "13700000013");
        // After a batch share the batch screen closes itself.
        AppHost.await(batch::isFinishing);
        assertEquals(batch.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, sharedWith("sh-share-3"));
        assertEquals(0, sharedWith("sh-share-4"));
        // Only the two picked devices are shared; the hall light stays at 0.
        assertEquals(1, sharedWith("sh-share-5"));
        // Back on the share list, the shared devices' labels name the new account.
        AppHost.await(() -> find(root(list), String.format(list.getString(R.string.share_to), "13700000013")));
    }
}
