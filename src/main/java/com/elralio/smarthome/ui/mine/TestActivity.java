/*
 * A debug screen with three buttons: bind a device using the id and type typed into two fields,
 * post a sample door-lock-opened notification, and Base64-decode a fixed string and log how many
 * bytes it yields. All three buttons send clicks to onClickView, which tells them apart by
 * comparing view references.
 */
package com.elralio.smarthome.ui.mine;

import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.notification.NotificationUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;

public class TestActivity extends BaseSupportActivity {

    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private EditText et_device_id, et_device_type;
    private TextView btn_bind_device, btn_notification, btn_decode;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The title text means "test"; enableBack receives this activity to handle the back
        // action.
        titleView.title("测试").enableBack(this);
        et_device_id = findViewById(R.id.et_device_id);
        et_device_type = findViewById(R.id.et_device_type);
        btn_bind_device = findViewById(R.id.btn_bind_device);
        // onClickView compares v against these fields, so each button field must be assigned
        // before its listener can fire.
        btn_bind_device.setOnClickListener(this);
        btn_notification = findViewById(R.id.btn_notification);
        btn_notification.setOnClickListener(this);
        btn_decode = findViewById(R.id.btn_decode);
        btn_decode.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_bind_device) {
            // Both fields are passed exactly as typed, with no trimming or empty check, so blank
            // fields arrive as empty strings.
            DeviceApiUnit.getInstance().bindDevice(et_device_id.getText().toString(),
                    et_device_type.getText().toString(), new CommonApiListener() {
                        @Override
                        public void onSuccess(Object result) {
                            ToastUtil.show("绑定成功");
                            // A successful bind triggers a network refresh of the device cache;
                            // the null argument means no result is handled here.
                            DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                        }

                        @Override
                        public void onFail(int errorCode, String message) {
                            ToastUtil.show(message);
                        }
                    });
        } else if (v == btn_notification) {
            // Posts a fixed door-lock-opened message on the named channel.
            NotificationUtil.show(2, "检测到门锁已被打开", "wozaismarthome_channel_push");
        } else if (v == btn_decode) {
            // Only the decoded length is logged, never the bytes themselves.
            byte[] byteArray = Base64.decode("mitw1kc00435a88eff6a2e==", Base64.NO_WRAP);
            WLog.i(byteArray.length);
        }
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_test;
    }

    @Override
    public boolean finishWhenLogout() {
        // Returning true has this screen close when the user logs out.
        return true;
    }

}
