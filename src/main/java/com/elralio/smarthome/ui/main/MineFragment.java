/*
 * Builds the "mine" tab: it shows the logged-in user's name, phone and avatar, and opens the
 * account-related screens from its menu rows. User data comes from the JSON account info stored in
 * Preference and is read again whenever an AccountEvent with action 1 arrives. Every clickable
 * view registers the fragment itself as its listener, so clicks are routed into onClickView.
 */
package com.elralio.smarthome.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.event.AccountEvent;
import com.elralio.smarthome.support.h5.CommonWebActivity;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.mine.CustomerServiceActivity;
import com.elralio.smarthome.ui.mine.FeedbackActivity;
import com.elralio.smarthome.ui.mine.SettingsActivity;
import com.elralio.smarthome.ui.mine.UserInfoActivity;
import com.elralio.smarthome.ui.share.ShareDeviceListActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends BaseSupportFragment {

    private TitleView titleView;


    private ImageView iv_avatar;
    private View btn_edit;
    private TextView tv_user_name;
    private TextView tv_user_id;
    private View item_market;
    private View item_share_manage;
    private View item_customer_service;
    private View item_feedback;
    private View item_settings;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_mine;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // The title bar is made transparent so the header behind it shows through.
        titleView.title(getString(R.string.main_tab_mine)).setBackgroundResource(R.color.transparent);
        iv_avatar = rootView.findViewById(R.id.iv_avatar);
        btn_edit = rootView.findViewById(R.id.btn_edit);
        // The fragment is passed as the listener, and onClickView then tells the sources apart by
        // comparing references.
        btn_edit.setOnClickListener(this);
        tv_user_name = rootView.findViewById(R.id.tv_user_name);
        tv_user_id = rootView.findViewById(R.id.tv_user_id);
        item_market = rootView.findViewById(R.id.item_market);
        item_share_manage = rootView.findViewById(R.id.item_share_manage);
        item_customer_service = rootView.findViewById(R.id.item_customer_service);
        item_feedback = rootView.findViewById(R.id.item_feedback);
        item_settings = rootView.findViewById(R.id.item_settings);

        item_market.setOnClickListener(this);
        item_share_manage.setOnClickListener(this);
        item_customer_service.setOnClickListener(this);
        item_feedback.setOnClickListener(this);
        item_settings.setOnClickListener(this);


        // The market row and the divider above it are hidden. The market row's listener is still
        // set, but a hidden view takes no touches.
        item_market.setVisibility(View.GONE);
        rootView.findViewById(R.id.divider_line1).setVisibility(View.GONE);

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Fills the header once at startup. Later changes only arrive through onEvent.
        showUserInfo();
    }

    @Override
    public void onClickView(View v) {
        // Each branch compares view identity, so a view never registered in initView falls through
        // without doing anything.
        if(v == item_market) {
            CommonWebActivity.start(_mActivity, getString(R.string.elralio_market), "https://market.example/");
        } else if(v == item_share_manage) {
            _mActivity.startActivity(new Intent(_mActivity, ShareDeviceListActivity.class));
        } else if(v == item_customer_service) {
            _mActivity.startActivity(new Intent(_mActivity, CustomerServiceActivity.class));
        } else if(v == item_feedback) {
            _mActivity.startActivity(new Intent(_mActivity, FeedbackActivity.class));
        } else if(v == item_settings) {
            _mActivity.startActivity(new Intent(_mActivity, SettingsActivity.class));
        } else if(v == btn_edit) {
            _mActivity.startActivity(new Intent(_mActivity, UserInfoActivity.class));
        }
    }

    private void showUserInfo() {
        // When nobody is logged in, nothing is written, and the views keep whatever the layout or
        // an earlier call left in them.
        if(Preference.getPreferences().isLogin()) {
            UserBean bean = null;
            try {
                // Any parse failure is caught and only printed. bean then stays null, and the
                // header is left unchanged instead of crashing.
                bean = JSON.parseObject(Preference.getPreferences().getCurrentAccountInfo(), UserBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(bean != null) {
                // An empty or null nickname falls back to the phone number. A user with no nick
                // but phone "13800000000" sees that number in both fields.
                if(TextUtils.isEmpty(bean.nick)) {
                    tv_user_name.setText(bean.phone);
                } else {
                    tv_user_name.setText(bean.nick);
                }
                tv_user_id.setText(bean.phone);
                GlideUtil.loadAvatar(_mActivity, bean.avatar, iv_avatar);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountEvent event) {
        // Only action 1 triggers a refresh. Any other AccountEvent action leaves the header as it
        // is.
        if(event.action == 1) {
            showUserInfo();
        }
    }
}
