/*
 * Shows the keys of one lock and keeps the list current. initData reads deviceId and token from
 * the host activity's intent and calls getData. getData publishes a user-sync command and then
 * fetches the key list from the server for DTLockKeysAdapter. Tapping a key opens the remark
 * screen and adding a temporary key opens the add-user screen, while adding an admin or normal key
 * only shows a notice. LockKeyEvent messages, handled on the main thread, update, add or remove
 * keys in the adapter, or trigger a full reload when they carry no key.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyListBean;
import com.elralio.smarthome.support.event.lock.LockKeyEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.lock.LockCmdHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DTLockKeysFragment extends BaseSupportFragment {

    /**
     * Tag that pairs the loading dialog shown in getData with its dismissal in both callbacks.
     */
    private final static String GET_DATA = "get_data";
    private String deviceId;
    private String token;

    private TitleView titleView;
    private RecyclerView rv_list;
    private LinearLayoutManager linearLayoutManager;
    private DTLockKeysAdapter adapter;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_keys;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.unlock_manage))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });

        rv_list = rootView.findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(_mActivity);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new DTLockKeysAdapter(new DTLockKeysAdapter.KeysAdapterListener() {
            @Override
            public void onItemClick(LockKeyBean lockKeyBean) {
                // Reuses a remark fragment the activity already holds, or makes a new one, then
                // starts it in SINGLETASK mode with the tapped key as its argument.
                DTLockKeyRemarkFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(DTLockKeyRemarkFragment.class);
                if(fragment == null){
                    fragment = new DTLockKeyRemarkFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("lockKey", lockKeyBean);
                fragment.setArguments(bundle);
                start(fragment, SINGLETASK);
            }
            @Override
            public void onNormalKeyAdd() {
                // Admin and normal keys cannot be added from the app. The notice tells the user to
                // add them on the lock itself in its admin mode.
                DialogUtil.showNoticeDialog(_mActivity,null,"管理员和普通用户只可在锁体上设置，双击“*”号键，输入管理员指纹或密码，进入管理员模式后添加",getString(R.string.ok));
            }
            @Override
            public void onTempKeyAdd() {
                // Without a token the tap does nothing, because the add-user screen receives both
                // the token and the deviceId.
                if (!TextUtils.isEmpty(token)) {
                    DTLockKeyAddUserFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(DTLockKeyAddUserFragment.class);
                    if (fragment == null) {
                        fragment = new DTLockKeyAddUserFragment();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceId", deviceId);
                    bundle.putString("token", token);
                    fragment.setArguments(bundle);
                    start(fragment, SINGLETASK);
                }
            }
        });
        rv_list.setAdapter(adapter);

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle saveInstanceState) {
        getArguments();
        // deviceId and token come from the host activity's intent, not from this fragment's
        // arguments, and getData needs both.
        deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        token = _mActivity.getIntent().getStringExtra("token");
        getData();
    }

    @Override
    public void onClickView(View view) {

    }

    private void getData() {
        // The sync command is published before the HTTP fetch, and nothing here waits for it. The
        // list shown is whatever the server returns.
        PublishHelper.publishRequest(LockCmdHelper.createSyncroniseUserCmd(deviceId, token));
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        LockApiUnit.getInstance().getLockKeyDetails(deviceId, new CommonApiListener<LockKeyListBean>() {
            @Override
            public void onSuccess(LockKeyListBean lockKeyListBean) {
                // setData does not notify, so the whole list is refreshed next.
                adapter.setData(lockKeyListBean.keys);
                adapter.notifyDataSetChanged();
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
            }
        });

    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockKeyEvent event) {
        // Actions 0 and 1 edit an existing key in place, 2 adds a key and 3 removes one. In every
        // case keys are matched by keyType and keyId.
        if (event.action == 0 || event.action == 1) {
            List<LockKeyBean> lockKeyBeans = adapter.getData();
            // An event without a key cannot be matched to a row, so the whole list is fetched
            // again.
            if (event.lockKeyBean == null || lockKeyBeans == null) {
                // 事件未带锁key时，重新获取keybeans列表
                getData();
            }
            else {
                for (int i = 0; i < lockKeyBeans.size(); i++) {
                    LockKeyBean bean = lockKeyBeans.get(i);
                    if (bean.keyType == event.lockKeyBean.keyType && TextUtils.equals(bean.keyId, event.lockKeyBean.keyId)) {
                        bean.avatar = event.lockKeyBean.avatar;
                        bean.name = event.lockKeyBean.name;
                        // Only the matched row is redrawn; if no key matches, nothing changes.
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
        else if (event.action == 2) {
            if (event.lockKeyBean != null) {
                List<LockKeyBean> lockKeyBeans = adapter.getData();
                // Works on a copy that still holds the header beans. setData drops them by keyRole
                // and rebuilds the sections, placing the new key in its role group.
                List<LockKeyBean> lockKeyBeansNew = new ArrayList<>(lockKeyBeans);
                lockKeyBeansNew.add(event.lockKeyBean);
                adapter.setData(lockKeyBeansNew);
                adapter.notifyDataSetChanged();
            }
        }
        else if (event.action == 3) {
            if (event.lockKeyBean != null) {
                List<LockKeyBean> lockKeyBeans = adapter.getData();
                List<LockKeyBean> lockKeyBeansNew = new ArrayList<>(lockKeyBeans);
                for (LockKeyBean bean : lockKeyBeansNew) {
                    if (bean.keyType == event.lockKeyBean.keyType && TextUtils.equals(bean.keyId, event.lockKeyBean.keyId)) {
                        // The loop breaks right after the remove, so the for-each iterator never
                        // advances over the changed list.
                        lockKeyBeansNew.remove(bean);
                        break;
                    }
                }
                adapter.setData(lockKeyBeansNew);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
