/*
 * Collects the details of a new lock user (name, six-character password, validity start and end,
 * optional avatar), publishes an add-user command through PublishHelper, and finishes when a
 * matching KeyAddedEvent arrives on the EventBus. The key being built lives in lockKeyBean, which
 * initData creates and which the name watcher, both time pickers and the avatar upload fill in.
 * For the avatar, the camera or album result is cropped to a square JPEG at a fixed temporary
 * path, shrunk in memory until under 200 KB, uploaded, and the returned URL is stored. On a
 * successful event the returned keyId is copied in, a LockKeyEvent is posted, the details are
 * saved to the server, and the screen closes.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.AvatarUrlBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.event.lock.KeyAddedEvent;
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
import com.elralio.smarthome.ui.device.lock.LockCmdHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * updateView, which initData calls, writes to the views looked up in initView, so initView must
 * have run before initData.
 */
public class DTLockKeyAddUserFragment extends BaseSupportFragment {

    // Title View
    private TitleView titleView;
    // 数据
    private String deviceId;
    /**
     * Passed unchanged into the add-user command built by LockCmdHelper.
     */
    private String token;
    /**
     * Single key being assembled on this screen; startTime and endTime hold seconds, and 0 in
     * either means not yet chosen.
     */
    private LockKeyBean lockKeyBean;
    // View
    private ImageView iv_avatar;
    private View item_edit_avatar;
    private EditText et_name;
    private EditText et_password;
    private View item_start_time;
    private TextView tv_start_time;
    private View item_end_time;
    private TextView tv_end_time;
    private View btn_delete;

    // 头像
    private ChoosePictureDialog choosePictureDialog;
    /**
     * Fixed camera output path, so each new photo overwrites the previous capture.
     */
    private static final String IMAGE_CAPTURE_PATH = FileUtil.getTempDirectoryPath() + "/avatarCache.jpg";
    /**
     * Static and built lazily in startCamera, so once set it is reused by every later instance in
     * the same process.
     */
    private static Uri CAPTURE_IMAGE_URI;
    private static final String IMAGE_FILE_LOCATION = "file:///" + FileUtil.getTempDirectoryPath() + "/tempCrop.jpg";
    /**
     * The crop activity writes here, and the CROP_PICTURE result reads the same path back.
     */
    private static final Uri CROP_IMAGE_URI = Uri.parse(IMAGE_FILE_LOCATION);

    // 权限
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    /**
     * Matched in onRequestPermissionsResult to tell the camera request apart from others.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 0x01;
    // 请求码
    private static final int PORTRAIT_IMAGE_TAKE = 1; // 拍照
    private static final int PORTRAIT_IMAGE_ALBUM = 2; // 从相册中选择
    private static final int CROP_PICTURE = 3; // 剪裁
    // TAG
    private static final String GET_DATA = "get_data";

    @Override
    @SuppressLint("SetTextI18n")
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // Back simply pops the screen; the right-hand OK action runs the validation and publishing
        // in addUser.
        titleView.title("添加用户")
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pop();
                    }
                })
                .right(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addUser();
                    }
                });

        iv_avatar = rootView.findViewById(R.id.iv_avatar);
        et_name = rootView.findViewById(R.id.et_name);
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors every edit into the bean; addUser later overwrites it with the trimmed
                // text.
                lockKeyBean.name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_password = rootView.findViewById(R.id.et_password);
        item_edit_avatar = rootView.findViewById(R.id.item_edit_avatar);
        item_edit_avatar.setOnClickListener(this);
        item_start_time =  rootView.findViewById(R.id.item_start_time);
        item_start_time.setOnClickListener(this);
        item_end_time =  rootView.findViewById(R.id.item_end_time);
        item_end_time.setOnClickListener(this);
        btn_delete = rootView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
        // Hidden because this screen only adds a user, so there is nothing to delete yet.
        btn_delete.setVisibility(View.GONE);

        tv_start_time = rootView.findViewById(R.id.tv_start_time);
        tv_end_time = rootView.findViewById(R.id.tv_end_time);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_dtlock_key_add_user;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // Both values come from the hosting activity's intent extras, so the same ids apply to
        // every fragment in that activity.
        deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        token = _mActivity.getIntent().getStringExtra("token");

        lockKeyBean = new LockKeyBean();
        lockKeyBean.thingId = deviceId;
        // Every user added through this screen gets this same fixed role value.
        lockKeyBean.keyRole = 4;

        updateView();
    }

    @SuppressLint("SetTextI18n")
    private void updateView() {
        if (lockKeyBean != null) {
            // 加载头像
            GlideUtil.loadLockKeyAvatar(_mActivity, lockKeyBean.avatar, iv_avatar);
            // 用户名
            et_name.setText(lockKeyBean.name);
            // A zero time means unset and shows an empty label; stored seconds are multiplied back
            // to milliseconds for Calendar.
            if (lockKeyBean.startTime != 0) {
                setValidityTimeDateText(lockKeyBean.startTime * 1000, tv_start_time); // 乘1000转化为ms
            } else {
                tv_start_time.setText("");
            }
            if (lockKeyBean.endTime != 0) {
                setValidityTimeDateText(lockKeyBean.endTime * 1000, tv_end_time); // 乘1000转化为ms
            } else {
                tv_end_time.setText("");
            }
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == item_edit_avatar) {
            // 检查数据
            if (lockKeyBean == null) return;
            // The dialog is created once per fragment and reused; taking a photo goes through the
            // permission check first, while the album is opened directly.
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
            // Avoids showing the same dialog twice if the item is tapped again while it is open.
            if (!choosePictureDialog.isShowing()) {
                choosePictureDialog.show();
            }
        } else if (v == item_start_time) {
            // A fresh picker is built on every tap, so no state carries over between picks.
            ValidityTimePickerDialog startTimePickerDialog = new ValidityTimePickerDialog(_mActivity);
            startTimePickerDialog.setOnTimePickListener(new ValidityTimePickerDialog.OnTimePickListener() {
                @Override
                public void onTimePick(long time) {
                    // Example: a pick of 1700000000500 ms becomes 1700000000 s, and the sub-second
                    // remainder is dropped; if an end time exists, a start equal to or after it is
                    // refused and the old value and label stay as they were.
                    long seconds = time / 1000; // 时间转化为s
                    if (lockKeyBean.endTime != 0) {
                        if (seconds >= lockKeyBean.endTime) {
                            ToastUtil.show("开始时间必须早于失效时间");
                            return;
                        }
                    }
                    lockKeyBean.startTime = seconds;
                    setValidityTimeDateText(time, tv_start_time);
                }
            });
            startTimePickerDialog.show();
        } else if (v == item_end_time) {
            ValidityTimePickerDialog endTimePickerDialog = new ValidityTimePickerDialog(_mActivity);
            endTimePickerDialog.setOnTimePickListener(new ValidityTimePickerDialog.OnTimePickListener() {
                @Override
                public void onTimePick(long time) {
                    long seconds = time / 1000; // 时间转化为s
                    // Mirror of the start check: when a start is set, an end that is equal to or
                    // earlier than it is refused without changing anything.
                    if (lockKeyBean.startTime != 0) {
                        if (seconds <= lockKeyBean.startTime) {
                            ToastUtil.show("失效时间必须晚于开始时间");
                            return;
                        }
                    }
                    lockKeyBean.endTime = seconds;
                    setValidityTimeDateText(time, tv_end_time);
                }
            });
            endTimePickerDialog.show();
        }
    }

    /**
     * Formats in the device's default time zone as year/MM/dd HH:mm, for example month 3, day 7,
     * 9:05 gives "/03/07 09:05" after the year.
     */
    private void setValidityTimeDateText(long time, TextView view) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to show January as 01.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        view.setText("" + year + "/" + getDoubleDigitString(month) + "/" + getDoubleDigitString(day) + " " + getDoubleDigitString(hour) + ":" + getDoubleDigitString(minute));
    }

    /**
     * Pads single digits with a leading zero: 7 gives "07", while 12 stays "12".
     */
    private String getDoubleDigitString(int num) {
        String str = "";
        if (num <= 9) {
            str = str + "0";
        }
        str = str + num;
        return str;
    }

    /**
     * Each check shows its own toast and returns at the first failure, in the order name, password
     * present, password length, start time, end time; the time order itself is already enforced by
     * the pickers. The outcome arrives later as a KeyAddedEvent.
     */
    private void addUser() {
        // 获取数据
        String name = et_name.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        // 数据校验
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("请输入用户名");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show("请输入密码");
            return;
        }
        // Only the length after trimming is checked, so any six characters pass.
        if (password.length() != 6) {
            ToastUtil.show("密码必须为六位数");
            return;
        }
        if (lockKeyBean.startTime == 0) {
            ToastUtil.show("请设置开始时间");
            return;
        }
        if (lockKeyBean.endTime == 0) {
            ToastUtil.show("请设置失效时间");
            return;
        }
        lockKeyBean.name = name;
        // The password travels only inside the command and is never stored in lockKeyBean.
        PublishHelper.publishRequest(LockCmdHelper.createAddUserCmd(deviceId, lockKeyBean, token, password));
    }

    // 检查相机权限
    private void checkCameraPermission() {
        // Both rationale branches issue the same request, so the result always comes back through
        // onRequestPermissionsResult.
        int PERMISSION_CAMERA_GRANTED = ContextCompat.checkSelfPermission(_mActivity, PERMISSION_CAMERA);
        // 已授权
        if (PERMISSION_CAMERA_GRANTED == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(_mActivity, PERMISSION_CAMERA)) {
                // 未授权，获取授权
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            } else {
                // 未授权，获取授权
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            }
        }
    }

    // 拍照
    private void startCamera() {
        if (CAPTURE_IMAGE_URI == null)
            CAPTURE_IMAGE_URI = FileUtil.getUriForFile(new File(IMAGE_CAPTURE_PATH));
        // The camera writes the full image to EXTRA_OUTPUT, so onActivityResult reads the file
        // path rather than the returned intent data.
        Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent2.putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE_IMAGE_URI);
        startActivityForResult(intent2, PORTRAIT_IMAGE_TAKE);
    }

    // 从相册选取
    private void startAlbum() {
        Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent1, PORTRAIT_IMAGE_ALBUM);
    }

    // 剪裁照片
    public void startPhotoZoom(Uri uri) {
        // Square crop whose result is written to CROP_IMAGE_URI; return-data is false so the image
        // is read from that file instead of the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1); // 裁剪比例1：1
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CROP_IMAGE_URI);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CROP_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA_REQUEST_CODE:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    startCamera();
                } else {
                    // Permission Denied
                    ToastUtil.show(R.string.Toast_Permission_Denied);
                }
                break;
            default:
                // Any other request code is handed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from any of the three steps are ignored, leaving the avatar
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PORTRAIT_IMAGE_TAKE:
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    if (Build.VERSION.SDK_INT >= 24) {
                        builder.detectFileUriExposure();
                    }
                    Uri cameraUri = Uri.parse("file:///" + IMAGE_CAPTURE_PATH);
                    startPhotoZoom(cameraUri);
                    break;
                case PORTRAIT_IMAGE_ALBUM:
                    if (data != null) {
                        // The album returns its own URI for the chosen image, which is passed
                        // straight to the cropper.
                        Uri galleryUri = data.getData();
                        startPhotoZoom(galleryUri);
                    }
                    break;
                case CROP_PICTURE:
                    // The cropper writes to the fixed file, so its path is read from the constant
                    // URI rather than from the returned data.
                    String path = CROP_IMAGE_URI.getPath();
                    changeAvatar(path);
                    break;
            }
        }
    }

    //改变当前头像
    private void changeAvatar(String filePath) {
        // A missing file, or any exception while shrinking, makes the original path the one
        // uploaded.
        File iconFile = new File(filePath);
        boolean exists = iconFile.exists();
        String resultPath;
        if (exists) {
            try {
                //获取压缩图片的大小
                FileInputStream fis = new FileInputStream(iconFile);
                // available() serves as the file size estimate, in whole KB: 150000 bytes gives
                // 146.
                int fSize = fis.available() / 1024;
                fis.close();
                WLog.i("User", "changeAvatarStart: " + fSize + "kb");

                //在目录下创建缩略图
                resultPath = FileUtil.getTempDirectoryPath();
                resultPath += "/thumb.jpg";

                //生成新的bitmap
                Bitmap oldBitmap = BitmapFactory.decodeFile(filePath);
                Bitmap newBitmap = null;
                // Each pass scales the current bitmap by 0.8 per side and re-measures its
                // in-memory size as height times row bytes. Example at 4 bytes per pixel: 800x800
                // becomes 640x640, measured as 640*2560/1024 = 1600 KB, so scaling repeats.
                while (fSize >= 200) {
                    Matrix matrix = new Matrix();
                    float scale = 0.8f;
                    matrix.postScale(scale, scale); //长和宽放大缩小的比例
                    newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);
                    fSize = newBitmap.getHeight() * newBitmap.getRowBytes() / 1024;
                    // oldBitmap only advances while still too large, so on exit newBitmap holds
                    // the final image and both are recycled after saving.
                    if (fSize >= 200) oldBitmap = newBitmap;
                    WLog.i("User", "changeAvatar: " + fSize + "kb");
                }

                //防止重复
                File thumbFile = new File(resultPath);
                // Removes the previous thumbnail so the save starts from an empty file.
                if (thumbFile.exists()) {
                    thumbFile.delete();
                }
                //存储到文件系统
                WLog.i("User", "changeAvatarStop: " + fSize + "kb");
                BitmapUtil.saveBitmap(newBitmap, thumbFile);
                //释放bitmap,节省内存
                oldBitmap.recycle();
                newBitmap.recycle();

                WLog.i("User", "changeAvatar: " + resultPath);
                WLog.i("User", "changeAvatar: " + fSize + "kb");

            } catch (Exception e) {
                resultPath = filePath;
                e.printStackTrace();
            }
        } else {
            resultPath = filePath;
        }
        //上传头像
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        LockApiUnit.getInstance().uploadAvatar(resultPath, new CommonApiListener<AvatarUrlBean>() {
            @Override
            public void onSuccess(AvatarUrlBean data) {
                // On success the loading dialog shown above is dismissed here.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Stores the URL and refreshes the view, which reloads the avatar and also
                // rewrites the name field and time labels from the bean.
                DTLockKeyAddUserFragment.this.changeAvatarUrl(data.avatarUrl);
            }

            @Override
            public void onFail(int errno, String error) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(error);
            }
        });
    }

    private void changeAvatarUrl(String avatarUrl) {
        // Only the bean changes here; the URL reaches the server later through saveLockKeyDetails.
        lockKeyBean.avatar = avatarUrl;
        updateView();
    }


    ////////////////////   Subscribe   ////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(KeyAddedEvent event) {
        // State 0 is treated as success. Any other state shows the failure toast when the event
        // belongs to this device.
        if (event.state == 0) {
            // The event must carry a key, this screen must have its bean, and the device ids must
            // match; otherwise a success event is ignored silently.
            if (event.lockKeyBean != null) {
                if (lockKeyBean != null) {
                    if (TextUtils.equals(deviceId, event.thingId)) {
                        // 加上返回的keyId
                        lockKeyBean.keyId = event.lockKeyBean.keyId;
                        // 通知列表添加
                        EventBus.getDefault().post(new LockKeyEvent(2, lockKeyBean));
                        // 在服务器添加内容
                        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
                        // Saves the name, avatar and keyId for this device, passing null for the
                        // other two fields; the screen closes only after this save succeeds, and
                        // on failure it stays open with an error toast although the list has
                        // already been notified.
                        LockApiUnit.getInstance().saveLockKeyDetails(deviceId, lockKeyBean.name, null, lockKeyBean.avatar, null, lockKeyBean.keyId, new CommonApiListener() {
                            @Override
                            public void onSuccess(Object data) {
                                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                                ToastUtil.show("添加成功");
                                pop();
                            }

                            @Override
                            public void onFail(int errno, String error) {
                                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                                ToastUtil.show(error);
                            }
                        });
                    }
                }
            }
        } else if (TextUtils.equals(deviceId, event.thingId)) {
            // Failures are reported only when the event belongs to this screen's device.
            ToastUtil.show("添加失败，请稍后尝试");
        }
    }

}
