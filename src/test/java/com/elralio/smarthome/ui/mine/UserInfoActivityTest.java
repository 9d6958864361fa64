/*
 * Tests the account screen, opened from the Mine tab's edit button. It checks the shown phone
 * number and nickname edits: an empty name is ignored, and a long name is cut to six characters
 * and shown on both screens. It then checks avatar changes from the album and from the camera,
 * each through a crop step. The helpers stand in for the system: they write large noise JPEGs
 * where a camera or crop app would, feed activity results back to the screen, and poll the cloud
 * user until a new avatar URL appears and download it. The avatar part runs inside the same test,
 * on the same screen instance.
 */
package com.elralio.smarthome.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.ui.login.RegisterActivityTest;
import com.elralio.smarthome.ui.main.MineFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(AppTestRunner.class)
public class UserInfoActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    private static String text(View root, int id) {
        // Reads a TextView's text under the given root; a missing ID or a non-text view throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static UserBean cloudUser() {
        // Fetches the user straight from the cloud, so checks see what was stored, not what the
        // screen shows.
        return (UserBean) AppHost.call(l -> UserApiUnit.getInstance().getUserInfo(l));
    }

    private static void nickname(Activity info, String nick) {
        info.findViewById(R.id.item_edit_nickname).performClick();
        // The nickname editor is taken as the most recent dialog, so it must be the one just
        // opened by the tap above.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText(nick);
        dialog.findViewById(R.id.btn_dialog_active).performClick();
    }

    /** Real bitmaps (NATIVE graphics), so the avatar is truly decoded and shrunk. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheAccountAndChangesNicknameAndAvatar() throws Exception {
        Activity main = AppHost.signedIn("13100000050");
        MineFragment mine = SettingsActivityTest.mineTab(main);
        AppHost.await(() -> "13100000050".equals(text(mine.getView(), R.id.tv_user_name)));
        mine.getView().findViewById(R.id.btn_edit).performClick();
        Activity info = AppHost.follow(main);
        assertEquals("13100000050", text(info.getWindow().getDecorView(), R.id.tv_user_id));

        // An empty name is not sent.
        nickname(info, "");
        AppHost.run(500);
        // A fresh account has no nickname, so a null nick shows that nothing was sent.
        assertNull(cloudUser().nick);
        // The name is cut to 6 characters.
        nickname(info, "小明的智能家居");
        // The seven-character input is expected to be shown and stored as its first six
        // characters.
        AppHost.await(() -> "小明的智能家".equals(text(info.getWindow().getDecorView(), R.id.tv_user_nickname)));
        assertEquals(info.getString(R.string.change_success), ShadowToast.getTextOfLatestToast());
        assertEquals("小明的智能家", cloudUser().nick);
        // The Mine tab picks up the new name too, without being reopened.
        AppHost.await(() -> "小明的智能家".equals(text(mine.getView(), R.id.tv_user_name)));
        avatarFromTheAlbumAndTheCamera(info);
    }

    /** A photo as a camera or a crop app writes it: noise, so it stays big as JPEG. */
    private static void writePhoto(File file, int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Seeded with the size, so a given size yields the same pixels on every run.
        Random random = new Random(size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Any 24-bit colour per pixel; random noise compresses poorly, which keeps the
                // JPEG large.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        // The crop output or camera cache folder may not exist yet.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
    }

    /** Hands the crop screen's result back as Android would, after writing its output. */
    private static void crop(Activity info, Uri expectedSource) throws Exception {
        // The crop request must be the next started-for-result activity after the album or camera
        // result.
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(expectedSource, crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File cropped = new File(out.getPath());
        writePhoto(cropped, 900);
        // A 900 by 900 noise JPEG exceeds 204800 bytes (200 KB), so the later upload being under
        // that size shows that the app shrank it.
        assertTrue(cropped.length() > 200 * 1024);
        // The crop result carries no data intent; the app is expected to read the file it named in
        // EXTRA_OUTPUT.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    private static byte[] cloudAvatar(String before) throws Exception {
        String url = AppHost.await(() -> {
            String a = cloudUser().avatar;
            // Returns null until the avatar is set and differs from the earlier one; await keeps
            // polling and then hands back the URL.
            return a != null && !a.equals(before) ? a : null;
        });
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Part of the test above: the screen keeps its photo paths in static fields made with the first
     * app instance, so this runs on that same instance.
     */
    private static void avatarFromTheAlbumAndTheCamera(Activity info) throws Exception {
        // From the album.
        info.findViewById(R.id.item_edit_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_choose_portrait_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // An invented media URI; the test only checks that the app passes it on unchanged as the
        // crop source.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(info, picked);
        byte[] first = cloudAvatar(null);
        // The uploaded bytes must be non-empty and below the 200 KB that the crop output exceeded.
        assertTrue("shrunk to " + first.length, first.length > 0 && first.length < 200 * 1024);
        AppHost.await(() -> info.getString(R.string.change_success).equals(ShadowToast.getTextOfLatestToast()));
        // Kept so the camera round below waits for an avatar URL other than this one.
        String firstUrl = cloudUser().avatar;

        // With the camera: first refused, then allowed.
        info.findViewById(R.id.item_edit_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_choose_portrait_take_photo).performClick();
        // Hands a denied camera permission straight to the screen's callback, which answers with
        // the denied toast.
        info.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(info.getString(R.string.Toast_Permission_Denied), ShadowToast.getTextOfLatestToast());
        shadowOf(MainApplication.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pops the next recorded started activity; its value is not used.
        shadowOf(info).getNextStartedActivity();
        info.findViewById(R.id.item_edit_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_choose_portrait_take_photo).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertNotNull(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera result carries no data, so the test writes the photo where the app's capture
        // output is expected: avatarCache.jpg in the temp directory.
        File photo = new File(FileUtil.getTempDirectoryPath(), "avatarCache.jpg");
        writePhoto(photo, 700);
        shadowOf(info).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // For the camera path, the crop source is a file URI of that cached photo.
        crop(info, Uri.parse("file:///" + photo.getAbsolutePath()));
        byte[] second = cloudAvatar(firstUrl);
        assertTrue("shrunk to " + second.length, second.length > 0 && second.length < 200 * 1024);
    }
}
