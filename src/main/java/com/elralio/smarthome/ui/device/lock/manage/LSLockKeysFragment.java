/*
 * Shows the keys of one lock device and keeps the list in step with key changes. initData reads
 * deviceId from the activity's intent and loads the keys through LockApiUnit into a
 * LSLockKeysAdapter under a loading dialog. Adapter callbacks open the remark screen for a key,
 * open the add-user screen for a temporary key, or show a notice for normal keys. LockKeyEvent
 * posts update rows in place, add or remove a key, or reload the list.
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
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LSLockKeysFragment extends BaseSupportFragment {

    /**
     * Tag shared by the loading dialog's show and dismiss calls, so both refer to the same dialog.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private RecyclerView rv_list;
    private LSLockKeysAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private String deviceId;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_keys;
    }

    @Override
    public boolean isEventBusEnable() {
        // Turns on EventBus registration for this fragment so onEvent receives LockKeyEvent posts.
        return true;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.unlock_manage)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        rv_list = rootView.findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(_mActivity);
        rv_list.setLayoutManager(linearLayoutManager);

        adapter = new LSLockKeysAdapter(new LSLockKeysAdapter.KeysAdapterListener() {
            @Override
            public void onItemClick(LockKeyBean lockKeyBean) {
                // Reuses an existing remark fragment when one is found and replaces its arguments
                // with the clicked key; SINGLETASK start then brings that instance forward.
                LSLockKeyRemarkFragment remarkFragment = ((BaseSupportActivity) _mActivity).findFragment(LSLockKeyRemarkFragment.class);
                if (remarkFragment == null) {
                    remarkFragment = new LSLockKeyRemarkFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("lockKey", lockKeyBean);
                remarkFragment.setArguments(bundle);
                start(remarkFragment, SINGLETASK);
            }
            @Override
            public void onNormalKeyAdd() {
                // Normal and manager keys are not added from the app; the dialog only tells the
                // user how to add them on the lock itself.
                DialogUtil.showNoticeDialog(_mActivity, null, "管理员和普通用户只可在锁体上设置，双击“*”号键，输入管理员指纹或密码，进入管理员模式后添加", getString(R.string.ok));
            }
            @Override
            public void onTempKeyAdd() {
                LSLockKeyAddUserFragment addUserFragment = ((BaseSupportActivity) _mActivity).findFragment(LSLockKeyAddUserFragment.class);
                if (addUserFragment == null) {
                    addUserFragment = new LSLockKeyAddUserFragment();
                }
                Bundle bundle = new Bundle();
                // deviceId is set in initData and read here only when the add button is clicked.
                bundle.putString("deviceId", deviceId);
                addUserFragment.setArguments(bundle);
                start(addUserFragment, SINGLETASK);
            }
        });
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getArguments();
        // deviceId comes from the hosting activity's intent, not from this fragment's arguments.
        deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        getData();
    }

    private void getData() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        LockApiUnit.getInstance().getLockKeyDetails(deviceId, new CommonApiListener<LockKeyListBean>() {
            @Override
            public void onSuccess(LockKeyListBean result) {
                // setData ignores a null key list and keeps the previous rows;
                // notifyDataSetChanged is needed because setData does not notify.
                adapter.setData(result.keys);
                adapter.notifyDataSetChanged();
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }

            @Override
            public void onFail(int errCode, String errStr) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errStr);
            }
        });
    }

    @Override
    public void onClickView(View v) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockKeyEvent event) {
        // action: 0/1 = key info changed, 2 = key added, 3 = key deleted
        if (event.action == 0
                || event.action == 1) {
            // For info changes only avatar and name are copied onto the row matching keyType and
            // keyId, and only that row is rebound; if no row matches, nothing changes.
            List<LockKeyBean> lstUserList = adapter.getData();
            if (event.lockKeyBean == null || lstUserList == null) {
                // With no changed key to match against, the whole list is fetched again through
                // getData.
                getData();
            } else {
                for (int i = 0; i < lstUserList.size(); i++) {
                    LockKeyBean key = lstUserList.get(i);
                    if (key.keyType == event.lockKeyBean.keyType
                            && TextUtils.equals(key.keyId, event.lockKeyBean.keyId)) {
                        key.avatar = event.lockKeyBean.avatar;
                        key.name = event.lockKeyBean.name;
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        } else if (event.action == 2) {
            if (event.lockKeyBean != null) {
                List<LockKeyBean> keyList = adapter.getData();
                // Copies the current rows, headers included, and appends the new key; setData then
                // drops the old headers by their keyRole -1 and places the new key in its section.
                ArrayList<LockKeyBean> list = new ArrayList<>(keyList);
                list.add(event.lockKeyBean);
                adapter.setData(list);
                adapter.notifyDataSetChanged();
            }
        } else if (event.action == 3) {
            if (event.lockKeyBean != null) {
                List<LockKeyBean> keyList = adapter.getData();
                ArrayList<LockKeyBean> list = new ArrayList<>(keyList);
                for (LockKeyBean key : list) {
                    if (key.keyType == event.lockKeyBean.keyType
                            && TextUtils.equals(key.keyId, event.lockKeyBean.keyId)) {
                        // Only the first match is removed, and the loop stops at once so the
                        // iterator is not advanced after the removal. If no row matches, the list
                        // is rebuilt unchanged.
                        list.remove(key);
                        break;
                    }
                }
                adapter.setData(list);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
