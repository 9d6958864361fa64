/*
 * Binds an unlock record into a list row: the time, the lock's device name, a user and key-type
 * line, and the user's avatar. Fields from UnlockRecordArgs are used only when argsObj has that
 * type; otherwise the name is cleared and the default avatar shown.
 */
package com.elralio.smarthome.ui.record.home;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.record.UnlockRecordArgs;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.ui.record.RecordViewHolder;

public class HomeUnlockViewHolder extends RecordViewHolder {

    public TextView tv_name, tv_time, tv_type, tv_content;
    public ImageView iv_avatar;

    public HomeUnlockViewHolder(@NonNull View itemView) {
        super(itemView);

        tv_name = itemView.findViewById(R.id.tv_name);
        tv_time = itemView.findViewById(R.id.tv_time);
        tv_content = itemView.findViewById(R.id.tv_content);
        tv_type = itemView.findViewById(R.id.tv_type);
        iv_avatar = itemView.findViewById(R.id.iv_avatar);
    }

    @Override
    public void setData(DeviceRecordBean bean) {
        tv_time.setText(bean.getDateTime());

        // Unlike the common holder, a device missing from the cache leaves the content empty
        // rather than falling back to a default name.
        if (!TextUtils.isEmpty(bean.thingName)) {
            tv_content.setText(bean.thingName);
        } else {
            Device device = MainApplication.getApplication().getDeviceCache().get(bean.thingId);
            if (device != null) {
                tv_content.setText(device.getAlias());
            } else {
                tv_content.setText("");
            }
        }

        tv_type.setText("");
        if(bean.argsObj instanceof UnlockRecordArgs) {
            UnlockRecordArgs argsObj = (UnlockRecordArgs) bean.argsObj;

            GlideUtil.loadLockKeyAvatar(iv_avatar.getContext(), argsObj.userAvatar, iv_avatar);

            String keyTypeName;
            // KeyType 2, 3, 4 and 5 pick the unlock_fingerprint, unlock_card, unlock_realkey and
            // unlock_remote strings; any other value shows unlock_password.
            if (argsObj.KeyType == 2) {
                keyTypeName = tv_name.getContext().getString(R.string.unlock_fingerprint);
            } else if (argsObj.KeyType == 3) {
                keyTypeName = tv_name.getContext().getString(R.string.unlock_card);
            } else if (argsObj.KeyType == 4) {
                keyTypeName = tv_name.getContext().getString(R.string.unlock_realkey);
            } else if (argsObj.KeyType == 5) {
                keyTypeName = tv_name.getContext().getString(R.string.unlock_remote);
            }else{
                keyTypeName = tv_name.getContext().getString(R.string.unlock_password);
            }

            // Only null triggers the generated name, and it is written back into argsObj, so later
            // binds of the same record reuse it.
            if(argsObj.userName == null){
                argsObj.userName = tv_name.getContext().getString(R.string.user) + argsObj.KeyID;
            }

            // An empty userName, which the null check leaves alone, shows only the key type.
            // Example: KeyType 3, KeyID 7 and a null userName give the user string plus 7, a bar
            // with two spaces each side, then the card string.
            if (!TextUtils.isEmpty(argsObj.userName)) {
                tv_name.setText(String.format("%s  |  %s", argsObj.userName, keyTypeName));
            } else {
                tv_name.setText(keyTypeName);
            }
        }else{
            tv_name.setText("");
            iv_avatar.setImageResource(R.mipmap.default_avatar);
        }

    }
}
