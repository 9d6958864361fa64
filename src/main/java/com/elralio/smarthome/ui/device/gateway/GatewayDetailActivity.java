/*
 * Shows one gateway's detail screen: it looks up the gateway in the application's device cache by
 * the "deviceId" extra, then requests its properties and its child devices from DeviceApiUnit and
 * renders them. updateView switches between an offline panel and the device panel, while
 * GatewayDetailAdapter draws a header, one swipeable row per child and a footer from the shared
 * dataList. Child rows can be opened, bound or deleted over MQTT, and DeviceEvent messages on the
 * main thread refresh the view or drop a removed child. Adapter positions and dataList indexes
 * differ by one for the header, so every lookup goes through the two trans methods.
 */
package com.elralio.smarthome.ui.device.gateway;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.brirolor.call.entity.EquipmentDoor;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.TcApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.TcAccountBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.tcdevices.TcVideoActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GatewayDetailActivity extends BaseSupportActivity {

    private TitleView        titleView;

    private View             layout_offline;
    private View             layout_device;
    private TextView         tv_gateway_id_offline;
    private RecyclerView     rv_list;
    private GatewayDetailAdapter adapter;

    /**
     * Reloaded from the device cache on every DeviceEvent; the screen finishes as soon as the
     * cache no longer has it.
     */
    private Device gateway;
    /**
     * Children of the gateway in display order; the adapter reads it directly, and it is replaced
     * wholesale when the child list request succeeds.
     */
    private ArrayList<Device> dataList= new ArrayList<>();

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_gateway;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The title starts as the unknown-device text and is replaced by the alias in updateView;
        // the more icon opens DeviceMoreActivity for this gateway and is hidden for shared
        // gateways.
        titleView.title(getString(R.string.unknown_device)).enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GatewayDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", gateway.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        tv_gateway_id_offline = findViewById(R.id.tv_gateway_id_offline);

        rv_list = findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GatewayDetailAdapter();
        rv_list.setAdapter(adapter);

        // The adapter is attached before the lookup; a missing gateway closes the screen at once,
        // so no request is sent and updateView never runs.
        String deviceId = getIntent().getStringExtra("deviceId");
        gateway = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(gateway==null){
            finish();
            return;
        }

        // Cached state is shown first, then the two requests below update it when they answer.
        updateView();

        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Starts two independent asynchronous requests with no ordering between them: the properties
     * answer replaces gateway.thingData and rerenders the top views, and the child list answer
     * replaces dataList and redraws every row. A failed properties call is ignored, a failed child
     * list call shows the server message, and a success with null things leaves the old list
     * untouched.
     */
    private void getDeviceData(){
        DeviceApiUnit.getInstance().getDeviceProperties(gateway.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData thingData) {
                gateway.thingData = thingData;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
        DeviceApiUnit.getInstance().getChildDevices(gateway.deviceId, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean data) {
                if(data.things!=null){
                    dataList.clear();
                    dataList.addAll(data.things);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Can be called any number of times; each call sets every view it touches from the current
     * gateway. When offline, the gateway id text is the gateway_id_text string and the device id
     * joined by a colon.
     */
    private void updateView(){
        titleView.title(gateway.getAlias());
        if(gateway.isOnLine()){
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);

        }else{
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
            tv_gateway_id_offline.setText(String.format("%s:%s", getString(R.string.gateway_id_text), gateway.deviceId));
        }
        if(gateway.isShared()){
            titleView.getRightImage().setVisibility(View.GONE);
        }else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }
        gateway.getThingData().getProperties().getMetadata().getReported();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; only without one does Back go to the default
        // handling and leave the activity.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if(fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        }else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread, so it can change dataList and the adapter directly. The gateway is
     * reread from the cache before anything else; if it is gone the screen finishes before any
     * action code is checked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        gateway = MainApplication.getApplication().getDeviceCache().get(gateway.deviceId);
        if(gateway==null){
            finish();
            return;
        }
        // Action 0 always rerenders; action 1 rerenders only when the event names this gateway.
        if(event.action==0){
            updateView();
        }else if(event.action==1){
            if(event.device!=null&& TextUtils.equals(gateway.deviceId, event.device.deviceId)){
                updateView();
            }
        }else if(event.action==3){
            // For action 3, an event about the gateway itself rerenders, while an event about a
            // child removes that child's row, stopping at the first entry with its id.
            if(event.device!=null){
                if(TextUtils.equals(gateway.deviceId, event.device.deviceId)){
                    updateView();
                }else{
                    for(int i=0; i<dataList.size(); i++){
                        if(TextUtils.equals(dataList.get(i).deviceId, event.device.deviceId)){
                            dataList.remove(i);
                            // adapter positions are shifted by the header row
                            int position = transDevicePositionFromListToView(i);
                            // When the last child goes, the list shrinks from header, row and
                            // footer to header only, so two items are removed at the row's
                            // position: with one child at view position 1 and the footer at 2, the
                            // range starting at 1 with length 2 covers both.
                            if(dataList.isEmpty()){
                                adapter.notifyItemRangeRemoved(position, 2);
                            }else {
                                adapter.notifyItemRemoved(position);
                            }
                            // Rows after the removed one are rebound so their stored position tags
                            // shift down by one, and the header is rebound to update the count and
                            // the no-data panel.
                            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                            adapter.notifyItemChanged(0);
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Header row: gateway id, child count, a no-data panel and, for GW_PAD gateways, a video call
     * button.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder{

        public View layout_nodata;    // 无数据布局
        public TextView tv_gateway_id;
        public TextView tv_count;
        public View layout_video_gw_pad;              //视频网关通话按钮

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
            layout_video_gw_pad = itemView.findViewById(R.id.layout_video_gw_pad);
            tv_gateway_id = itemView.findViewById(R.id.tv_gateway_id);
            tv_count = itemView.findViewById(R.id.tv_count);

          layout_video_gw_pad.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // The call button does nothing when checkTcDeviceInfo returns null; otherwise
                  // the first equipment entry is taken as an EquipmentDoor and its talk name, name
                  // and number are passed to TcVideoActivity as an outgoing call.
                  TcAccountBean tcAccountBean = TcApiUnit.checkTcDeviceInfo();
                  if (tcAccountBean != null) {
                      EquipmentDoor equipmentBean = (EquipmentDoor) tcAccountBean.getRkeEquipmentList().get(0);
                      Intent intent = new Intent(GatewayDetailActivity.this, TcVideoActivity.class);
                      intent.putExtra("is_call_out", true);
                      intent.putExtra("call_client", equipmentBean.getTalkName());
                      intent.putExtra("call_name", equipmentBean.getEquipmentName());
                      intent.putExtra("call_num", equipmentBean.getEquipmentNum());
                      startActivity(intent);
                  }
              }
          });
        }
    }

    /**
     * Swipeable child row; in LayDown mode the swipe uncovers the delete button lying underneath
     * the content.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder{

        public SwipeLayout swipeLayout;
        public View item_content;
        public TextView tv_name;
        public TextView tv_bind;
        public ImageView iv_icon;
        public TextView btn_delete;
        public View iv_arrow;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_bind = itemView.findViewById(R.id.tv_bind);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            iv_arrow = itemView.findViewById(R.id.iv_arrow);
        }

        /**
         * Devices for which isHad is true show an arrow and cannot be swiped; the others show the
         * bind action and allow swiping to reach delete.
         */
        public void setData(Device device){
            tv_name.setText(device.getAlias());
            int resId = DeviceInfoMap.getIconByDevice(device);
            iv_icon.setImageResource(resId);
            if(device.isHad()){
                iv_arrow.setVisibility(View.VISIBLE);
                tv_bind.setVisibility(View.GONE);
                swipeLayout.setSwipeEnabled(false);
            }else {
                iv_arrow.setVisibility(View.GONE);
                tv_bind.setVisibility(View.VISIBLE);
                swipeLayout.setSwipeEnabled(true);
            }
        }

    }

    /**
     * Carries no data; it only appears when there is at least one child.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder{

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds view types 0 for the header, 1 for a device and 2 for the footer; the item manager
     * inherited from RecyclerSwipeAdapter tracks which swipe layouts are open.
     */
    class GatewayDetailAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType==0){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_detail_gateway_header, parent, false);
                return new HeaderViewHolder(view);
            }else if(viewType==2){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_detail_gateway_footer, parent, false);
                return new FooterViewHolder(view);
            }else{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gateway_detail_device, parent, false);
                DeviceViewHolder viewHolder = new DeviceViewHolder(view);
                // Click handlers are set once per holder and read the adapter position stored in
                // the view tag at bind time, so tags must be rebound whenever rows shift.
                viewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int)v.getTag();
                        Device device = dataList.get(transDevicePositionFromViewToList(position));
                        DeviceRoute.startDetailActivity(GatewayDetailActivity.this, device);
                    }
                });
                viewHolder.tv_bind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = (int)v.getTag();
                        final Device device = dataList.get(transDevicePositionFromViewToList(position));
                        // On success the captured device gets relationFlag "1", its row is rebound
                        // so setData runs again, and DeviceApiUnit is asked to refresh the device
                        // cache.
                        DeviceApiUnit.getInstance().bindDevice(device.deviceId, device.type, new CommonApiListener() {
                            @Override
                            public void onSuccess(Object data) {
                                device.relationFlag = "1";
                                adapter.notifyItemChanged(position);
                                ToastUtil.show(R.string.bind_success);
                                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                ToastUtil.show(msg);
                            }
                        });
                    }
                });
                viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int)v.getTag();
                        Device device = dataList.get(transDevicePositionFromViewToList(position));
                        // Deletion is requested by publishing an MQTT command naming the gateway
                        // and the child; the local removal depends only on publishRequest
                        // returning true.
                        String cmd = MQTTCmdHelper.createDeleteChildThing(gateway.deviceId, device.deviceId);
                        boolean isSuccess = PublishHelper.publishRequest(cmd);
                        if(isSuccess){
                            // The row's swipe layout is dropped from the item manager before the
                            // row is removed, and every item is closed afterwards.
                            mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                            dataList.remove(transDevicePositionFromViewToList(position));
                            if(dataList.isEmpty()){
                                adapter.notifyItemRangeRemoved(position, 2);
                            }else {
                                adapter.notifyItemRemoved(position);
                            }
                            // Same notification sequence as the DeviceEvent removal path, so later
                            // tags and the header count stay in step with dataList.
                            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                            adapter.notifyItemChanged(0);
                            mItemManger.closeAllItems();
                        }
                    }
                });
                return viewHolder;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Gateway-dependent header fields are filled only when gateway is set; the count and
            // the no-data panel always follow dataList.
            if(getItemViewType(position)==0){
                if(gateway!=null){
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    headerViewHolder.tv_gateway_id.setText(String.format("%s:%s", getString(R.string.gateway_id_text), gateway.deviceId));
                    if(TextUtils.equals("GW_PAD", gateway.type)){
                        headerViewHolder.layout_video_gw_pad.setVisibility(View.VISIBLE);
                    }else {
                        headerViewHolder.layout_video_gw_pad.setVisibility(View.GONE);
                    }
                }

                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // The x_count string is formatted in the default locale with the number of
                // children.
                headerViewHolder.tv_count.setText(String.format(Locale.getDefault(), getString(R.string.x_count), dataList.size()));
                if(dataList.size()==0){
                    headerViewHolder.layout_nodata.setVisibility(View.VISIBLE);
                }else {
                    headerViewHolder.layout_nodata.setVisibility(View.GONE);
                }
            }else if(getItemViewType(position)==1){
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
                // The view position is stored on each clickable view for the handlers created in
                // onCreateViewHolder.
                deviceViewHolder.item_content.setTag(position);
                deviceViewHolder.tv_bind.setTag(position);
                deviceViewHolder.btn_delete.setTag(position);

                Device device = dataList.get(transDevicePositionFromViewToList(position));
                deviceViewHolder.setData(device);
                // Lets the swipe item manager restore or close this row's swipe state for its
                // position.
                mItemManger.bindView(holder.itemView, position);
            }

        }

        @Override
        public int getItemCount() {
            // Header, rows and footer when there are children, header only otherwise: 3 children
            // give 5 items, none gives 1.
            return dataList.size()>0?dataList.size()+2:1;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is tested first, so with a single item it is the header, not the footer;
            // with 3 children, positions 1 to 3 are rows and 4 is the footer.
            if(position==0)return 0;
            else if(position==(getItemCount()-1))return 2;
            else return  1;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every row uses the same swipe container id.
            return R.id.swipe;
        }
    }

    /**
     * List index 0 maps to view position 1, and view position 1 maps back to index 0.
     */
    private int transDevicePositionFromListToView(int position){
        return position+1;
    }
    private int transDevicePositionFromViewToList(int position){
        return position-1;
    }
}
