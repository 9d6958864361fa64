/*
 * Runs the door-entry video call screen on top of CallVideoActivity and always targets the first
 * door in the cached account's equipment list. start checks the account through TcApiUnit and
 * opens an outgoing call to that door. unlock sends an unlock request for the same door and
 * reports the outcome in a toast. The progress hooks pass their string to DialogUtil as the dialog
 * key, and resume and pause report to MobclickAgent analytics.
 */
package com.elralio.smarthome.ui.device.tcdevices;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brirolor.call.entity.EquipmentDoor;
import com.brirolor.call.main.CallVideoActivity;
import com.umeng.analytics.MobclickAgent;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.TcApiUnit;
import com.elralio.smarthome.support.api.bean.TcAccountBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class TcVideoActivity extends CallVideoActivity {

    public static void start(Context context, String deviceID) {
        // When no account bean comes back, the method returns without starting anything; otherwise
        // the equipment list must hold at least one door, because only index 0 is read.
        TcAccountBean tcAccountBean = TcApiUnit.checkTcDeviceInfo();
        if (tcAccountBean != null) {
            EquipmentDoor equipmentDoor = tcAccountBean.getRkeEquipmentList().get(0);
            Intent intent = new Intent(context, TcVideoActivity.class);
            // The door's talk name, display name and number travel as extras under fixed string
            // keys, together with a flag for an outgoing call.
            intent.putExtra("is_call_out", true);
            intent.putExtra("call_client", equipmentDoor.getTalkName());
            intent.putExtra("call_name", equipmentDoor.getEquipmentName());
            intent.putExtra("call_num", equipmentDoor.getEquipmentNum());
            context.startActivity(intent);
        }
    }

    @Override
    protected void initView() {
        super.initView();

        titleView.setDarkMode(true).left(R.mipmap.icon_back_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow hangs up the call instead of only closing the screen.
                hangup(null, null);
            }
        });
    }

    @Override
    public void unlock(String pwd) {
        TcAccountBean tcAccountBean = TcApiUnit.checkTcDeviceInfo();
        if (tcAccountBean != null) {
            EquipmentDoor equipmentDoor = tcAccountBean.getRkeEquipmentList().get(0);
            // The request is built from the account's mobile and comid and the first door's
            // number, so it always targets the same door that start calls.
            TcApiUnit.getInstance().unlockTc(tcAccountBean.getMobile(), tcAccountBean.getComid(), equipmentDoor.getEquipmentNum(),
                    new CommonApiListener<String>() {
                        @Override
                        public void onSuccess(String data) {
                            // The success and failure toasts use the same texts as onUnlockResult.
                            ToastUtil.show("开锁成功");
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            ToastUtil.show("开锁失败");
                        }
                    });
        }
    }

    @Override
    public void showProgressDialog(String s) {
        // The string s is the dialog's key in DialogUtil, so hideProgressDialog must receive the
        // same s to close the dialog opened here.
        DialogUtil.showLoadingDialog(this, s);
    }

    @Override
    public void hideProgressDialog(String s) {
        DialogUtil.dismissDialog(this, s);
    }

    @Override
    public void onUnlockResult(boolean success) {
        if (success) {
            ToastUtil.show("开锁成功");
        } else {
            ToastUtil.show("开锁失败");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // Analytics pause runs before super.onPause, which is the reverse of the order used in
        // onResume.
        MobclickAgent.onPause(this);
        super.onPause();
    }
}
