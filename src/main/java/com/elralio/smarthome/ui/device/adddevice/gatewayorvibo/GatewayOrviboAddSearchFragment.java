/*
 * Searches the local network for Orvibo gateways for three seconds, lists them, and binds a chosen
 * one to the current account. initData starts the search under a loading dialog. The SearchGateway
 * callback fills dataList and switches between the list and the empty view, and a delayed task
 * closes the dialog and stops the search. Tapping a row's add button first checks the device's
 * binding on the server. If another user holds it, the user is asked to confirm. The device is
 * then bound, the device cache refresh is requested, and the success fragment opens with the
 * deviceId.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewayorvibo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orvibo.searchgateway.SearchGateway;
import com.orvibo.searchgateway.bo.GatewayInfo;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.adddevice.gatewaywl.GatewayWLAddSuccessFragment;

import java.util.ArrayList;
import java.util.List;

public class GatewayOrviboAddSearchFragment extends BaseSupportFragment {

    /**
     * Tag shared by the search, check and bind loading dialogs, so each dismissDialog call closes
     * the dialog opened under the same key.
     */
    private final static String GET_DATA = "get_data";

    /**
     * Written only by the search callback and read by the adapter by position, so a row's index
     * maps straight into this list.
     */
    private ArrayList<GatewayInfo> dataList = new ArrayList<>();
    private TitleView titleView;
    private View layout_content;
    private View layout_nodata;
    private RecyclerView rv_list;

    private DeviceListAdapter adapter;


    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
        layout_content = rootView.findViewById(R.id.layout_content);
        layout_nodata = rootView.findViewById(R.id.layout_nodata);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new DeviceListAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        startSearch();
    }

    private void startSearch(){
        // The dialog is not closed when results arrive; it stays up until the three-second timer
        // below fires.
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA, 0);
        final SearchGateway searchGateway = new SearchGateway(_mActivity) {
            @Override
            public void onSearch(List<GatewayInfo> list) {
                // A null list and an empty list both count as no gateways found and show the empty
                // view.
                if (list == null || list.size() == 0) {
                    layout_content.setVisibility(View.GONE);
                    layout_nodata.setVisibility(View.VISIBLE);
                }else {
                    layout_content.setVisibility(View.VISIBLE);
                    layout_nodata.setVisibility(View.GONE);
                    // Results are appended rather than replacing the list, so repeated callbacks
                    // add more rows.
                    dataList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        searchGateway.search();
        // Posted through a view so the task runs on the UI thread after 3000 ms; it stops the
        // search whether or not anything was found.
        layout_content.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                searchGateway.stopSearch();
            }
        }, 3000);
    }

    /**
     * 检查设备绑定情况
     */
    private void checkDeviceBindStatus(final String type, final String deviceId) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean checkBindBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The device counts as bound only when an owner uid is present and flag equals 1;
                // any other combination goes straight to binding.
                if (!TextUtils.isEmpty(checkBindBean.uid) && checkBindBean.flag == 1) {
                    //被绑定了
                    if (Preference.getPreferences().getUserID().equals(checkBindBean.uid)) {
                        DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device), getString(R.string.i_know));
                    } else {
                        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        // The message embeds the owner's masked phone. The negative button carries
                        // "continue add" and rebinds to this account; the active button only
                        // cancels.
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), checkBindBean.getAnonymousPhone()))
                                .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        bindDevice(type, deviceId);
                                    }
                                }).activeButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                } else {
                    bindDevice(type, deviceId);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // On a failed check the server message is toasted and the flow stops without
                // binding.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
            }
        });
    }

    /**
     * Binds deviceId with the given type. On success it opens the success fragment; on failure it
     * only toasts the error.
     */
    private void bindDevice(final String type, final String deviceId){
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object o) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Requests a device cache refresh with no listener, so navigation does not wait
                // for it to finish.
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                // An existing success fragment is reused in SINGLETASK mode instead of a new one
                // being pushed, and it is given this deviceId as its argument.
                GatewayWLAddSuccessFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(GatewayWLAddSuccessFragment.class);
                if(fragment == null){
                    fragment = new GatewayWLAddSuccessFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", deviceId);
                fragment.setArguments(bundle);
                start(fragment, SINGLETASK);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
            }
        });
    }

    /**
     * The model is ignored, so every found gateway gets "GW_OR", which drives the row's name, its
     * icon and the type sent to bindDevice.
     */
    private String getTypeByModel(String model){
        return "GW_OR";
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_gatewayorvibo_add_search;
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Caches the row views of item_add_gateway_orvibo so binding does not repeat findViewById.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder{

        private View item_content;
        private TextView tv_bind;
        private TextView tv_name;
        private TextView tv_content;
        private ImageView iv_icon;


        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);

            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_content = itemView.findViewById(R.id.tv_content);
            tv_bind = itemView.findViewById(R.id.tv_bind);
        }
    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder>{

        public DeviceListAdapter(){
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            // The click listener is attached once per holder here rather than on every bind.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_gateway_orvibo, parent, false);
            final DeviceViewHolder deviceViewHolder = new DeviceViewHolder(view);
            deviceViewHolder.tv_bind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the tag set in onBindViewHolder, because a holder
                    // is rebound to different rows while keeping this same listener.
                    int position = (int) v.getTag();
                    GatewayInfo data = dataList.get(position);
                    // The gateway uid serves as the deviceId for both the bind check and the bind
                    // call.
                    checkDeviceBindStatus(getTypeByModel(data.model), data.uid);
                }
            });
            return deviceViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            GatewayInfo info = dataList.get(position);
            holder.tv_bind.setTag(position);
            holder.tv_name.setText(DeviceInfoMap.getDefaultNameByType(getTypeByModel(info.model)));
            // For example, a uid of abc12 shows as "ID:abc12".
            holder.tv_content.setText(String.format("ID:%s", info.uid));
            holder.iv_icon.setImageResource(DeviceInfoMap.getIconByType(getTypeByModel(info.model)));
            // A gateway already in the app's device cache gets a disabled "added" button, so the
            // bind flow can only start for new devices.
            if (MainApplication.getApplication().getDeviceCache().contains(info.uid)) {
                holder.tv_bind.setEnabled(false);
                holder.tv_bind.setText(R.string.status_added);
                holder.tv_bind.setBackgroundResource(R.drawable.shape_roundrect_bg_item_device_status_bound);
            } else {
                // Both branches reset enabled state, text and background, because a recycled
                // holder may still carry the other state.
                holder.tv_bind.setEnabled(true);
                holder.tv_bind.setText(R.string.add);
                holder.tv_bind.setBackgroundResource(R.drawable.shape_roundrect_bg_item_device_bind);
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }
}
