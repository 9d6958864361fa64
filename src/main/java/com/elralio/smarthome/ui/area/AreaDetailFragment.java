/*
 * Shows one area's devices and lets the user rename the area, move devices into or out of it,
 * save, or delete it. initData reads the AreaBean argument, and getDataNet loads the in-area
 * devices and then the out-of-area devices into ownList and commonList. Those lists back a single
 * RecyclerView: a header with the name field and count, the own devices, a fixed separator row,
 * then the other devices. A tap on a device's button moves it between the two lists and sets
 * isThingsChanged, while name edits write straight into mAreaBean and set isNameChanged. The
 * title's OK button calls saveDataNet, which picks the requests to send from those two flags.
 */
package com.elralio.smarthome.ui.area;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AreaDetailFragment extends BaseSupportFragment {

    /**
     * Key under which the loading dialog is shown and dismissed; each request path that shows it
     * dismisses it with the same key on both success and failure.
     */
    private static final String GET_DATA = "get_data";
    private TitleView titleView;
    private TextView btn_delete_area;
    private RecyclerView rv_list;
    private AreaDeviceListAdapter adapter;
    /**
     * Devices already in the area, shown at adapter positions 1 through ownList.size(); their
     * deviceIds are what saveDataNet sends as the area's membership.
     */
    private List<Device> ownList = new ArrayList<>();
    /**
     * Devices outside the area, shown after the separator starting at position ownList.size() + 2.
     */
    private List<Device> commonList = new ArrayList<>();

    private AreaBean mAreaBean;
    /**
     * Set by the header's TextWatcher; together with isThingsChanged it decides which requests
     * saveDataNet sends.
     */
    private boolean isNameChanged = false;
    private boolean isThingsChanged = false;

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_area_detail;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.area))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                    }
                })
                .right(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // saveDataNet decides from the change flags what to send and navigates
                        // back itself when the chosen request succeeds.
                        saveDataNet();
                        hideSoftInput();
                    }
                });

        rv_list = rootView.findViewById(R.id.rv_list);
        LinearLayoutManager manager = new LinearLayoutManager(_mActivity);
        rv_list.setLayoutManager(manager);
        adapter = new AreaDeviceListAdapter();
        rv_list.setAdapter(adapter);

        btn_delete_area = rootView.findViewById(R.id.btn_delete_area);
        // Clicks registered with this are handled in onClickView, which compares the view against
        // btn_delete_area.
        btn_delete_area.setOnClickListener(this);

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args != null) {
            // getDataNet reads mAreaBean.code with no null check, so this argument must be
            // supplied or the load throws a NullPointerException.
            mAreaBean = (AreaBean) args.getSerializable("areaBean");
        }
        getDataNet();
    }

    /**
     * Copies into the existing list instances the adapter reads, then rebinds every row, including
     * the header count.
     */
    private void setData(List<Device> list1, List<Device> list2) {
        ownList.clear();
        commonList.clear();
        ownList.addAll(list1);
        commonList.addAll(list2);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickView(View v) {
        if(v == btn_delete_area) {
            CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
            dialog.content(R.string.confirm_delete_area)
                    .negativeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    })
                    .activeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the confirmation before deleteArea shows its own loading
                            // dialog.
                            dialog.dismiss();
                            deleteArea();
                        }
                    })
                    .show();
        }
    }

    private void deleteArea() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AreaApiUnit.getInstance().deleteArea(mAreaBean, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object data) {
                // Passes null as the listener, so nothing here reacts to the result of the area
                // cache refresh.
                AreaApiUnit.getInstance().refreshAreaCacheNet(null);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }

            @Override
            public void onFail(int showType, String errorMessage) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMessage);
            }
        });
    }

    /**
     * Chains two requests: the out-of-area list is fetched only after the in-area list arrives,
     * and setData runs only when both succeed. A failure at either step dismisses the loading
     * dialog and shows the error, leaving the lists unchanged.
     */
    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AreaApiUnit.getInstance().getAreaDevices(mAreaBean.code, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean data) {
                // Captured for the inner callback, which needs both lists at once.
                List<Device> hot_list = data.getThings();

                AreaApiUnit.getInstance().getOutAreaDevices(new CommonApiListener<DeviceListBean>() {
                    @Override
                    public void onSuccess(DeviceListBean data) {
                        List<Device> list = data.getThings();
                        setData(hot_list, list);
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    }

                    @Override
                    public void onFail(int showType, String errorMessage) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(errorMessage);
                    }
                });
            }

            @Override
            public void onFail(int showType, String errorMessage) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMessage);
            }
        });
    }

    /**
     * Name and devices changed sends batchModifyThingArea and modifyAreaInfo; name only sends
     * modifyAreaInfo; devices only sends batchModifyThingArea; neither just goes back. Leaving the
     * screen waits only for the request that shows the loading dialog.
     */
    private void saveDataNet() {
        if(isNameChanged) {
            // Here the membership request runs without the loading dialog and without navigation;
            // its failure only shows a toast, and leaving the screen depends on modifyAreaInfo
            // below.
            if(isThingsChanged) {
                List<String> thingList = new ArrayList<>();
                // Builds the id list from every device now in ownList, in display order.
                for(Device device :ownList) {
                    thingList.add(device.deviceId);
                }
                AreaApiUnit.getInstance().batchModifyThingArea(mAreaBean.code, thingList, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        // Refreshes the device cache after the devices' area assignment changed.
                        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                    }

                    @Override
                    public void onFail(int showType, String errorMessage) {
                        ToastUtil.show(errorMessage);
                    }
                });
            }

            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
            // mAreaBean already carries the edited name, written by the header's TextWatcher.
            AreaApiUnit.getInstance().modifyAreaInfo(mAreaBean, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object data) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                }

                @Override
                public void onFail(int showType, String errorMessage) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(errorMessage);
                }
            });
        } else {
            // Same membership request as above, but here it owns the loading dialog and leaves the
            // screen on success.
            if(isThingsChanged) {
                DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
                List<String> thingList = new ArrayList<>();
                for(Device device :ownList) {
                    thingList.add(device.deviceId);
                }
                AreaApiUnit.getInstance().batchModifyThingArea(mAreaBean.code, thingList, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                    }

                    @Override
                    public void onFail(int showType, String errorMessage) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(errorMessage);
                    }
                });
            } else {
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        }
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_name;
        private TextView tv_status;
        private TextView tv_area;
        private ImageView iv_icon;
        private ImageView btn_operate;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_status = itemView.findViewById(R.id.tv_status);
            tv_area = itemView.findViewById(R.id.tv_area);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            btn_operate = itemView.findViewById(R.id.btn_operate);
        }
    }

    /**
     * Header row holder; its TextWatcher is attached once at creation and writes every edit into
     * mAreaBean.name.
     */
    class AreaHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_count;
        public EditText et_name;

        AreaHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            et_name = itemView.findViewById(R.id.et_name);
            tv_count = itemView.findViewById(R.id.tv_count);
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any text change counts, even retyping the original name; onBindViewHolder
                    // restores the flag around its own setText.
                    if(mAreaBean != null) {
                        isNameChanged = true;
                        mAreaBean.name = editable.toString();
                    }
                }
            });
        }
    }

    /**
     * Maps adapter positions onto the header, ownList, separator and commonList; all index math
     * assumes exactly one header before ownList and one separator between the lists.
     */
    class AreaDeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // Layout: header (1), own devices (0), separator (2), other devices (0)
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else if (position == ownList.size() + 1) {
                return 2;
            }
            return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_detail_device, parent, false);
                DeviceViewHolder viewHolder = new DeviceViewHolder(itemView);
                viewHolder.btn_operate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag holds the position from the last bind, so the range
                        // notifications below must rebind shifted rows to keep tags current.
                        int position = (int) view.getTag();
                        if (position < ownList.size() + 1) {
                            // Position 1 maps to ownList index 0.
                            Device device = ownList.get(position - 1);
                            ownList.remove(position - 1);
                            commonList.add(device);
                            // Rebinds the header so its count shows the new ownList size.
                            notifyItemChanged(0);
                            // The total count is unchanged, so the last position is the end of
                            // commonList, where the device was appended.
                            notifyItemMoved(position, getItemCount() - 1);
                            // Rebinds from the old position onward, refreshing the tags and
                            // add/remove icons of every shifted row.
                            notifyItemRangeChanged(position, getItemCount());
                        } else {
                            // Example: with 2 own devices, position 5 is commonList index 1.
                            Device device = commonList.get(position - ownList.size() - 2);
                            commonList.remove(position - ownList.size() - 2);
                            ownList.add(device);
                            notifyItemChanged(0);
                            // After the append, ownList.size() is the position of the last own
                            // row, just before the separator, which moves down one. Continuing the
                            // example, the device goes to position 3 and the separator to 4.
                            notifyItemMoved(position, ownList.size());
                            notifyItemRangeChanged(ownList.size(), getItemCount());
                        }

                        // Stays set even if the device is later moved back, so saveDataNet still
                        // sends the membership.
                        isThingsChanged = true;
                    }
                });

                return viewHolder;
            } else if (viewType == 1) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_detail_header, parent, false);
                AreaHeaderViewHolder viewHolder = new AreaHeaderViewHolder(itemView);


                return viewHolder;
            } else {
                // Separator row built in code: a 40 dp grey label with 22 dp left padding, present
                // whatever the lists contain.
                TextView itemView = new TextView(parent.getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        DisplayUtil.dip2Pix(parent.getContext(), 40));
                itemView.setLayoutParams(params);
                itemView.setPadding(DisplayUtil.dip2Pix(parent.getContext(), 22), 0, 0, 0);
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setTextSize(14);
                itemView.setTextColor(0xffB4B4B4);
                itemView.setText(R.string.no_area_device);
                // DeviceViewHolder serves only as a holder type here; onBindViewHolder does
                // nothing for type 2, so its fields are never read.
                DeviceViewHolder holder = new DeviceViewHolder(itemView);

                return holder;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
                Device device;
                // Same split as the click handler: rows before the separator are in-area and show
                // the remove icon, the rest are outside and show the add icon.
                if (position < ownList.size() + 1) {
                    device = ownList.get(position - 1);
                    viewHolder.btn_operate.setImageResource(R.mipmap.icon_config_delete);
                } else {
                    device = commonList.get(position - ownList.size() - 2);
                    viewHolder.btn_operate.setImageResource(R.mipmap.icon_config_add);
                }
                // Stored for the click handler, which recomputes the list and index from it.
                viewHolder.btn_operate.setTag(position);

                viewHolder.tv_name.setText(device.getAlias());
                viewHolder.tv_area.setText(device.getAreaName());
                viewHolder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
                setOnlineStatus(device, viewHolder.tv_status);
            } else if (viewType == 1) {
                AreaHeaderViewHolder viewHolder = (AreaHeaderViewHolder) holder;
                // The count comes from ownList.size(), which is why every move notifies position
                // 0.
                viewHolder.tv_count.setText(String.format(Locale.getDefault(), getString(R.string.x_count),
                        ownList.size()));
                if(mAreaBean != null) {
                    // setText fires the header's TextWatcher. Every header bind, including
                    // notifyItemChanged(0) after a move, therefore keeps isNameChanged as it was.
                    boolean nameChanged = isNameChanged;
                    viewHolder.et_name.setText(mAreaBean.name);
                    isNameChanged = nameChanged;
                }
            }
        }

        private void setOnlineStatus(Device device, TextView tv_status) {
            // Only device types flagged by DeviceInfoMap show a status; for the rest the view is
            // hidden, which also clears a status a recycled holder showed for another device.
            boolean showStatusInDeviceList = DeviceInfoMap.getShowStatusInDeviceList(device.type);
            if (showStatusInDeviceList) {
                tv_status.setVisibility(View.VISIBLE);
                if (device.isOnLine()) {
                    tv_status.setText(R.string.online);
                    tv_status.setTextColor(ContextCompat.getColor(tv_status.getContext(), R.color.colorPrimary));
                }
                else {
                    tv_status.setText(R.string.offline);
                    tv_status.setTextColor(ContextCompat.getColor(tv_status.getContext(), R.color.text_normal_light));
                }
            } else {
                tv_status.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Two extra rows for the header and separator; with both lists empty the count is 2,
            // with the header at 0 and the separator at 1.
            return ownList.size() + commonList.size() + 2;
        }

    }
}
