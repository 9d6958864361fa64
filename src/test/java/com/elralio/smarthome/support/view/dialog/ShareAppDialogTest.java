package com.elralio.smarthome.support.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.TapHelp;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.ui.login.RegisterActivityTest;
import com.elralio.smarthome.ui.mine.SettingsActivityTest;
import com.elralio.smarthome.ui.share.ShareAddFragment;
import com.elralio.smarthome.ui.share.ShareAddUserSearchFragment;
import com.elralio.smarthome.ui.share.ShareUsersFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ShareAppDialogTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    private static Dialog inviteSheet(ShareAddUserSearchFragment result) {
        result.getView().findViewById(R.id.btn_invite_download).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareAppDialog && sheet.isShowing());
        return sheet;
    }

    @Test
    public void inviteSomeoneWithoutTheAppToDownloadIt() {
        Activity main = AppHost.signedIn("13100000100");
        AppHost.cloud().deviceAnnounce("A1B2C3D4E5F60100", "SW_WZ1", null, null);
        TapHelp.bind("A1B2C3D4E5F60100", "SW_WZ1");
        // Mine tab, share management, the device, add a share, a phone nobody registered.
        Activity list = SettingsActivityTest.fromMine(main, R.id.item_share_manage);
        RecyclerView rows = list.findViewById(R.id.rv_device_list);
        View row = AppHost.await(() -> rows.getChildCount() > 0 ? rows.getChildAt(0).findViewById(R.id.item_content) : null);
        row.performClick();
        Activity users = AppHost.follow(list);
        ShareUsersFragment usersStep = RegisterActivityTest.shown(users, ShareUsersFragment.class);
        RegisterActivityTest.click(usersStep, R.id.btn_add);
        ShareAddFragment search = RegisterActivityTest.shown(users, ShareAddFragment.class);
        RegisterActivityTest.type(search, R.id.et_phonenumber, "13100000109");
        RegisterActivityTest.click(search, R.id.btn_search);
        ShareAddUserSearchFragment result = RegisterActivityTest.shown(users, ShareAddUserSearchFragment.class);
        assertEquals(View.VISIBLE, result.getView().findViewById(R.id.layout_result_failed).getVisibility());

        // Without WeChat the app says so.
        inviteSheet(result).findViewById(R.id.btn_share_wechat).performClick();
        assertEquals("还未安装微信", ShadowToast.getTextOfLatestToast());

        // With WeChat the download page goes to it, for a chat or for moments.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(MainApplication.getApplication().getPackageManager()).installPackage(weChat);
        for (int button : new int[]{R.id.btn_share_wechat, R.id.btn_share_wechat_circle}) {
            Dialog sheet = inviteSheet(result);
            sheet.findViewById(button).performClick();
            assertTrue(!sheet.isShowing());
            Intent sent = shadowOf(users).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("com.tencent.mm", sent.getPackage());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://download.vendor.example/SmartHomeDownload.html"));
        }
    }
}
