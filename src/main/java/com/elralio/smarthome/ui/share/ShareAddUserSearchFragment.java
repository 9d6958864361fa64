/*
 * Shows the outcome of a phone-number search and carries out the share itself. initData reads the
 * arguments built by ShareAddFragment. If success is true, it fills in the avatar, name and phone
 * from the ShareUserBean and shows the result layout; otherwise it shows the not-found layout. The
 * share button sends either one deviceId or a deviceIdList, together with the found user's uId, to
 * the share API. On success it posts a ShareUserEvent, then leaves by popping back to
 * ShareUsersFragment or by finishing the activity. A separate invite path shares an app-download
 * web page to WeChat through the Umeng share SDK.
 */
package com.elralio.smarthome.ui.share;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.event.ShareUserEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.ShareAppDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ShareAddUserSearchFragment extends BaseSupportFragment {

    private TitleView titleView;

    private View layout_result_success;
    private View layout_result_failed;

    private ImageView iv_avatar;
    private TextView tv_name;
    private TextView tv_phone;
    private TextView btn_share;
    private TextView btn_invite_download;

    /**
     * Set only in initData when the success flag is true; the share handlers read its uId to name
     * the recipient.
     */
    private ShareUserBean shareUserBean;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_share_add_user_search;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_share))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pop();
                    }
                });
        layout_result_success = rootView.findViewById(R.id.layout_result_success);
        layout_result_failed = rootView.findViewById(R.id.layout_result_failed);
        iv_avatar = rootView.findViewById(R.id.iv_avatar);
        tv_name = rootView.findViewById(R.id.tv_name);
        tv_phone = rootView.findViewById(R.id.tv_phone);
        btn_share = rootView.findViewById(R.id.btn_share);
        btn_share.setOnClickListener(this);
        btn_invite_download = rootView.findViewById(R.id.btn_invite_download);
        btn_invite_download.setOnClickListener(this);

        // Hidden here whatever the search result was; initData only switches between the two
        // result layouts.
        btn_invite_download.setVisibility(View.GONE);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle bundle) {
        Bundle arguments = getArguments();
        // 搜索状态
        if (arguments.getBoolean("success")) {
            shareUserBean = (ShareUserBean) arguments.getSerializable("shareUser");
            // 显示搜索结果
            layout_result_success.setVisibility(View.VISIBLE);
            layout_result_failed.setVisibility(View.GONE);

            GlideUtil.loadAvatar(_mActivity, shareUserBean.avatar, iv_avatar);
            tv_name.setText(shareUserBean.getNickname());
            tv_phone.setText(shareUserBean.phone);
        }
        // 未搜索到
        else {
            layout_result_success.setVisibility(View.GONE);
            layout_result_failed.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_share) {
            Bundle arguments = getArguments();
            if (arguments == null) {
                return;
            }
            // Both values come from the arguments ShareAddFragment copied from its caller;
            // ShareBatchDeviceListFragment puts deviceIdList there. deviceId is checked first, so
            // if both were present only the single-device share would run, and if neither is
            // present the click does nothing.
            String deviceId = arguments.getString("deviceId");
            ArrayList<String> deviceIdList = arguments.getStringArrayList("deviceIdList");
            // 分享单个设备
            if (deviceId != null) {
                // 调用接口，分享设备
                ShareApiUnit.getInstance().shareDevice(deviceId, shareUserBean.uId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object obj) {
                        ToastUtil.show(R.string.share_success);
                        // Pops back down to ShareUsersFragment before the event is posted; the
                        // false argument keeps ShareUsersFragment itself on the stack.
                        popTo(ShareUsersFragment.class, false);
                        // 告诉另一侧 分享成功
                        EventBus.getDefault().post(new ShareUserEvent(0, shareUserBean));
                    }

                    @Override
                    public void onFail(int code, String error) {
                        // A failure only shows the server's message; the user stays on this screen
                        // and can press share again.
                        ToastUtil.show(error);
                    }
                });
            }
            // 批量分享设备
            else if (deviceIdList != null) {
                // 调用接口，分享设备
                ShareApiUnit.getInstance().shareDeviceBatch(deviceIdList, shareUserBean.uId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object obj) {
                        ToastUtil.show(R.string.share_success);
                        // 告诉另一侧 分享成功
                        EventBus.getDefault().post(new ShareUserEvent(0, shareUserBean));
                        // Finishing the host activity closes every fragment inside it; when the
                        // flow was started from ShareBatchActivity, this ends the whole
                        // batch-share flow at once.
                        _mActivity.finish();
                    }

                    @Override
                    public void onFail(int code, String error) {
                        ToastUtil.show(error);
                    }
                });
            }
        }
        else if (view == btn_invite_download) {
            // The dialog only reports which WeChat target was picked; both choices end in
            // shareWechat, each with a different SHARE_MEDIA value.
            ShareAppDialog shareDialog = new ShareAppDialog(_mActivity);
            shareDialog.setShareAppListener(new ShareAppDialog.ShareAppListener() {
                @Override
                public void onShareWechat() {
                    shareWechat(SHARE_MEDIA.WEIXIN);
                }

                @Override
                public void onShareWechatCircle() {
                    shareWechat(SHARE_MEDIA.WEIXIN_CIRCLE);
                }
            });
            shareDialog.show();
        }
    }

    /**
     * Builds a web-link share with a title, a thumbnail and a description, and sends it through
     * Umeng to the given WeChat target. The install check tests for the WeChat client for both
     * targets; if it is missing, a toast is shown and nothing is shared.
     */
    private void shareWechat(SHARE_MEDIA shareMedia) {
        UMShareAPI umShareAPI = UMShareAPI.get(_mActivity);
        if (!umShareAPI.isInstall(_mActivity, SHARE_MEDIA.WEIXIN)) {
            ToastUtil.show("还未安装微信");
            return;
        }
        // 创建分享对象
        UMWeb shareObject = new UMWeb("http://download.vendor.example/SmartHomeDownload.html");
        shareObject.setTitle("下载我在智家，和我一起共同守护家~");
        shareObject.setThumb(new UMImage(_mActivity, R.mipmap.logo_share));
        shareObject.setDescription("开启智能生活新方式");
        // 创建分享Action
        ShareAction shareAction = new ShareAction(_mActivity);
        // The start and result callbacks are left empty, so only errors and cancellations give the
        // user feedback.
        shareAction.setPlatform(shareMedia).withMedia(shareObject).setCallback(new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                ToastUtil.show("分享发生错误");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                ToastUtil.show("取消分享");
            }
        }).share();
    }

    @Override
    public void onDestroy() {
        // Releases the Umeng share API obtained for this activity when the fragment is destroyed.
        UMShareAPI.get(_mActivity).release();
        super.onDestroy();
    }

}
