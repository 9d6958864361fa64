/*
 * Shows a lock's unlock keys in a list. On data init it shows a loading dialog, fetches the key
 * list for the "deviceId" argument through LockApiUnit and hands it to the adapter. Tapping a key
 * opens a remark screen that carries that key, while the add-fingerprint and add-card actions only
 * show a notice dialog. While EventBus is enabled, each LockKeyEvent either patches the matching
 * row's avatar and name in place or triggers a full reload.
 */
package com.elralio.smarthome.ui.device.wozailock.manage;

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

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WozailockKeysFragment extends BaseSupportFragment {

    /**
     * The show and dismiss calls share this tag, so the same loading dialog is closed on both
     * success and failure.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private RecyclerView rv_list;
    private LinearLayoutManager linearLayoutManager;
    private WozailockKeysAdapter adapter;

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
                        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                    }
                });

        rv_list = rootView.findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(_mActivity);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new WozailockKeysAdapter(new WozailockKeysAdapter.KeysAdapterListener() {
            @Override
            public void onItemClick(LockKeyBean lockKeyBean) {
                // A remark fragment already in the stack is reused if one is found. SINGLETASK
                // then brings it forward instead of stacking a second copy, and the fresh
                // arguments carry the tapped key under "lockKey".
                WozailockKeyRemarkFragment keyRemarkFragment = ((BaseSupportActivity)_mActivity).findFragment(WozailockKeyRemarkFragment.class);
                if(keyRemarkFragment == null){
                    keyRemarkFragment = new WozailockKeyRemarkFragment();
                }
                Bundle args = new Bundle();
                args.putSerializable("lockKey", lockKeyBean);
                keyRemarkFragment.setArguments(args);
                start(keyRemarkFragment, SINGLETASK);
            }

            @Override
            public void onFingerprintKeyAdd() {
                // Nothing is added from this screen; only a notice dialog with an OK button is
                // shown.
                DialogUtil.showNoticeDialog(_mActivity,null, getString(R.string.add_fingerprint_key_tip), getString(R.string.ok));
            }

            @Override
            public void onCardKeyAdd() {
                DialogUtil.showNoticeDialog(_mActivity,null, getString(R.string.add_card_key_tip), getString(R.string.ok));
            }
        });
        rv_list.setAdapter(adapter);

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        // The title bar is the view handed to the base class for fullscreen padding.
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getData();
    }

    @Override
    public void onClickView(View v) {

    }

    private void getData() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        // The fragment must be started with arguments that contain "deviceId". Without any
        // arguments, getArguments() returns null and this line throws.
        String deviceId = getArguments().getString("deviceId");
        LockApiUnit.getInstance().getLockKeyDetails(deviceId, new CommonApiListener<LockKeyListBean>() {
            @Override
            public void onSuccess(LockKeyListBean data) {
                // The whole key list is replaced and redrawn before the dialog closes.
                adapter.setData(data.keys);
                adapter.notifyDataSetChanged();
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // On failure the list keeps whatever it showed before, and only the server message
                // is toasted.
                ToastUtil.show(msg);
            }
        });
    }

     @Override
     public boolean isEventBusEnable() {
        // Returning true opts in to EventBus, so onEvent below receives LockKeyEvent posts on the
        // main thread.
        return true ;
     }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockKeyEvent event){
        // Only actions 0 and 1 are handled; any other action value is ignored.
        if(event.action == 0 || event.action == 1){
            // 局部刷新
            List<LockKeyBean> list = adapter.getData();
            // Patching in place needs both the changed key and a loaded list. Otherwise the whole
            // list is fetched again. A key with no matching row lets the loop end without any
            // update and without a reload.
            if(event.lockKeyBean != null  && list != null){
                for(int i = 0; i < list.size(); i++){
                    LockKeyBean lockKeyBean = list.get(i);
                    // A row matches only when both keyType and keyId are equal. Only avatar and
                    // name are copied, and only that one row is redrawn.
                    if(lockKeyBean.keyType == event.lockKeyBean.keyType && TextUtils.equals(lockKeyBean.keyId, event.lockKeyBean.keyId)){
                        lockKeyBean.avatar = event.lockKeyBean.avatar;
                        lockKeyBean.name = event.lockKeyBean.name;
                        adapter.notifyItemChanged(i);
                        // Returning after the first match means at most one row is updated per
                        // event.
                        return;
                    }
                }
            }else{
                getData();
            }
        }
     }
}
