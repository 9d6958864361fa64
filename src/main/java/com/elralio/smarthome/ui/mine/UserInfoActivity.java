/*
 * Shows the logged-in user's phone number, nickname and avatar, all read from the stored account
 * JSON, and lets the user change the nickname, the avatar or the password. An avatar change runs
 * as a chain of activity results: the camera (after a CAMERA permission check) or the gallery
 * supplies an image, that image goes to a square crop request that writes a temp file, and the
 * cropped file is shrunk below about 200 KB and uploaded. Both the nickname and avatar requests
 * show a loading dialog tagged GET_DATA, dismiss it in either callback, and call getUserInfo on
 * success. An AccountEvent with action 1 re-reads the stored account and redraws the views.
 */
package com.elralio.smarthome.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.event.AccountEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.BitmapUtil;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.ChoosePictureDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.login.ResetPasswordActivity;

import java.io.File;
import java.io.FileInputStream;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserInfoActivity extends BaseSupportActivity {

    private static final String GET_DATA = "get_data";

    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    /**
     * Used only for the permission callback; it equals PORTRAIT_IMAGE_TAKE without clashing,
     * because permission results and activity results arrive through separate callbacks.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;

    // 跳转到照相页面
    private static final int PORTRAIT_IMAGE_TAKE = 1;
    // 跳转到相册页面
    private static final int PORTRAIT_IMAGE_ALBUM = 2;
    // 跳转到相册裁剪页面
    private static final int CROP_PICTURE = 3;

    /**
     * Static and created lazily in startCamera, so the first instance builds it and every later
     * instance reuses it.
     */
    private static Uri CAPTURE_IMAGE_URI;
    private static final String IMAGE_CAPTURE_PATH = FileUtil.getTempDirectoryPath() + "/avatarCache.jpg";
    private static final String IMAGE_FILE_LOCATION = "file:///" + FileUtil.getTempDirectoryPath() + "/tempCrop.jpg";// 临时存放截剪图片的地址
    /**
     * The crop activity writes to this URI, and the CROP_PICTURE result hands its path to
     * changeAvatar.
     */
    private static final Uri CROP_IMAGE_URI = Uri.parse(IMAGE_FILE_LOCATION);

    private TitleView titleView;
    private ImageView iv_avatar;
    private TextView tv_user_id, tv_user_nickname;
    private View item_user_id, item_edit_avatar, item_edit_nickname, item_edit_password;

    /**
     * Created on the first avatar click and reused afterwards, so its listener is attached only
     * once.
     */
    private ChoosePictureDialog choosePictureDialog;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.edit_user_info)).enableBack(this);
        iv_avatar = findViewById(R.id.iv_avatar);
        tv_user_id = findViewById(R.id.tv_user_id);
        tv_user_nickname = findViewById(R.id.tv_user_nickname);
        item_user_id = findViewById(R.id.item_user_id);
        item_edit_avatar = findViewById(R.id.item_edit_avatar);
        item_edit_nickname = findViewById(R.id.item_edit_nickname);
        item_edit_password = findViewById(R.id.item_edit_password);

        item_user_id.setOnClickListener(this);
        item_edit_avatar.setOnClickListener(this);
        item_edit_nickname.setOnClickListener(this);
        item_edit_password.setOnClickListener(this);

        showUserInfo();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_user_info;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void onClickView(View v) {
        if (v == item_edit_avatar) {
            if (choosePictureDialog == null) {
                choosePictureDialog = new ChoosePictureDialog(this);
                choosePictureDialog.setPopupClickListener(new ChoosePictureDialog.OnPopupClickListener() {
                    @Override
                    public void onTakePhoto() {
                        checkCameraPermission();
                    }

                    @Override
                    public void onAlbum() {
                        startAlbum();
                    }
                });
            }
            // Prevents a repeated tap from calling show on a dialog that is already open.
            if (!choosePictureDialog.isShowing()) {
                choosePictureDialog.show();
            }
        } else if (v == item_edit_nickname) {
            // The dialog is prefilled with the current nickname, and lengthLimit(6) caps what can
            // be entered.
            DialogUtil.getEditDialog(this, getString(R.string.edit_nickname), tv_user_nickname.getText().toString(),
                    getString(R.string.input_nickname), new EditDialog.OkCallback() {
                        @Override
                        public void ok(String content) {
                            changeNickname(content);
                        }
                    }).lengthLimit(6).show();
        } else if (v == item_edit_password) {
            startActivity(new Intent(this, ResetPasswordActivity.class));
        }
    }

    private void showUserInfo() {
        Preference preference = Preference.getPreferences();
        // When no user is logged in, or the stored JSON fails to parse, the views keep their
        // current contents.
        if (preference.isLogin()) {
            UserBean user = null;
            try {
                user = JSON.parseObject(preference.getCurrentAccountInfo(), UserBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (user != null) {
                tv_user_id.setText(user.phone);
                tv_user_nickname.setText(user.nick);
                GlideUtil.loadAvatar(this, user.avatar, iv_avatar);
            }
        }
    }

    private void changeNickname(String newNickname) {
        // A null or empty nickname returns before any dialog or request, so no loading dialog is
        // left open.
        if (TextUtils.isEmpty(newNickname)) {
            return;
        }
        // The GET_DATA tag is the same one both callbacks pass to dismissDialog, which ties each
        // dismissal to this loading dialog.
        DialogUtil.showLoadingDialog(this, GET_DATA);
        UserApiUnit.getInstance().updateUserInfo(newNickname, new CommonApiListener() {
            @Override
            public void onSuccess(Object result) {
                DialogUtil.dismissDialog(UserInfoActivity.this, GET_DATA);
                ToastUtil.show(R.string.change_success);
                getUserInfo();
            }

            @Override
            public void onFail(int errorCode, String message) {
                DialogUtil.dismissDialog(UserInfoActivity.this, GET_DATA);
                ToastUtil.show(message);
            }
        });
    }

    private void getUserInfo() {
        UserApiUnit.getInstance().getUserInfo(new CommonApiListener<UserBean>() {
            @Override
            public void onSuccess(UserBean result) {

            }

            @Override
            public void onFail(int errorCode, String message) {

            }
        });
    }

    /**
     * 请求权限，调用照相机
     */
    private void checkCameraPermission() {
        // When permission is already granted, the camera opens immediately; otherwise the flow
        // continues in onRequestPermissionsResult.
        int permission = ContextCompat.checkSelfPermission(this, PERMISSION_CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            }
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        if (CAPTURE_IMAGE_URI == null) {
            CAPTURE_IMAGE_URI = FileUtil.getUriForFile(new File(IMAGE_CAPTURE_PATH));
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Because EXTRA_OUTPUT is set, the camera saves the image to this URI and does not return
        // it in the result intent, which is why the result handler reads IMAGE_CAPTURE_PATH.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE_IMAGE_URI);
        startActivityForResult(intent, PORTRAIT_IMAGE_TAKE);
    }

    private void startAlbum() {
        // The picked image comes back as a content URI in data.getData().
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PORTRAIT_IMAGE_ALBUM);
    }

    /**
     * 启动图片裁剪，结果保存到临时裁剪文件
     */
    public void startPhotoZoom(Uri uri) {
        // This action is handled by whatever installed app registers it; the request code routes
        // its result to the CROP_PICTURE case.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");//可剪裁
        cropIntent.putExtra("scale", true);//支持缩放
        cropIntent.putExtra("aspectX", 1);//设置剪切框x方向比例
        cropIntent.putExtra("aspectY", 1);//设置剪切框y方向比例
        // With return-data false, no bitmap comes back in the intent; the result is read from the
        // file at CROP_IMAGE_URI.
        cropIntent.putExtra("return-data", false);//不直接返回bitmap
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, CROP_IMAGE_URI);//输出到临时裁剪文件
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(cropIntent, CROP_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            // An empty grantResults array, such as from an interrupted request, counts as a denial
            // and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                ToastUtil.show(R.string.Toast_Permission_Denied);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or any other non-OK result ends the chain at that step, so nothing is cropped
        // or uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case PORTRAIT_IMAGE_TAKE:
                StrictMode.VmPolicy.Builder builder1 = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder1.build());
                if (Build.VERSION.SDK_INT >= 24) {
                    builder1.detectFileUriExposure();
                }
                startPhotoZoom(Uri.parse("file:///" + IMAGE_CAPTURE_PATH));
                break;
            case PORTRAIT_IMAGE_ALBUM:
                // The picker may return no intent; in that case the crop is skipped.
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
                break;
            case CROP_PICTURE:
                changeAvatar(CROP_IMAGE_URI.getPath());
                break;
        }
    }

    private void changeAvatar(String filePath) {
        File file = new File(filePath);
        // If the crop file is missing, shrinking is skipped and the unchanged path is still
        // uploaded below.
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                int size;
                try {
                    // available() on a fresh file stream gives the bytes left to read, which is
                    // used as the file size in KB; for example, a 350 KB file gives 350, which
                    // enters the loop.
                    size = fis.available() / 1024;
                } finally {
                    fis.close();
                }
                WLog.i("User", "changeAvatarStart: " + size + "kb");
                int index = filePath.lastIndexOf('.');
                String fileNameNoExpand = filePath.substring(0, index);
                String newPath = fileNameNoExpand + "_thumb";
                // Every shrink writes to the same fixed thumbnail file, replacing the previous
                // one.
                newPath = FileUtil.getTempDirectoryPath() + "/thumb.jpg";
                Bitmap oldBitmap = BitmapFactory.decodeFile(filePath);
                Bitmap newBitmap = null;
                // 每次缩小到0.8倍，直到小于200KB
                while (size >= 200) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.8f, 0.8f);
                    newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);
                    size = newBitmap.getHeight() * newBitmap.getRowBytes() / 1024;// 位图当前大小(KB)
                    if (size >= 200) {
                        // oldBitmap moves forward only while the result is still too large, so
                        // when the loop exits it holds the last oversized bitmap and newBitmap
                        // holds the final one; both are recycled after saving.
                        oldBitmap = newBitmap;
                    }
                    WLog.i("User", "changeAvatar: " + size + "kb");
                }
                File newFile = new File(newPath);
                // The previous thumbnail is deleted so the save writes a fresh file.
                if (newFile.exists()) {
                    newFile.delete();
                }
                WLog.i("User", "changeAvatarStop: " + size + "kb");
                BitmapUtil.saveBitmap(newBitmap, newFile);
                oldBitmap.recycle();
                newBitmap.recycle();
                WLog.i("User", "changeAvatar: " + newPath);
                WLog.i("User", "changeAvatar: " + size + "kb");
                // From here the upload uses the thumbnail; if an exception occurs before this
                // point, filePath still points at the crop file.
                filePath = newPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The upload runs whether or not shrinking took place.
        DialogUtil.showLoadingDialog(this, GET_DATA);
        UserApiUnit.getInstance().uploadAvatar(filePath, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                DialogUtil.dismissDialog(UserInfoActivity.this, GET_DATA);
                ToastUtil.show(R.string.change_success);
                getUserInfo();
            }

            @Override
            public void onFail(int errorCode, String message) {
                DialogUtil.dismissDialog(UserInfoActivity.this, GET_DATA);
                ToastUtil.show(message);
            }
        });
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountEvent event) {
        // Only action 1 is handled; any other action is ignored.
        switch (event.action) {
            case 1:
                showUserInfo();
                break;
        }
    }

    @Override
    public boolean finishWhenLogout() {
        // Returning true has this screen close when the user logs out.
        return true;
    }

}
