/*
 * Lets the user choose up to MAX_COUNT devices to pin as hot devices by editing two in-memory
 * lists, then saves the choice to the server. initView builds the list and starts getDataNet,
 * which fetches the hot devices, then all devices, and keeps as common only those whose deviceId
 * is not hot. The adapter draws a header row, the hot rows, a spacer row and the common rows from
 * the shared hotList and commonList, and its row buttons move items between them. The confirm
 * button in the title bar calls saveDataNet, which sends the hot ids in list order, posts a
 * HotDeviceEvent and closes the screen.
 */
package com.elralio.smarthome.ui.home;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.event.HotDeviceEvent;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HotDevicesConfigActivity extends BaseSupportActivity {
    /**
     * Upper limit on hotList; both the add-button visibility in onBindViewHolder and the click
     * handler check it before moving a common device into hotList.
     */
    private final static int MAX_COUNT = 3;
    /**
     * Key passed to both showLoadingDialog and dismissDialog so each dismiss matches the dialog
     * shown; saveDataNet reuses the same key.
     */
    private static final String GET_DATA = "get_data";
    private Activity _mActivity;
    private TitleView titleView;
    private View layout_nodata;
    private RecyclerView rv_list;
    private PtrLayout ptr_layout;
    /**
     * Backs adapter rows 1..hotList.size(); its order is the order of ids that saveDataNet sends.
     */
    private List<Device> hotList = new ArrayList<>();
    /**
     * Devices not in hotList, shown after the spacer row; a device removed from hotList is
     * appended at the end.
     */
    private List<Device> commonList = new ArrayList<>();
    private HotDeviceListAdapter adapter;

    /**
     * Set by the pull-to-refresh listener so getDataNet skips the loading dialog while the pull
     * indicator already shows progress.
     */
    private boolean isPullToRefresh = false;

    @Override
    protected void initView() {
        _mActivity = this;

        titleView = findViewById(R.id.title_view);
        titleView.title("设置常用设备").right(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDataNet();
            }
        }).enableBack(this);

        layout_nodata = findViewById(R.id.layout_nodata);
        rv_list = findViewById(R.id.rv_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(linearLayoutManager);

        adapter = new HotDeviceListAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isPullToRefresh = true;
                getDataNet();
            }
        });

        // The first load shows the loading dialog, because isPullToRefresh is still false here.
        getDataNet();
    }


    /**
     * Refills both lists in place rather than reassigning them, because the adapter and its click
     * handlers read these same fields; a full data-set refresh is used since any row position may
     * change. With both lists empty the no-data view replaces the list, even though the adapter
     * still reports its two fixed rows.
     */
    private void setData(List<Device> hotDevices, List<Device> commonDevices) {
        hotList.clear();
        commonList.clear();

        hotList.addAll(hotDevices);
        commonList.addAll(commonDevices);
        adapter.notifyDataSetChanged();

        if (hotList.size() > 0 || commonList.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
        }
    }




    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }


    private void getDataNet() {
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        // Reset before the request so the next non-pull call shows the dialog again.
        isPullToRefresh = false;

        DeviceApiUnit.getInstance().getHotDevices(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean hotBean) {
                List<Device> hot_list = hotBean.getThings();
                // Hot ids go into a set so each device of the full list can be looked up in
                // constant time.
                final HashSet<String> hotSet = new HashSet<>();
                for (Device hot : hot_list) {
                    hotSet.add(hot.deviceId);
                }
                // The full list is requested only after the hot list arrives, because filtering
                // needs hotSet; a failure in either request leaves the current lists unchanged.
                DeviceApiUnit.getInstance().getDevices(0, new CommonApiListener<DeviceListBean>() {
                    @Override
                    public void onSuccess(DeviceListBean bean) {
                        List<Device> all_list = bean.getThings();
                        List<Device> commmonList = new ArrayList<>();
                        // Keeps the server order of the non-hot devices; e.g. hot ids {A, C} and
                        // all devices [A, B, C, D] give common [B, D].
                        for (Device one : all_list) {
                            if (!hotSet.contains(one.deviceId)) {
                                commmonList.add(one);
                            }
                        }

                        setData(hot_list, commmonList);

                        // The dialog and the pull indicator are cleared on every outcome: success
                        // or either failure.
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ptr_layout.setRefreshing(false);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(errMsg);
                        ptr_layout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
                ptr_layout.setRefreshing(false);
            }
        });
    }


    /**
     * Sends only the ids in hotList, in the order the user arranged; commonList is not sent. On
     * success it posts HotDeviceEvent(0) on the default EventBus and finishes; on failure it shows
     * the message and stays open so the user can save again.
     */
    private void saveDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        List<String> hotIds = new ArrayList<>();
        for (Device bean: hotList) {
            hotIds.add(bean.deviceId);
        }
        DeviceApiUnit.getInstance().setHotDevices(hotIds, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                EventBus.getDefault().post(new HotDeviceEvent(0));
                finish();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
            }
        });
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }


    /**
     * Flattens the two lists into one row sequence, with h = hotList.size(): position 0 is the
     * header, 1..h are hot devices, h+1 is a spacer, and the rest are common devices. For h = 2
     * and 3 common devices there are 7 rows: 0 header, 1-2 hot, 3 spacer, 4-6 common.
     */
    class HotDeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

        @Override
        public @NonNull DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                // Only device rows inflate a layout with tv_name, iv_icon and btn_operate; the
                // listener is attached once per holder and finds its row through the position tag
                // set in onBindViewHolder.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_hot_config, parent, false);
                DeviceViewHolder viewHolder = new DeviceViewHolder(itemView);
                viewHolder.btn_operate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (Integer) v.getTag();
                        // Tags below h+1 are hot rows: the device moves to the end of commonList,
                        // which is also the last adapter row, so the total count is unchanged.
                        // E.g. h = 2 and tag 1 moves hotList index 0 to the last row.
                        if (index < hotList.size() + 1) {
                            Device bean = hotList.get(index - 1);
                            hotList.remove(index - 1);
                            commonList.add(bean);
                            notifyItemMoved(index, getItemCount() - 1);
                            // Rebinds every row from the old position onward so their position
                            // tags, icons and add-button visibility match the shifted lists;
                            // without it stale tags would point later clicks at the wrong device.
                            notifyItemRangeChanged(index, getItemCount());
                        } else {
                            if (hotList.size() < MAX_COUNT) {
                                // Common rows start at h+2, so the list index is the position
                                // minus h minus 2; e.g. h = 1 and tag 4 gives commonList index 1.
                                Device bean = commonList.get(index - hotList.size() - 2);
                                commonList.remove(index - hotList.size() - 2);
                                hotList.add(bean);
                                // After the add, hotList.size() is the new last hot row, just
                                // above the spacer; rebinding from there refreshes the spacer,
                                // every common row and their tags.
                                notifyItemMoved(index, hotList.size());
                                notifyItemRangeChanged(hotList.size(), getItemCount());
                                // Scrolls to the top half a second later so the hot rows, where
                                // the device now sits, come into view.
                                rv_list.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        rv_list.smoothScrollToPosition(0);
                                    }
                                }, 500);
                            } else {
                                // Limit reached: nothing moves and only a toast is shown.
                                ToastUtil.show("超过数量上限");
                            }
                        }
                    }
                });

                return viewHolder;
            } else if (viewType == 1) {
                // Header row: a plain TextView built in code, 50dp high with 20dp left padding.
                TextView textView = new TextView(parent.getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(parent.getContext(), 50));
                textView.setLayoutParams(params);
                textView.setPadding(DisplayUtil.dip2Pix(parent.getContext(), 20), 0, 0, 0);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(15f);
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.text_title));
                textView.setBackgroundResource(R.color.white);
                textView.setText("常用设备");
                return new DeviceViewHolder(textView);
            } else {
                // Spacer row: an empty 16dp-high View separating hot devices from common ones.
                View textView = new View(parent.getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(parent.getContext(), 16));
                textView.setLayoutParams(params);
                return new DeviceViewHolder(textView);
            }
        }


        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            // Header and spacer rows bind nothing, since their holders have no child views.
            if (getItemViewType(position) == 0) {
                Device bean;
                if (position < hotList.size() + 1) {
                    bean = hotList.get(position - 1);
                    holder.btn_operate.setImageResource(R.mipmap.icon_config_delete);
                    holder.btn_operate.setVisibility(View.VISIBLE);
                } else {
                    bean = commonList.get(position - hotList.size() - 2);
                    holder.btn_operate.setImageResource(R.mipmap.icon_config_add);
                    // Add buttons become INVISIBLE rather than GONE once h reaches MAX_COUNT, so
                    // the row layout keeps its size; the range notifications in the click handler
                    // rebind these rows whenever h changes.
                    if (hotList.size() < MAX_COUNT) {
                        holder.btn_operate.setVisibility(View.VISIBLE);
                    } else {
                        holder.btn_operate.setVisibility(View.INVISIBLE);
                    }
                }
                // Stores the current adapter position for the click handler; it is refreshed only
                // when the row is bound again.
                holder.btn_operate.setTag(position);

                holder.tv_name.setText(bean.getAlias());
                holder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(bean));
            }
        }

        @Override
        public int getItemCount() {
            return hotList.size() + commonList.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else if (position == hotList.size() + 1) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    /**
     * Used for all three row types; for the header and spacer the lookups return null because
     * those views carry none of these ids, so the fields are read only for type 0 rows.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_name;
        private ImageView iv_icon;
        private ImageView btn_operate;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            btn_operate = itemView.findViewById(R.id.btn_operate);
        }
    }

    /**
     * The layout returned here must contain title_view, layout_nodata, rv_list and ptr_layout,
     * which initView looks up.
     */
    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }


    @Override
    public void onClickView(View v) {

    }
}
