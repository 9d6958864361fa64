/*
 * Shows who shares a device with the current user: the user's own avatar and nickname, and the
 * sharing account's avatar, nickname and phone. The user's own profile is read synchronously from
 * the stored account JSON during initView. getData then asks the share API for the other party
 * using the deviceId intent extra. A loading dialog stays open until either callback closes it.
 */
package com.elralio.smarthome.ui.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class ShareAdminInfoActivity extends BaseSupportActivity {

    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private ImageView iv_avatar;
    private ImageView iv_avatar_admin;
    private TextView tv_name;
    private TextView tv_name_admin;
    private TextView tv_info_admin;

    @Override
    protected int getContentResId() {
        return R.layout.activity_share_admin_info;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.share_list))
                .enableBack(this);

        iv_avatar = findViewById(R.id.iv_avatar);
        iv_avatar_admin = findViewById(R.id.iv_avatar_admin);
        tv_name = findViewById(R.id.tv_name);
        tv_name_admin = findViewById(R.id.tv_name_admin);
        tv_info_admin = findViewById(R.id.tv_info_admin);
        // 设置自己的头像、名字
        try {
            String userInfoString = Preference.getPreferences().getCurrentAccountInfo();
            // fastjson maps the stored JSON onto UserBean, and ShareUserBean then wraps it, so the
            // avatar and nickname are read the same way as for the remote user.
            UserBean userBean = JSON.parseObject(userInfoString, UserBean.class);
            ShareUserBean shareUserBean = new ShareUserBean(userBean);
            GlideUtil.loadAvatar(this, shareUserBean.avatar, iv_avatar);
            tv_name.setText(shareUserBean.getNickname());
        } catch (Exception e) {
            e.printStackTrace();
        }

        getData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View view) {

    }

    private void getData() {
        String deviceId = getIntent().getStringExtra("deviceId");
        DialogUtil.showLoadingDialog(this, GET_DATA);
        ShareApiUnit.getInstance().getShareUserInfo(deviceId, new CommonApiListener<ShareUserBean>() {
            @Override
            public void onSuccess(ShareUserBean shareUserBean) {
                GlideUtil.loadAvatar(ShareAdminInfoActivity.this, shareUserBean.avatar, iv_avatar_admin);
                tv_name_admin.setText(shareUserBean.getNickname());
                tv_info_admin.setText(shareUserBean.phone);
                // On success the dialog is closed after the views are filled, and on failure
                // before the toast, so the GET_DATA tag is dismissed on both paths.
                DialogUtil.dismissDialog(ShareAdminInfoActivity.this, GET_DATA);
            }

            @Override
            public void onFail(int code, String error) {
                DialogUtil.dismissDialog(ShareAdminInfoActivity.this, GET_DATA);
                ToastUtil.show(error);
            }
        });
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

}
