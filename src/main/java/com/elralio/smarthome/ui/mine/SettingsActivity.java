/*
 * Shows the app version, a push-notification switch and a logout button. The switch mirrors the
 * alarm-push flag in Preference: a tap sends the inverse of the stored flag to the server and
 * saves it only on success, while a failure resets the switch from the stored flag. Logout asks
 * for confirmation first and calls SSOApiUnit with empty listener callbacks.
 */
package com.elralio.smarthome.ui.mine;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.PushApiUnit;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.bean.UserPushInfo;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class SettingsActivity extends BaseSupportActivity {

    /**
     * Tag that pairs showLoadingDialog with dismissDialog for the push request.
     */
    private static final String GET_DATA = "get_data";
    private TitleView titleView;
    private TextView tv_version;
    private TextView btn_logout;
    private SwitchCompat switch_notification;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.settings))
                .enableBack(this);

        tv_version = findViewById(R.id.tv_version);
        // Prefixes the version name with V, so "1.2.3" shows as "V1.2.3".
        tv_version.setText(String.format("V%s", MainApplication.getApplication().getLocalInfo().appVersion));

        btn_logout = findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);

        switch_notification = findViewById(R.id.switch_notification);
        switch_notification.setOnClickListener(this);
        // Shows the stored flag at once, before the server answers getPushInfo.
        switch_notification.setChecked(Preference.getPreferences().getAlarmPush());

        getPushInfo();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onClickView(View view) {
        if(view == switch_notification) {
            DialogUtil.showLoadingDialog(this, GET_DATA);
            // SwitchCompat has already toggled itself when the click arrives; the request uses the
            // inverse of the stored flag, not the switch state, so with a stored true the switch
            // shows off and false is sent.
            PushApiUnit.getInstance().setUserPushInfo(!Preference.getPreferences().getAlarmPush(), new CommonApiListener() {
                @Override
                public void onSuccess(Object result) {
                    // The stored flag flips only after the server accepts, so Preference stays the
                    // value the switch is reset from.
                    Preference.getPreferences().saveAlarmPush(!Preference.getPreferences().getAlarmPush());
                    DialogUtil.dismissDialog(SettingsActivity.this, GET_DATA);
                }

                @Override
                public void onFail(int errcode, String message) {
                    // Puts the switch back to the stored flag, which is still unchanged.
                    switch_notification.setChecked(Preference.getPreferences().getAlarmPush());
                    DialogUtil.dismissDialog(SettingsActivity.this, GET_DATA);
                    ToastUtil.show(message);
                }
            });

        } else if(view == btn_logout) {
            final CommonDialog dialog = DialogUtil.getCommonDialog(this);
            dialog.content(R.string.confirm_logout)
                    .negativeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    })
                    .activeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The dialog is closed before the logout request starts.
                            SSOApiUnit.getInstance().logout(new CommonApiListener() {
                                @Override
                                public void onSuccess(Object result) {
                                }

                                @Override
                                public void onFail(int errcode, String message) {
                                }
                            });
                        }
                    })
                    .show();
        }
    }

    private void getPushInfo() {
        PushApiUnit.getInstance().getUserPushInfo(new CommonApiListener<UserPushInfo>() {
            @Override
            public void onSuccess(UserPushInfo result) {
                // The switch is set from Preference rather than from the returned UserPushInfo.
                switch_notification.setChecked(Preference.getPreferences().getAlarmPush());
            }

            @Override
            public void onFail(int errcode, String message) {

            }
        });
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_settings;
    }
}
