/*
 * Shows who a device is shared with and lets the owner add or stop shares. The list starts with
 * the current account, read from preferences, as the manager header. The users fetched from the
 * server for the deviceId argument follow it. setData rebuilds this combined list whenever either
 * part changes. After each rebuild a one-shot layout listener checks whether the last row is fully
 * visible, and it shows the add button inside the list if so and the separate btn_add otherwise.
 * Stopping a share calls the server and posts a ShareUserEvent, which this fragment also receives,
 * so it can drop the user locally or refetch.
 */
package com.elralio.smarthome.ui.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.api.bean.ShareUserListBean;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.event.ShareUserEvent;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareUsersFragment  extends BaseSupportFragment {
    private static final String GET_DATA = "get_data";
    private TitleView titleView;
    private RecyclerView rv_list;
    private TextView btn_add;

    /**
     * Users from the last fetch, without the manager, and null until the first success.
     */
    private List<ShareUserBean> dataList;
    /**
     * Current account shown as the header row, and never null once initData has run.
     */
    private ShareUserBean managerBean;
    private ShareUsersAdapter adapter;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Runs after the next layout pass and then removes itself, so the visible rows are measured
     * after the new rows are laid out, and setData adds it again for every rebuild.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateBottomView();
            rv_list.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_share_user_list;
    }


    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.share_list))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                    }
                });

        btn_add = rootView.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);

        rv_list = rootView.findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(_mActivity);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new ShareUsersAdapter(new ShareUsersAdapter.ShareUsersAdapterListener() {
            @Override
            public void onStopShare(ShareUserBean shareUserBean) {
                // The user comes from the tapped row, and the device id comes from the arguments
                // that ShareUsersActivity copied from its intent.
                ShareApiUnit.getInstance().stopShareDevice(getArguments().getString("deviceId"),
                         shareUserBean.uId, new CommonApiListener<Object>() {
                             @Override
                             public void onSuccess(Object result) {
                                 ToastUtil.show(R.string.stop_sshare_success);
                                 // Action 1 tells subscribers that a user was removed, and onEvent
                                 // here then drops that user from the list without refetching.
                                 EventBus.getDefault().post(new ShareUserEvent(1, shareUserBean));
                             }

                             @Override
                             public void onFail(int errorCode, String errorMessage) {
                                 ToastUtil.show(errorMessage);
                             }
                         });
            }

            @Override
            public void onBottomButtonClick() {
                goAddShare();
            }
        });
        rv_list.setAdapter(adapter);
    }

    private void setData(){
        List<ShareUserBean>shareUserBeanList = new ArrayList<>();
        // The manager is added first so it sits at position 0, which the adapter treats as the
        // header.
        shareUserBeanList.add(managerBean);
        if (dataList!=null){
            shareUserBeanList.addAll(dataList);
        }
        // Registered before the adapter is notified, so the check runs after the list lays out the
        // new rows.
        rv_list.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        adapter.setData(shareUserBeanList);
        adapter.notifyDataSetChanged();
    }

    private void updateBottomView(){
        // Compares the last fully visible row with the bottom row's position, the item count minus
        // one. For example, the manager and two users give 4 items with the bottom row at 3. If
        // only rows 0 to 2 fit, the in-list button is hidden and btn_add is shown instead.
        int index = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        int dataLength = adapter.getItemCount()-1;
        if (index != dataLength){
            btn_add.setVisibility(View.VISIBLE);
            adapter.setIsShowBottom(false);
            adapter.notifyItemChanged(dataLength);
        }else {
            btn_add.setVisibility(View.GONE);
            adapter.setIsShowBottom(true);
            adapter.notifyItemChanged(dataLength);
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // A parse failure leaves managerBean null, and the empty bean below is used instead, so
        // the header row always has an entry.
        try {
            UserBean userBean = JSON.parseObject(Preference.getPreferences().getCurrentAccountInfo(), UserBean.class);
            managerBean = new ShareUserBean(userBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (managerBean == null){
            managerBean = new ShareUserBean();
        }
        // Shows the header at once, before the user fetch returns.
        setData();
        getData();
    }

    @Override
    public void onClickView(View v) {
        if (v==btn_add){
            // 添加分享
            goAddShare();
        }
    }

    private void getData(){
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        String deviceId = getArguments().getString("deviceId");
        ShareApiUnit.getInstance().getShareUsers(deviceId, new CommonApiListener<ShareUserListBean>() {
            @Override
            public void onSuccess(ShareUserListBean result) {
                // Replaces the user list with the server's, and a null list leaves only the
                // manager row.
                dataList = result.users;
                setData();
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMessage);
            }
        });
    }

    private void goAddShare(){
        // Reuses a ShareAddFragment that already exists and gives it fresh arguments holding the
        // device id.
        ShareAddFragment shareAddFragment = ((BaseSupportActivity) _mActivity).findFragment(ShareAddFragment.class);
        if (shareAddFragment==null){
            shareAddFragment = new ShareAddFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId",getArguments().getString("deviceId"));
        shareAddFragment.setArguments(bundle);
        start(shareAddFragment,2);
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShareUserEvent shareUserEvent){
        // Action 0 refetches the whole list. Action 1 removes the matching user by uId, or
        // refetches when the event carries no user or no list has loaded yet.
        if (shareUserEvent.action==0){
            getData();
        }else if (shareUserEvent.action==1){
            if (shareUserEvent.userBean==null || dataList==null){
                getData();
                return;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // Only the first match is removed, and if nothing matches the list stays
                // unchanged.
                if (TextUtils.equals(dataList.get(i).uId, shareUserEvent.userBean.uId)) {
                    dataList.remove(i);
                    setData();
                    break;
                }
            }
        }
    }
}
