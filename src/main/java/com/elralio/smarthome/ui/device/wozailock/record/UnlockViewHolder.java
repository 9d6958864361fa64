/*
 * Binds one unlock record row. The time and thingName are always set. When the record's argsObj is
 * an UnlockRecordArgs, the row also gets the key holder's avatar and name, plus an unlock-method
 * label and icon chosen by key type. The date header, divider and container come from
 * RecordViewHolder and are set by the adapter.
 */
package com.elralio.smarthome.ui.device.wozailock.record;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.record.UnlockRecordArgs;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.ui.record.RecordViewHolder;

public class UnlockViewHolder extends RecordViewHolder {
    public TextView tv_name, tv_time, tv_content, tv_type;
    public ImageView iv_avatar, iv_type;

    public UnlockViewHolder(@NonNull View itemView) {
        super(itemView);
        tv_name = itemView.findViewById(R.id.tv_name);
        tv_time = itemView.findViewById(R.id.tv_time);
        tv_content = itemView.findViewById(R.id.tv_content);
        tv_type = itemView.findViewById(R.id.tv_type);
        iv_avatar = itemView.findViewById(R.id.iv_avatar);
        iv_type = itemView.findViewById(R.id.iv_type);
    }

    @Override
    public void setData(DeviceRecordBean data) {
        tv_time.setText(data.getTime());
        tv_content.setText(data.thingName);
        // For args of any other type, this call leaves the avatar, name, type label and icon
        // unchanged.
        if (data.argsObj instanceof UnlockRecordArgs) {
            UnlockRecordArgs recordArgs = (UnlockRecordArgs) data.argsObj;
            GlideUtil.loadLockKeyAvatar(iv_avatar.getContext(), recordArgs.userAvatar, iv_avatar);
            tv_name.setText(recordArgs.userName);
            int keyType = recordArgs.KeyType;
            // Key types map as follows: 2 is fingerprint, 3 is card, 4 is unlock_realkey and 5 is
            // remote with the phone icon. Any other value, 0 and 1 included, falls back to
            // password. For example, KeyType 3 gives unlock_card with the card icon, and 7 gives
            // the password label and icon.
            if (keyType == 2) {
                tv_type.setText(R.string.unlock_fingerprint);
                iv_type.setImageResource(R.mipmap.icon_unlock_type_fingerprint);
            } else if (keyType == 3) {
                tv_type.setText(R.string.unlock_card);
                iv_type.setImageResource(R.mipmap.icon_unlock_type_card);
            } else if (keyType == 4) {
                tv_type.setText(R.string.unlock_realkey);
                iv_type.setImageResource(R.mipmap.icon_unlock_type_realkey);
            } else if (keyType == 5) {
                tv_type.setText(R.string.unlock_remote);
                iv_type.setImageResource(R.mipmap.icon_unlock_type_phone);
            } else {
                tv_type.setText(R.string.unlock_password);
                iv_type.setImageResource(R.mipmap.icon_unlock_type_password);
            }
        }

    }
}
