/*
 * Shows one lock key's avatar, remark and, for one key role, its validity period, and lets the
 * user change the avatar or the remark. initData reads the key from the fragment arguments and the
 * device id from the host activity, and updateView draws them. A new avatar comes from the camera
 * (after a permission check) or the album, then goes through a square crop. changeAvatar shrinks
 * the crop, uploads it, and changeAvatarUrl saves the returned URL. Each successful save posts a
 * LockKeyEvent, and the EventBus handlers keep the shown key in step with edits and close the page
 * when the key is deleted.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.Manifest;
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
import com.elralio.smarthome.support.util.BitmapUtil;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.ChoosePictureDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LSLockKeyRemarkFragment extends BaseSupportFragment {
    private String deviceId;
    private LockKeyBean lockKeyBean;

    private TitleView titleView;
    private ImageView iv_avatar;
    private View item_edit_avatar;
    private View item_edit_remark;
    private TextView tv_remark;
    private View layout_validity;
    private View item_start_time;
    private TextView tv_start_time;
    private View item_end_time;
    private TextView tv_end_time;
    private View btn_delete;

    private ChoosePictureDialog choosePictureDialog;

    /**
     * Tag for the loading dialog, so the same dialog that was shown can be dismissed in each
     * success and failure callback.
     */
    private static final String GET_DATA = "get_data";

    //Camera permission
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    /**
     * Matched in onRequestPermissionsResult; it shares the value 1 with PORTRAIT_IMAGE_TAKE, which
     * is harmless because they arrive in different callbacks.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;

    //take pictures and pick pictures from the album
    private static final int PORTRAIT_IMAGE_TAKE = 1;
    /**
     * Request codes that onActivityResult uses to route each result: camera, then album, then
     * crop.
     */
    private static final int PORTRAIT_IMAGE_ALBUM = 2;
    private static final int CROP_PICTURE = 3;
    /**
     * The camera writes its full image here, and onActivityResult later reads it back from this
     * fixed path to start the crop.
     */
    private static final String IMAGE_CAPTURE_PATH = FileUtil.getTempDirectoryPath() + "/avatarCache.jpg";
    /**
     * Crop output location; changeAvatar reads the cropped image from the path of this URI.
     */
    private static final String IMAGE_FILE_LOCATION = "file:///" + FileUtil.getTempDirectoryPath() + "/tempCrop.jpg";


    /**
     * Static and set lazily in startCamera, so it is built once and shared by every instance of
     * this fragment.
     */
    private static Uri CAPTURE_IMAGE_URI;

    //crop
    private static final Uri CROP_IMAGE_URI = Uri.parse(IMAGE_FILE_LOCATION);


    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_key_remark;
    }

    @Override
    public boolean isEventBusEnable() {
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
        // Hidden, so this page never offers deletion itself, even though the button has a click
        // listener.
        btn_delete.setVisibility(View.GONE);

        tv_start_time = rootView.findViewById(R.id.tv_start_time);
        tv_end_time = rootView.findViewById(R.id.tv_end_time);

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Read from the host activity's intent, not the arguments; it is used only to match the
        // thingId of a KeyDeletedEvent.
        deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        // May be null if no key was passed; updateView and the avatar click both guard against
        // that and then do nothing.
        lockKeyBean = (LockKeyBean) getArguments().getSerializable("lockKey");
        updateView();
    }


    private void updateView() {
        if (lockKeyBean != null) {
            GlideUtil.loadLockKeyAvatar(_mActivity, lockKeyBean.avatar, iv_avatar);
            tv_remark.setText(lockKeyBean.name);
            // Only role 4 shows the validity section; for any other role it is hidden and the time
            // fields are left untouched.
            if (lockKeyBean.keyRole == 4) {
                layout_validity.setVisibility(View.VISIBLE);
                if (lockKeyBean.startTime != 0) {
                    // Times are stored in seconds and multiplied by 1000 for Calendar; a value of
                    // 0 means unset and shows an empty field.
                    setValidityTimeDateText(lockKeyBean.startTime * 1000, tv_start_time);
                } else {
                    tv_start_time.setText("");
                }
                if (lockKeyBean.endTime != 0) {
                    setValidityTimeDateText(lockKeyBean.endTime * 1000, tv_end_time);
                } else {
                    tv_end_time.setText("");
                }
            } else {
                layout_validity.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == item_edit_avatar) {
            if (lockKeyBean == null) {
                return;
            }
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
        } else if (view == item_edit_remark) {
            // The dialog is prefilled with the remark currently shown, and input is limited to 6
            // characters.
            DialogUtil.getEditDialog(_mActivity, getString(R.string.edit_remark), tv_remark.getText().toString(), getString(R.string.input_remark), new EditDialog.OkCallback() {
                @Override
                public void ok(String text) {
                    changeRemark(text);
                }
            }).lengthLimit(6).show();
        }
    }


    /**
     * 设置有效期的日期
     */
    private void setValidityTimeDateText(long timeStamp, TextView tvDate) {
        // Uses the device's default time zone. Calendar months start at 0, so for example January
        // 5 at 9:03 becomes "2024/01/05 09:03" for that year.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String dateText = "" + year + "/" + getDoubleDigitString(month) + "/" + getDoubleDigitString(day) + " " + getDoubleDigitString(hour) + ":" + getDoubleDigitString(minute);
        tvDate.setText(dateText);
    }

    /**
     * Pads to two digits: 7 gives "07", 12 gives "12".
     */
    private String getDoubleDigitString(int num) {
        return (num > 9 ? "" : "0") + num;
    }


    /**
     * 修改钥匙名
     */
    private void changeRemark(final String text) {
        // An empty remark is ignored and no request is sent.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (lockKeyBean != null) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
            // Sends the current avatar unchanged, so only the name is replaced on the server.
            LockApiUnit.getInstance().saveLockKeyDetails(lockKeyBean.thingId, text, lockKeyBean.userId, lockKeyBean.avatar, null, lockKeyBean.keyId, new CommonApiListener() {
                @Override
                public void onSuccess(Object bean) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(R.string.change_success);
                    // The local copy changes only after the server accepts it. The event posted
                    // next also reaches this fragment's own onEvent, which copies the fields and
                    // refreshes the view.
                    lockKeyBean.name = text;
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


    /**
     * 判断是否有对应的权限，如果有，开启相机，没有/专辑做相应的申请
     */
    private void checkCameraPermission() {
        //验证是否许可权限
        if (ContextCompat.checkSelfPermission(_mActivity, PERMISSION_CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(_mActivity, PERMISSION_CAMERA)) {
                //拒绝过一次权限
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            } else {
                //第一次使用
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            }
        } else {
            // Called only when the permission is already granted; otherwise startCamera runs from
            // onRequestPermissionsResult.
            startCamera();
        }
    }


    /**
     * open the camera
     */
    private void startCamera() {
        // The capture URI is created on first use and then reused for later captures.
        if (CAPTURE_IMAGE_URI == null) {
            CAPTURE_IMAGE_URI = FileUtil.getUriForFile(new File(IMAGE_CAPTURE_PATH));
        }

        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE_IMAGE_URI);
        startActivityForResult(openCameraIntent, PORTRAIT_IMAGE_TAKE);
    }

    /**
     * open an album
     */
    private void startAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PORTRAIT_IMAGE_ALBUM);
    }

    /**
     * @param uri file path
     */
    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a 1:1 JPEG written to CROP_IMAGE_URI rather than returned in
        // the intent, which is why CROP_PICTURE reads that path.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //Crop
        intent.putExtra("crop", "true");
        //Aspect ratio
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CROP_IMAGE_URI);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); //No face recognition
        startActivityForResult(intent, CROP_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            // An empty result array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                ToastUtil.show(R.string.Toast_Permission_Denied);
            }
            return;
        }
        // Only other request codes reach the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; a cancelled or failed step ends the chain here.
        if (resultCode != -1) return;
        if (requestCode == PORTRAIT_IMAGE_TAKE) {
            //***********Nougat The Internet is not allowed to use file://URl*******//
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.detectFileUriExposure();
            }
            //***********Nougat The Internet is not allowed to use file://URl*******//
            startPhotoZoom(Uri.parse("file:///" + IMAGE_CAPTURE_PATH));
        } else if (requestCode == PORTRAIT_IMAGE_ALBUM) {
            // The album may return no intent; in that case no crop is started.
            if (data == null) {
                return;
            }
            startPhotoZoom(data.getData());
        } else if (requestCode == CROP_PICTURE) {
            // The crop result is always read from its fixed output path.
            changeAvatar(CROP_IMAGE_URI.getPath());
        }
    }


    private void changeAvatar(String avatarUrl) {
        String path = avatarUrl;
        File file = new File(path);
        // If the cropped file is missing, the loading dialog and upload still run, using the
        // original path.
        if (file.exists()) {
            try {
                int length;
                try (FileInputStream fis = new FileInputStream(file)) {
                    // For a file stream, available() gives the remaining byte count, so this is
                    // the size in KB; for example, 512000 bytes gives 500.
                    length = fis.available() / 1024;
                }
                WLog.i("User", "changeAvatarStart: " + length + "kb");
                String path1 = path.substring(0, path.lastIndexOf('.')) + "_thumb";
                String path2 = FileUtil.getTempDirectoryPath() + "/thumb.jpg";
                Bitmap thumbBitmap1 = BitmapFactory.decodeFile(path);
                Bitmap thumbBitmap2 = null;
                //保证头像的大小不超过200K
                while (length >= 200) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.8f, 0.8f);
                    thumbBitmap2 = Bitmap.createBitmap(thumbBitmap1, 0, 0, thumbBitmap1.getWidth(), thumbBitmap1.getHeight(), matrix, true);
                    length = (int) (thumbBitmap2.getHeight() * thumbBitmap2.getRowBytes() / 1024);
                    if (length >= 200) {
                        // A result still at or above 200 KB becomes the source for the next pass;
                        // the final, smaller one stays in thumbBitmap2.
                        thumbBitmap1 = thumbBitmap2;
                    }
                    WLog.i("User", "changeAvatar: " + length + "kb");
                }

                File thumbFile2 = new File(path2);
                if (thumbFile2.exists()) {
                    // Removes the previous thumbnail before the new one is saved at the same path.
                    thumbFile2.delete();
                }
                WLog.i("User", "changeAvatarStop: " + length + "kb");
                BitmapUtil.saveBitmap(thumbBitmap2, thumbFile2);

                thumbBitmap1.recycle();
                thumbBitmap2.recycle();
                // From here on, the upload sends the thumbnail instead of the crop.
                path = path2;
                WLog.i("User", "changeAvatar: " + path2);
                WLog.i("User", "changeAvatar: " + length + "kb");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The dialog stays up across both requests and is closed by upload failure or by either
        // callback in changeAvatarUrl.
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        LockApiUnit.getInstance().uploadAvatar(path, new CommonApiListener<AvatarUrlBean>() {
            @Override
            public void onSuccess(AvatarUrlBean data) {
                changeAvatarUrl(data.avatarUrl);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
            }
        });
    }

    private void changeAvatarUrl(final String url) {
        // Keeps the current name and replaces only the avatar with the uploaded URL.
        LockApiUnit.getInstance().saveLockKeyDetails(lockKeyBean.thingId, lockKeyBean.name, lockKeyBean.userId, url, null, lockKeyBean.keyId, new CommonApiListener() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(R.string.change_success);
                lockKeyBean.avatar = url;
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
        // Only actions 0 and 1 refresh the view; this class itself posts 1 after edits and 3 after
        // deletion.
        if (event.action != 0 && event.action != 1) {
            return;
        }
        if (event.lockKeyBean == null) {
            return;
        }
        // A key is matched by keyType together with keyId; only the avatar and name are copied
        // over.
        if (lockKeyBean != null && lockKeyBean.keyType == event.lockKeyBean.keyType && TextUtils.equals(lockKeyBean.keyId, event.lockKeyBean.keyId)) {
            lockKeyBean.avatar = event.lockKeyBean.avatar;
            lockKeyBean.name = event.lockKeyBean.name;
            updateView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(KeyDeletedEvent event) {
        // State 0 is treated as success. Another key's deletion is ignored, while any failure
        // state shows the error toast whatever key it concerns.
        if (event.state == 0) {
            if (event.lockKeyBean == null) {
                return;
            }
            // Also requires the event's thingId to equal this page's device id.
            if (lockKeyBean != null && TextUtils.equals(deviceId, event.thingId) && lockKeyBean.keyType == event.lockKeyBean.keyType && TextUtils.equals(lockKeyBean.keyId, event.lockKeyBean.keyId)) {
                // Re-posts the deletion as action 3 for other subscribers, then closes this page.
                EventBus.getDefault().post(new LockKeyEvent(3, lockKeyBean));
                ToastUtil.show("删除成功");
                pop();
            }
        } else {
            ToastUtil.show("删除失败，请稍后尝试");
        }
    }
}
