/*
 * Shows one lock key's avatar, remark and, for keys whose keyRole is 4, its validity start and end
 * times, and lets the user change the avatar or remark or delete the key. An avatar change runs in
 * stages: the camera or the album result goes to the system crop activity, the cropped file is
 * shrunk and uploaded, and the returned URL is saved with the key details. Each successful save
 * updates lockKeyBean and posts a LockKeyEvent. This fragment also subscribes to that event, so
 * the screen is redrawn through onEvent. A deletion is sent as a published command, and its
 * outcome arrives later as a KeyDeletedEvent.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.Manifest;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.AvatarUrlBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.event.lock.KeyDeletedEvent;
import com.elralio.smarthome.support.event.lock.LockKeyEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.BitmapUtil;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.ChoosePictureDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.device.lock.LockCmdHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DTLockKeyRemarkFragment extends BaseSupportFragment {

    private TitleView titleView;
    private ImageView iv_avatar;
    private TextView tv_remark;
    private View item_edit_avatar;
    private View item_edit_remark;

    private View layout_validity;
    private View item_start_time;
    private View item_end_time;
    private TextView tv_start_time;
    private TextView tv_end_time;

    private View btn_delete;

    /**
     * deviceId and token come from the host activity's intent, while lockKeyBean comes from this
     * fragment's arguments.
     */
    private String deviceId;
    private String token;
    private LockKeyBean lockKeyBean;

    // 拍照结果
    private static final int PORTRAIT_IMAGE_TAKE = 1;
    // 选择相册结果
    private static final int PORTRAIT_IMAGE_ALBUM = 2;

    // 裁剪图片结果
    private static final int CROP_PICTURE = 3;
    // 相机权限
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    /**
     * Only needs to be distinct among permission requests, so it may share the value 1 with the
     * activity-result code PORTRAIT_IMAGE_TAKE.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;
    // 加载对话框标记
    private static final String GET_DATA = "get_data";
    // 拍照临时图片
    private static final String IMAGE_CAPTURE_PATH = FileUtil.getTempDirectoryPath() + "/avatarCache.jpg";
    /**
     * Static and created lazily in startCamera, so every instance reuses one URI for the same
     * capture file.
     */
    private static Uri CAPTURE_IMAGE_URI = null;  //拍照得到的原始图片
    private static final String IMAGE_FILE_LOCATION = "file:///" + FileUtil.getTempDirectoryPath() + "/tempCrop.jpg";//temp file
    /**
     * The crop activity writes its output here, and the CROP_PICTURE branch reads the file back
     * from this path.
     */
    private static final Uri CROP_IMAGE_URI = Uri.parse(IMAGE_FILE_LOCATION); //裁剪后的图片

    private ChoosePictureDialog choosePictureDialog;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_key_remark;
    }

    @Override
    public boolean isEventBusEnable() {
        // Needed so the onEvent subscribers below receive lock key events.
        return true;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.remark_manage))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pop();
                    }
                });
        iv_avatar = rootView.findViewById(R.id.iv_avatar);
        tv_remark = rootView.findViewById(R.id.tv_remark);
        item_edit_avatar = rootView.findViewById(R.id.item_edit_avatar);
        item_edit_avatar.setOnClickListener(this);
        item_edit_remark = rootView.findViewById(R.id.item_edit_remark);
        item_edit_remark.setOnClickListener(this);
        layout_validity = rootView.findViewById(R.id.layout_validity);
        item_start_time = rootView.findViewById(R.id.item_start_time);
        item_end_time = rootView.findViewById(R.id.item_end_time);
        btn_delete = rootView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);

        tv_start_time = rootView.findViewById(R.id.tv_start_time);
        tv_end_time = rootView.findViewById(R.id.tv_end_time);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle saveInstanceState) {
        // The ids come from the activity intent, not the arguments, so the host must carry them.
        deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        token = _mActivity.getIntent().getStringExtra("token");
        lockKeyBean = (LockKeyBean) getArguments().getSerializable("lockKey");
        // 初始化布局
        updateView();
    }

    private void updateView() {
        // With no key bean, the view keeps its layout defaults.
        if(lockKeyBean != null) {
            GlideUtil.loadLockKeyAvatar(_mActivity, lockKeyBean.avatar, iv_avatar);
            tv_remark.setText(lockKeyBean.name);
            if (lockKeyBean.keyRole == 4) {
                layout_validity.setVisibility(View.VISIBLE);
                // Times are stored in seconds, with 0 meaning unset; for example, 1700000000
                // becomes 1700000000000 ms before formatting.
                if(lockKeyBean.startTime != 0) {
                    setValidityTimeDateText(lockKeyBean.startTime*1000L, tv_start_time);

                }else {
                    tv_start_time.setText("");
                }
                if(lockKeyBean.endTime != 0) {
                    setValidityTimeDateText(lockKeyBean.endTime*1000L, tv_end_time);
                }else {
                    tv_end_time.setText("");
                }
            }else {
                layout_validity.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClickView(View view) {
        if(view == item_edit_avatar) {
            // Avatar editing needs the key's ids for the later save, so nothing happens without a
            // bean.
            if(lockKeyBean == null) return;
            // 修改密钥头像
            if (null == choosePictureDialog) {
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
        }else if(view == item_edit_remark) {
            // 修改密钥备注
            DialogUtil.getEditDialog(_mActivity, getString(R.string.edit_remark),
                    tv_remark.getText().toString(), getString(R.string.input_remark),
                    new EditDialog.OkCallback() {
                        @Override
                        public void ok(String str) {
                            changeRemark(str);
                        }
                    }).lengthLimit(6).show();
        }else if(view == btn_delete) {
            // Sends the delete command only; the UI reacts when the matching KeyDeletedEvent
            // arrives.
            PublishHelper.publishRequest(LockCmdHelper.createDeleteUserCmd(deviceId, lockKeyBean, token));
        }
    }

    /**
     * Formats epoch milliseconds as year/MM/dd HH:mm in the device's default time zone, with
     * 1-based months.
     */
    private void setValidityTimeDateText(long time, TextView textView) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        textView.setText(year + "/" + getDoubleDigitString(month) + "/" +
                getDoubleDigitString(day) + " " + getDoubleDigitString(h) + ":"
                + getDoubleDigitString(m));
    }

    private String getDoubleDigitString(int number) {
        // Pads single digits, so 7 gives "07" and 12 stays "12".
        return (number > 9 ? "" : "0") + number;
    }

    private void changeRemark(final String text) {
        // An empty remark is ignored, and no request is made.
        if (TextUtils.isEmpty(text)) return;
        if (lockKeyBean != null) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
            // Resends the current avatar with the new name, so the save keeps the other key
            // fields.
            LockApiUnit.getInstance().saveLockKeyDetails(lockKeyBean.thingId, text, lockKeyBean.userId,
                    lockKeyBean.avatar, null, lockKeyBean.keyId, new CommonApiListener() {
                        @Override
                        public void onSuccess(Object o) {
                            DialogUtil.dismissDialog(_mActivity, GET_DATA);
                            ToastUtil.show(R.string.change_success);
                            // The local bean changes only after the server accepts the save; the
                            // posted event then drives updateView through onEvent.
                            lockKeyBean.name = text;
                            EventBus.getDefault().post(new LockKeyEvent(1, lockKeyBean));
                        }

                        @Override
                        public void onFail(int returnCode, String msg) {
                            DialogUtil.dismissDialog(_mActivity, GET_DATA);
                            ToastUtil.show(msg);
                        }
                    });
        }
    }

    // 检查相机权限
    private void checkCameraPermission() {
        int permissionChecked = ContextCompat.checkSelfPermission(_mActivity, PERMISSION_CAMERA);
        if (permissionChecked != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(_mActivity, PERMISSION_CAMERA)) {
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            } else {
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            }
        } else {
            // 有相机权限，拍照
            startCamera();
        }
    }

    // 拍照
    private void startCamera() {
        if(null == CAPTURE_IMAGE_URI) {
            CAPTURE_IMAGE_URI = FileUtil.getUriForFile(new File(IMAGE_CAPTURE_PATH));
        }
        //调用系统相机
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //设置拍照结果存放路径
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE_IMAGE_URI);
        // The camera writes the full image to CAPTURE_IMAGE_URI, so the result Intent carries no
        // picture data.
        startActivityForResult(intentCamera, PORTRAIT_IMAGE_TAKE);
    }

    // 选择相册
    private void startAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PORTRAIT_IMAGE_ALBUM);
    }

    /**
     * 图片裁剪
     */
    public void startPhotoZoom(Uri uri) {
        // Asks for a square crop (aspectX and aspectY of 1) saved as JPEG to CROP_IMAGE_URI, with
        // return-data false so the image is written to that file instead of returned in the
        // Intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CROP_IMAGE_URI);//图片存放路径
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CROP_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            // An empty grantResults array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 有相机权限，拍照
                startCamera();
            } else {
                ToastUtil.show(R.string.Toast_Permission_Denied);
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped, so the avatar flow stops without feedback.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case PORTRAIT_IMAGE_TAKE:
                    //相机
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.detectFileUriExposure();
                    }
                    // The camera branch reads the capture file by its path rather than through
                    // CAPTURE_IMAGE_URI.
                    startPhotoZoom(Uri.parse("file:///" + IMAGE_CAPTURE_PATH));
                    break;
                case PORTRAIT_IMAGE_ALBUM:
                    //相册
                    if (null != data) {
                        // The album result URI is sent straight to cropping, and a null Intent
                        // ends the flow.
                        startPhotoZoom(data.getData());
                    }
                    break;
                case CROP_PICTURE:
                    changeAvatar(CROP_IMAGE_URI.getPath());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the file is missing or shrinking throws, path keeps its original value and that file is
     * uploaded as is.
     */
    private void changeAvatar(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                int fileSize;
                try {
                    fileSize = fis.available();
                } finally {
                    fis.close();
                }
                WLog.i("User", "changeAvatarStart: " + fileSize / 1024 + "kb");
                Bitmap bmp = BitmapFactory.decodeFile(path);
                String thumbName = path.substring(0, path.lastIndexOf('.')) + "_thumb";
                String thumbPath = FileUtil.getTempDirectoryPath() + "/thumb.jpg";
                Bitmap newBitmap = null;
                // The starting estimate is the compressed file size in KB, but each pass below
                // measures the decoded bitmap instead.
                int bitmapByteCount = fileSize / 1024;
                // 逐步缩小图片直到小于200kb
                while (bitmapByteCount >= 200) {

                    Matrix m = new Matrix();
                    m.postScale(0.8f, 0.8f);

                    newBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);

                    bitmapByteCount = (newBitmap.getRowBytes() * newBitmap.getHeight()) / 1024;
                    if (bitmapByteCount >= 200) {
                        // bmp advances only while the result is still too large, so the last
                        // newBitmap under 200 KB is the one saved.
                        bmp = newBitmap;
                    }
                    WLog.i("User", "changeAvatar: " + bitmapByteCount + "kb");
                }
                File newFile = new File(thumbPath);
                if (newFile.exists()) {
                    newFile.delete();
                }
                WLog.i("User", "changeAvatarStop: " + bitmapByteCount + "kb");
                BitmapUtil.saveBitmap(newBitmap, newFile);
                bmp.recycle();
                newBitmap.recycle();
                // After a successful shrink, the upload uses the thumbnail file instead of the
                // crop output.
                path = thumbPath;
                WLog.i("User", "changeAvatar: " + path);
                WLog.i("User", "changeAvatar: " + bitmapByteCount + "kb");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The loading dialog stays open on upload success and is dismissed only when
        // changeAvatarUrl's save finishes.
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        LockApiUnit.getInstance().uploadAvatar(path, new CommonApiListener<AvatarUrlBean>() {
            @Override
            public void onSuccess(AvatarUrlBean avatarUrlBean) {
                changeAvatarUrl(avatarUrlBean.avatarUrl);
            }

            @Override
            public void onFail(int returnCode, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    private void changeAvatarUrl(final String avatarUrl) {
        // Saves the uploaded URL with the key's current name, so the remark is kept.
        LockApiUnit.getInstance().saveLockKeyDetails(lockKeyBean.thingId, lockKeyBean.name, lockKeyBean.userId,
                avatarUrl, null, lockKeyBean.keyId, new CommonApiListener() {
                    @Override
                    public void onSuccess(Object o) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(R.string.change_success);
                        lockKeyBean.avatar = avatarUrl;
                        EventBus.getDefault().post(new LockKeyEvent(1, lockKeyBean));
                    }

                    @Override
                    public void onFail(int returnCode, String msg) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(msg);
                    }
                });
    }

    // 密钥增删改通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockKeyEvent keyEvent) {
        // Actions 0 and 1 carry updated key data, and a key counts as this one only when both
        // keyType and keyId match.
        if(keyEvent.action == 0 || keyEvent.action == 1) {
            // 密钥修改信息
            if(keyEvent.lockKeyBean == null) return;
            LockKeyBean temp = lockKeyBean;
            if(temp != null && temp.keyType == keyEvent.lockKeyBean.keyType && TextUtils.equals(temp.keyId, keyEvent.lockKeyBean.keyId)) {
                // 修改密钥备注或头像成功
                temp.avatar = keyEvent.lockKeyBean.avatar;
                temp.name = keyEvent.lockKeyBean.name;
                // 更新界面
                updateView();
            }
        }
    }

    // 密钥删除通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(KeyDeletedEvent event) {
        // A non-zero state shows the failure toast without checking which device or key the event
        // is for.
        if(event.state == 0) {
            if(event.lockKeyBean == null) return;
            LockKeyBean temp = lockKeyBean;
            // Success is accepted only for this device and this exact key, so deletions of other
            // keys leave the screen open.
            if(temp != null && TextUtils.equals(deviceId, event.thingId)
                    && temp.keyType == event.lockKeyBean.keyType
                    && TextUtils.equals(temp.keyId, event.lockKeyBean.keyId)) {
                // Posts action 3 with this key before closing, so other subscribers can drop it.
                EventBus.getDefault().post(new LockKeyEvent(3, lockKeyBean));
                ToastUtil.show("删除成功");
                pop();
            }
        }else {
            ToastUtil.show("删除失败，请稍后尝试");
        }
    }
}
