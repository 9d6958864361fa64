/*
 * Builds a new key for one lock, whose device id comes from the hosting activity's intent, and
 * lets the user set its name, avatar and validity window while a six-digit numeric password is
 * generated locally. Confirming validates the inputs and publishes an add-user command through
 * PublishHelper. The device's answer comes back later as a KeyAddedEvent, which copies the new
 * keyId into the bean, posts a LockKeyEvent, saves the name and avatar to the server and closes
 * the screen. The avatar runs from camera or album through a crop step and a shrink loop to an
 * upload that stores the returned URL. Every step shares lockKeyBean, which initData creates and
 * whose times are seconds since the epoch, with 0 meaning unset.
 */
package com.elralio.smarthome.ui.device.lock.manage;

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
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LSLockKeyAddUserFragment extends BaseSupportFragment {
    /**
     * Static, so it is built lazily on the first camera launch and then reused by every later
     * instance; it points at IMAGE_CAPTURE_PATH.
     */
    private static Uri CAPTURE_IMAGE_URI;

    /**
     * The three activity request codes are camera 1, album 2 and crop 3. The camera permission
     * code also equals 1, but it arrives through onRequestPermissionsResult rather than
     * onActivityResult, so the two never collide.
     */
    private static final int CROP_PICTURE = 3;

    /**
     * Tag that pairs each showLoadingDialog with its dismissDialog, for both the avatar upload and
     * the key-details save.
     */
    private static final String GET_DATA = "get_data";
    private static final String PERMISSION_CAMERA = "android.permission.CAMERA";
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;
    private static final int PORTRAIT_IMAGE_ALBUM = 2;
    private static final int PORTRAIT_IMAGE_TAKE = 1;

    /**
     * Fixed temp files: the camera writes its photo here, and the crop step writes to tempCrop.jpg
     * through the file Uri built just below.
     */
    private static final String IMAGE_CAPTURE_PATH = FileUtil.getTempDirectoryPath() + "/avatarCache.jpg";
    private static final String IMAGE_FILE_LOCATION = "file:///" + FileUtil.getTempDirectoryPath() + "/tempCrop.jpg";
    private static final Uri CROP_IMAGE_URI  = Uri.parse(IMAGE_FILE_LOCATION);

    private TitleView titleView;
    private ImageView iv_avatar;
    private EditText et_name;
    private TextView tv_password;
    private TextView btn_another;
    private View item_edit_avatar;
    private View item_start_time;
    private View item_end_time;
    private View btn_delete;
    private TextView tv_start_time;
    private TextView tv_end_time;

    private String deviceId;
    /**
     * The key being assembled. It is non-null once initData has run, and the listeners and event
     * handlers mutate it in place.
     */
    private LockKeyBean lockKeyBean;
    private ChoosePictureDialog choosePictureDialog;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_lslock_key_add_user;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // The left button leaves without saving; the right (OK) button runs addUser, which only
        // publishes the command and does not close the screen.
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
                // Keeps the bean's name in step with every keystroke. The first change comes from
                // updateView's setText, which runs after initData has created the bean.
                lockKeyBean.name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tv_password = rootView.findViewById(R.id.tv_password);
        btn_another = rootView.findViewById(R.id.btn_another);
        btn_another.setOnClickListener(this);
        item_edit_avatar = rootView.findViewById(R.id.item_edit_avatar);
        item_edit_avatar.setOnClickListener(this);
        item_start_time = rootView.findViewById(R.id.item_start_time);
        item_start_time.setOnClickListener(this);
        item_end_time = rootView.findViewById(R.id.item_end_time);
        item_end_time.setOnClickListener(this);
        btn_delete = rootView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
        // The delete entry is found and wired but always hidden on this screen.
        btn_delete.setVisibility(View.GONE);
        tv_start_time = rootView.findViewById(R.id.tv_start_time);
        tv_end_time = rootView.findViewById(R.id.tv_end_time);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle args) {
        // The id may be null if the extra is absent; it is also the value that device events are
        // matched against.
        deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        lockKeyBean = new LockKeyBean();
        lockKeyBean.thingId = deviceId;
        // Every key added from this screen gets role 4.
        lockKeyBean.keyRole = 4;
        // The start defaults to now, truncated to whole seconds; for example 1234567 ms becomes
        // 1234 s.
        lockKeyBean.startTime = System.currentTimeMillis() / 1000;
        // Needs tv_password, so initView must already have run.
        createRandomPassword();
        updateView();
    }

    private void updateView() {
        if(lockKeyBean != null) {
            GlideUtil.loadLockKeyAvatar(_mActivity, lockKeyBean.avatar, iv_avatar);
            et_name.setText(lockKeyBean.name);
            // Stored seconds are multiplied by 1000 because the formatter expects milliseconds; 0
            // leaves the field blank.
            if(lockKeyBean.startTime != 0) {
                setValidityTimeDateText(lockKeyBean.startTime * 1000, tv_start_time);
            } else {
                tv_start_time.setText("");
            }
            if(lockKeyBean.endTime != 0) {
                setValidityTimeDateText(lockKeyBean.endTime * 1000, tv_end_time);
            } else {
                tv_end_time.setText("");
            }
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == item_edit_avatar) {
            if (lockKeyBean == null) {
                return;
            }
            // The dialog is created once and reused on later taps, and it is not shown again if it
            // is already visible.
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

        } else if (v == btn_another) {
            // Only the TextView holds the password; addUser reads it back from there rather than
            // from the bean.
            createRandomPassword();

        } else if (v == item_start_time) {
            ValidityTimePickerDialog pickerDialog = new ValidityTimePickerDialog(_mActivity);
            pickerDialog.setOnTimePickListener(new ValidityTimePickerDialog.OnTimePickListener() {
                @Override
                public void onTimePick(long time) {
                    // The picker returns milliseconds, so they are converted to seconds before
                    // being compared with the bean. A start equal to or after a set end is
                    // rejected; with end 5000, a pick of 5000 is refused.
                    time /= 1000;
                    if(lockKeyBean.endTime != 0 && time >= lockKeyBean.endTime) {
                        ToastUtil.show("开始时间必须早于失效时间");
                        return;
                    }
                    lockKeyBean.startTime = time;
                    setValidityTimeDateText(time * 1000, tv_start_time);
                }
            });
            pickerDialog.show();

        } else if (v == item_end_time) {
            ValidityTimePickerDialog pickerDialog = new ValidityTimePickerDialog(_mActivity);
            pickerDialog.setOnTimePickListener(new ValidityTimePickerDialog.OnTimePickListener() {
                @Override
                public void onTimePick(long time) {
                    time /= 1000;
                    // The end must be strictly later than a set start; with start 5000, a pick of
                    // 5000 is refused and 5001 is accepted.
                    if(lockKeyBean.startTime != 0 && time <= lockKeyBean.startTime) {
                        ToastUtil.show("失效时间必须晚于开始时间");
                        return;
                    }
                    lockKeyBean.endTime = time;
                    setValidityTimeDateText(time * 1000, tv_end_time);
                }
            });
            pickerDialog.show();

        }
    }

    /**
     * Formats a millisecond time in the device's local zone as year/MM/dd HH:mm. Calendar months
     * start at 0, hence the +1, so January shows as 01.
     */
    private void setValidityTimeDateText(long time, TextView textView) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String sb = String.valueOf(year) +
                "/" +
                getDoubleDigitString(month) +
                "/" +
                getDoubleDigitString(day) +
                " " +
                getDoubleDigitString(hour) +
                ":" +
                getDoubleDigitString(minute);
        textView.setText(sb);
    }

    private String getDoubleDigitString(int number) {
        // Pads values below 10 with one zero: 7 gives "07" and 12 gives "12".
        return (number > 9 ? "" : "0") + number;
    }

    private void createRandomPassword() {
        // Six independent digits from 0 to 9, built as a string so leading zeros survive, e.g.
        // 0,4,1,9,3,7 gives "041937".
        Random random = new SecureRandom();
        StringBuilder passwordBuilder = new StringBuilder();
        for(int i = 0; i < 6; i++) {
            passwordBuilder.append(random.nextInt(10));
        }
        tv_password.setText(passwordBuilder);
    }

    private void addUser() {
        // Checks run in order, and the first failing one shows its message and stops, so nothing
        // is published until the name, a six-character password and both times are present.
        String name = et_name.getText().toString().trim();
        String password = tv_password.getText().toString().trim();
        if(TextUtils.isEmpty(name)) {
            ToastUtil.show("请输入用户名");
            return;
        }
        if(TextUtils.isEmpty(password)) {
            ToastUtil.show("请输入密码");
            return;
        }
        if(password.length() != 6) {
            ToastUtil.show("密码必须为六位数");
            return;
        }
        if(lockKeyBean.startTime == 0) {
            ToastUtil.show("请设置开始时间");
            return;
        }
        if(lockKeyBean.endTime == 0) {
            ToastUtil.show("请设置失效时间");
            return;
        }
        lockKeyBean.name = name;
        // The password goes as its own argument beside the bean. Success or failure is not
        // reported here; it arrives later as a KeyAddedEvent.
        PublishHelper.publishRequest(LockCmdHelper.createAddUserCmd(deviceId, lockKeyBean, null, password));
    }

    /*-----------------------------头像处理------------------------------*/

    private void checkCameraPermission() {
        // Both branches make the same request, and the answer is delivered to
        // onRequestPermissionsResult, which starts the camera only on a grant.
        if(ContextCompat.checkSelfPermission(_mActivity, PERMISSION_CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(_mActivity, PERMISSION_CAMERA)) {
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            } else {
                requestPermissions(new String[]{PERMISSION_CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
            }
            return;
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        // The Uri comes from FileUtil.getUriForFile and is passed as EXTRA_OUTPUT, so the camera
        // writes the full image to that file instead of returning it in the result intent.
        if (CAPTURE_IMAGE_URI == null) {
            CAPTURE_IMAGE_URI = FileUtil.getUriForFile(new File(IMAGE_CAPTURE_PATH));
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE_IMAGE_URI);
        startActivityForResult(intent, PORTRAIT_IMAGE_TAKE);
    }

    private void startAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PORTRAIT_IMAGE_ALBUM);
    }

    /**
     * Asks for a square 1:1 crop written as JPEG to CROP_IMAGE_URI, with return-data false, so the
     * result is later read from that file rather than from the intent.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CROP_IMAGE_URI);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, CROP_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            // An empty grantResults array, as when the request is cancelled, is treated the same
            // as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                ToastUtil.show(R.string.Toast_Permission_Denied);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from any of the three steps are ignored, leaving the avatar
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PORTRAIT_IMAGE_TAKE) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                if (Build.VERSION.SDK_INT >= 24) {
                    builder.detectFileUriExposure();
                }
                // The camera wrote to IMAGE_CAPTURE_PATH, so cropping reads that same file rather
                // than the result intent.
                startPhotoZoom(Uri.parse("file:///" + IMAGE_CAPTURE_PATH));
            } else if (requestCode == PORTRAIT_IMAGE_ALBUM) {
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
            }  else if(requestCode == CROP_PICTURE) {
                // The crop output is read from the fixed file path; the result intent is not used.
                changeAvatar(CROP_IMAGE_URI.getPath());
            }
        }
    }

    /**
     * Shrinks the cropped image into a temp thumb.jpg and uploads that. If the file is missing or
     * any step throws, the original path is uploaded instead.
     */
    private void changeAvatar(String path) {
        File file = new File(path);
        if(file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                // available() divided by 1024 is used as the file size in KB to decide whether
                // shrinking is needed.
                int size = fis.available()/1024;
                fis.close();
                WLog.i("User", "changeAvatarStart: " + size + "kb");
                String realPath = path.substring(0, path.lastIndexOf('.')) + "_thumb";
                realPath = FileUtil.getTempDirectoryPath() + "/thumb.jpg";
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                Bitmap bmp = null;
                // shrink by 0.8 until the bitmap is under 200 kb
                while (size>=200){
                    Matrix m=new Matrix();
                    m.postScale(0.8f,0.8f);
                    bmp=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);
                    size= bmp.getHeight()* bmp.getRowBytes()/1024;
                    if(size>=200){
                        // The source only advances while the result is still too large, so bmp
                        // ends as the first scaled bitmap under 200 KB.
                        bitmap=bmp;
                    }
                    WLog.i("User", "changeAvatar: " + size + "kb");
                }
                File f = new File(realPath);
                // Any earlier thumb.jpg is removed before the new bitmap is saved under the same
                // name.
                if (f.exists()) {
                    f.delete();
                }
                WLog.i("User", "changeAvatarStop: " + size + "kb");
                BitmapUtil.saveBitmap(bmp, f);
                bitmap.recycle();
                bmp.recycle();
                WLog.i("User", "changeAvatar: " + realPath);
                WLog.i("User", "changeAvatar: " + size + "kb");
                // From here the upload uses the thumbnail path in place of the crop file.
                path = realPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The loading dialog stays up for the whole upload and is dismissed in both callbacks.
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        LockApiUnit.getInstance().uploadAvatar(path, new CommonApiListener<AvatarUrlBean>() {
            @Override
            public void onSuccess(AvatarUrlBean response) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                changeAvatarUrl(response.avatarUrl);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
            }
        });
    }

    private void changeAvatarUrl(String url) {
        // The server-issued URL becomes the bean's avatar, and updateView reloads the image and
        // refreshes the other fields from the bean.
        lockKeyBean.avatar = url;
        updateView();
    }

    /*-----------------------------设备回调------------------------------*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(KeyAddedEvent event) {
        // State 0 means the device added the key. Any other state shows a failure message, but
        // only when the event carries this screen's device id.
        if(event.state == 0) {
            if(event.lockKeyBean == null || lockKeyBean == null) {
                return;
            }
            // Events for other devices are ignored, so several screens can listen to the same
            // event without interfering.
            if(TextUtils.equals(deviceId, event.thingId)) {
                lockKeyBean.keyId = event.lockKeyBean.keyId;
                // Code 2 and the bean, now carrying the device-assigned keyId, go out to other
                // subscribers before the server save starts.
                EventBus.getDefault().post(new LockKeyEvent(2, lockKeyBean));
                DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
                // Saves the name, avatar and keyId for this device, with null for the other two
                // fields. The screen is popped only when the save succeeds; on failure it stays
                // open and shows the error.
                LockApiUnit.getInstance().saveLockKeyDetails(deviceId, lockKeyBean.name, null, lockKeyBean.avatar, null, lockKeyBean.keyId, new CommonApiListener() {
                    @Override
                    public void onSuccess(Object response) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show("添加成功");
                        pop();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(errorMsg);
                    }
                });
            }
        } else if(TextUtils.equals(deviceId, event.thingId)) {
            ToastUtil.show("添加失败，请稍后尝试");
        }
    }
}
