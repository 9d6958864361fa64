/*
 * Lets the user change the remark name and avatar image of one lock key, which arrives in the
 * "lockKey" argument. Tapping the remark row opens an edit dialog, and the text entered is passed
 * to saveLockKeyDetails. Tapping the avatar row offers camera or album; either image goes to the
 * system crop activity, and the cropped output is shrunk, uploaded, and its returned URL saved
 * with saveLockKeyDetails. Both save paths resend every other field from the held LockKeyBean,
 * update that bean only after the server succeeds, and post a LockKeyEvent with action 1.
 */
package com.elralio.smarthome.ui.device.wozailock.manage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.AvatarUrlBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.event.lock.LockKeyEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.BitmapUtil;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.ChoosePictureDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.io.File;
import java.io.FileInputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WozailockKeyRemarkFragment extends BaseSupportFragment {
    /**
     * Tag that pairs each showLoadingDialog with its dismissDialog. Both save flows and the upload
     * use this same tag, so they share one tracked loading dialog.
     */
    private static final String GET_DATA = "get_data";
    /**
     * Activity request codes for the three steps of the avatar flow, which onActivityResult routes
     * on. PERMISSION_CAMERA_REQUEST_CODE is also 1, but it comes back through
     * onRequestPermissionsResult, so the two never meet.
     */
    private static final int PORTRAIT_IMAGE_TAKE = 1;
    private static final int PORTRAIT_IMAGE_ALBUM = 2;
    private static final int CROP_PICTURE = 3;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;
    private static final String PERMISSION_CAMERA = "android.permission.CAMERA";
    private static final String IMAGE_CAPTURE_PATH = FileUtil.getTempDirectoryPath() + "/avatarCache.jpg";
    /**
     * Crop output location: startPhotoZoom passes it as EXTRA_OUTPUT, and the CROP_PICTURE branch
     * reads its path for changeAvatar.
     */
    private static final String IMAGE_FILE_LOCATION = "file:///" + FileUtil.getTempDirectoryPath() + "/tempCrop.jpg";// temp file
    private static final Uri CROP_IMAGE_URI = Uri.parse(IMAGE_FILE_LOCATION);
    /**
     * Built lazily by startCamera. Because it is static, every instance of the fragment reuses the
     * first URI made.
     */
    private static Uri CAPTURE_IMAGE_URI;
    // view
    private TitleView titleView;

    private ImageView iv_avatar;
    private TextView tv_remark;
    private View item_edit_avatar;
    private View item_edit_remark;
    // data
    private LockKeyBean lockKeyBean;
    // dialog
    private ChoosePictureDialog choosePictureDialog;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.remark_manage)).left(R.mipmap.icon_back, v -> pop());

        iv_avatar = rootView.findViewById(R.id.iv_avatar);
        tv_remark = rootView.findViewById(R.id.tv_remark);
        item_edit_avatar = rootView.findViewById(R.id.item_edit_avatar);
        item_edit_avatar.setOnClickListener(this);
        item_edit_remark = rootView.findViewById(R.id.item_edit_remark);
        item_edit_remark.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The key arrives as a Serializable under "lockKey". If it is absent, lockKeyBean stays
        // null, updateView shows nothing, and the avatar row and changeRemark do nothing.
        lockKeyBean = (LockKeyBean) getArguments().getSerializable("lockKey");
        updateView();
    }

    /**
     * Shows the held bean's avatar and remark. It runs at start and again from onEvent after a
     * matching key changes.
     */
    private void updateView() {
        if (lockKeyBean != null) {
            GlideUtil.loadLockKeyAvatar(_mActivity, lockKeyBean.avatar, iv_avatar);
            tv_remark.setText(lockKeyBean.name);
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == item_edit_avatar) {
            if (lockKeyBean == null) {
                return;
            }
            // The dialog and its listener are built on the first tap and reused afterwards;
            // isShowing keeps a second tap from reopening it.
            if (choosePictureDialog == null) {
                choosePictureDialog = new ChoosePictureDialog(_mActivity);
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
            if (!choosePictureDialog.isShowing()) {
                choosePictureDialog.show();
            }
        } else if (v == item_edit_remark) {
            // Prefills the dialog with the remark now shown and caps input with lengthLimit(6);
            // the confirmed text goes to changeRemark.
            DialogUtil.getEditDialog(_mActivity, getString(R.string.edit_remark), tv_remark.getText().toString(),
                    getString(R.string.input_remark), text -> changeRemark(text)).lengthLimit(6).show();
        }
    }

    /**
     * An empty remark is ignored and never sent.
     */
    private void changeRemark(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (lockKeyBean != null) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
            // The server call takes every key field, so the current avatar is sent unchanged
            // alongside the new name.
            LockApiUnit.getInstance().saveLockKeyDetails(lockKeyBean.thingId, text, lockKeyBean.userId, lockKeyBean.avatar, lockKeyBean.keyType, lockKeyBean.keyId, new CommonApiListener() {
                @Override
                public void onSuccess(Object data) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(R.string.change_success);

                    // The bean is changed only after the server accepts, so a failure leaves the
                    // held remark as it was.
                    lockKeyBean.name = text;
                    // Action 1 is one of the two actions onEvent accepts, so any subscriber
                    // holding the same key, this fragment included, refreshes from this post.
                    EventBus.getDefault().post(new LockKeyEvent(1, lockKeyBean));
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(errorMsg);
                }
            });
        }
    }

    /////////////////////////////////////////////////
    // 头像处理
    /////////////////////////////////////////////////
    private void checkCameraPermission() {
        // Both rationale branches make the same request. The answer arrives in
        // onRequestPermissionsResult, which starts the camera if access is granted.
        if (ContextCompat.checkSelfPermission(_mActivity, PERMISSION_CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(_mActivity, PERMISSION_CAMERA)) {
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            } else {
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            }
        } else {
            startCamera();
        }
    }

    /**
     * The camera app saves the full photo to CAPTURE_IMAGE_URI. onActivityResult then reads that
     * file by IMAGE_CAPTURE_PATH rather than from the result intent.
     */
    private void startCamera() {
        if (CAPTURE_IMAGE_URI == null) {
            CAPTURE_IMAGE_URI = FileUtil.getUriForFile(new File(IMAGE_CAPTURE_PATH));
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 将拍取的照片保存到指定URI
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE_IMAGE_URI);
        startActivityForResult(intent, PORTRAIT_IMAGE_TAKE);
    }

    private void startAlbum() {
        // The picked image's URI comes back as the result intent's data and is handed to
        // startPhotoZoom.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PORTRAIT_IMAGE_ALBUM);
    }

    /**
     * 裁剪图片
     */
    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a square 1:1 JPEG written to CROP_IMAGE_URI. Because
        // return-data is false, the image is not in the result intent, and the CROP_PICTURE branch
        // reads the file instead.
        Intent intent = new Intent("com.android.camera.action.CROP");
        //裁剪图片类型文件类型
        intent.setDataAndType(uri, "image/*");
        //发送裁剪信号
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        //裁剪框宽高比
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        //将值设置给我们定义好的Uri
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CROP_IMAGE_URI);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        //启动Activity
        startActivityForResult(intent, CROP_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1 matches PERMISSION_CAMERA_REQUEST_CODE; any other code is handed to the superclass.
        if (requestCode == 1) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String path;
        // Only RESULT_OK moves the flow on. A cancel at any step ends it with nothing uploaded.
        switch (resultCode) {
            case Activity.RESULT_OK: // 返回了图片
                if (requestCode == PORTRAIT_IMAGE_TAKE) {// 拍摄照片
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.detectFileUriExposure();
                    }
                    // The photo is reopened by its plain file path, not by CAPTURE_IMAGE_URI, and
                    // sent on to crop.
                    Uri file_uri = Uri.parse("file:///" + IMAGE_CAPTURE_PATH);
                    startPhotoZoom(file_uri);
                } else if (requestCode == PORTRAIT_IMAGE_ALBUM) { // 相册
                    // A null result intent ends the album path here.
                    if (intent != null) {
                        Uri uri = intent.getData();
                        startPhotoZoom(uri);
                    }
                } else if (requestCode == CROP_PICTURE) {// 剪切后
                    path = CROP_IMAGE_URI.getPath();
                    changeAvatar(path);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 修改头像
     */
    private void changeAvatar(String path) {
        // If the crop file is missing, compression is skipped and the upload below still runs with
        // the original path.
        File imageFile = new File(path);
        if (imageFile.exists()) { // 压缩图片
            try {
                FileInputStream fileInputStream = new FileInputStream(imageFile);
                // available() on a newly opened file stream gives its byte count. For example,
                // 512000 bytes gives kb 500, which enters the loop.
                int kb = fileInputStream.available() / 1024;
                fileInputStream.close();
                WLog.i("User", "changeAvatarStart: " + kb + "kb");

                String thumbPath = path.substring(0, path.lastIndexOf('.')) + "_thumb";
                String compressPath_small = FileUtil.getTempDirectoryPath() + "/thumb.jpg";
                Bitmap bitmap = BitmapFactory.decodeFile(path);//将图片文件转换为bitmap类型
                Bitmap thumbBitmap = null;
                // Each pass scales the current bitmap to 0.8 of its width and height, about 0.64
                // of its pixels. It then re-measures kb as the in-memory size (height times row
                // bytes), not the JPEG size. At 4 bytes per pixel, 1000x1000 becomes 800x800 at
                // 2500 kb, then 640x640 at 1600 kb, repeating until below 200.
                while (kb >= 200) { // 图片大于200kb执行压缩
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.8f, 0.8f);
                    thumbBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    kb = (thumbBitmap.getHeight() * thumbBitmap.getRowBytes()) / 1024;
                    if (kb >= 200) {
                        // Only a result still at or above 200 kb replaces bitmap. The final small
                        // thumbBitmap and the previous bitmap therefore both stay referenced, and
                        // both are recycled below.
                        bitmap = thumbBitmap;
                    }
                    WLog.i("User", "changeAvatar: " + kb + "kb");
                }
                File file = new File(compressPath_small);
                if (file.exists()) {
                    file.delete();
                }
                WLog.i("User", "changeAvatarStop: " + kb + "kb");
                // The smallest bitmap is written to the fixed thumb.jpg, replacing any earlier
                // file there, and that path then replaces the crop path for the upload.
                BitmapUtil.saveBitmap(thumbBitmap, file);
                bitmap.recycle();
                thumbBitmap.recycle();
                path = compressPath_small;
                WLog.i("User", "changeAvatar: " + path);
                WLog.i("User", "changeAvatar: " + kb + "kb");
            } catch (Exception e) {
                // On any exception, path keeps its last value and the upload still runs, possibly
                // with the uncompressed crop file.
                e.printStackTrace();
            }
        }
        // 上传头像
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        LockApiUnit.getInstance().uploadAvatar(path, new CommonApiListener<AvatarUrlBean>() {
            @Override
            public void onSuccess(AvatarUrlBean data) {
                // The dialog is left open here because changeAvatarUrl continues the same
                // operation and dismisses it.
                changeAvatarUrl(data.avatarUrl);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
            }
        });
    }

    /**
     * Saves the uploaded URL as the key's avatar, with the name and other fields unchanged, then
     * updates the bean and posts the same event as changeRemark.
     */
    private void changeAvatarUrl(String avatarUrl) {
        LockApiUnit.getInstance().saveLockKeyDetails(lockKeyBean.thingId, lockKeyBean.name, lockKeyBean.userId, avatarUrl, lockKeyBean.keyType, lockKeyBean.keyId, new CommonApiListener() {
            @Override
            public void onSuccess(Object data) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(R.string.change_success);

                lockKeyBean.avatar = avatarUrl;
                EventBus.getDefault().post(new LockKeyEvent(1, lockKeyBean));
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockKeyEvent event) {
        // Accepts actions 0 and 1 and matches keys by keyType plus keyId, so events for other keys
        // are ignored.
        if (event.action == 0 || event.action == 1) {
            if (event.lockKeyBean != null && lockKeyBean != null) {
                if (lockKeyBean.keyType == event.lockKeyBean.keyType && TextUtils.equals(lockKeyBean.keyId, event.lockKeyBean.keyId)) {
                    lockKeyBean.avatar = event.lockKeyBean.avatar;
                    lockKeyBean.name = event.lockKeyBean.name;
                    updateView();
                }
            }
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_key_remark;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }
}
