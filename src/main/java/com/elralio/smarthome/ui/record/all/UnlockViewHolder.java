/*
 * Binds an unlock record row. The content line names the device, preferring the record's own
 * thingName over the alias from the device cache. When the record carries UnlockRecordArgs, the
 * row shows the key's avatar and a "user | key type" line; otherwise it clears the name and shows
 * the default avatar.
 */
package com.elralio.smarthome.ui.record.all;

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

public class UnlockViewHolder extends RecordViewHolder {
    public TextView tv_name;
    public TextView tv_time;
    public TextView tv_content;
    public TextView tv_type;
    public ImageView iv_avatar;

    public UnlockViewHolder(@NonNull View itemView) {
        super(itemView);
        tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        tv_content = (TextView) itemView.findViewById(R.id.tv_content);
        tv_type = (TextView) itemView.findViewById(R.id.tv_type);
        iv_avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
    }

    @Override
    public void setData(DeviceRecordBean bean) {
        tv_time.setText(bean.getTime());
        // Falls back to the cached device alias, looked up by thingId, and then to an empty
        // string, so a recycled row never keeps an earlier device name.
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

        if (bean.argsObj instanceof UnlockRecordArgs) {
            UnlockRecordArgs args = (UnlockRecordArgs) bean.argsObj;
            GlideUtil.loadLockKeyAvatar(iv_avatar.getContext(), args.userAvatar, iv_avatar);
            // KeyType 2 to 5 map to the fingerprint, card, physical key and remote labels; every
            // other value, including 0 or 1, shows the password label.
            int keyType = args.KeyType;
            String keyTypeStr;
            if (keyType == 2) {
                keyTypeStr = tv_name.getContext().getString(R.string.unlock_fingerprint);
            } else if (keyType == 3) {
                keyTypeStr = tv_name.getContext().getString(R.string.unlock_card);
            } else if (keyType == 4) {
                keyTypeStr = tv_name.getContext().getString(R.string.unlock_realkey);
            } else if (keyType == 5) {
                keyTypeStr = tv_name.getContext().getString(R.string.unlock_remote);
            } else {
                keyTypeStr = tv_name.getContext().getString(R.string.unlock_password);
            }
            // A null userName is replaced with the "user" string followed by KeyID and written
            // back into args, so later binds of the same bean reuse it. An empty but non-null name
            // is kept as is and leads to the key-type-only branch below.
            if (args.userName == null) {
                args.userName = tv_name.getContext().getString(R.string.user) + args.KeyID;
            }
            String userName = args.userName;
            if (!TextUtils.isEmpty(userName)) {
                // For example, a user name "Alex" with KeyType 3 shows "Alex  |  " followed by the
                // card label.
                tv_name.setText(String.format("%s  |  %s", userName, keyTypeStr));
            } else {
                tv_name.setText(keyTypeStr);
            }
        } else {
            tv_name.setText("");
            iv_avatar.setImageResource(R.mipmap.default_avatar);
        }
    }
}
