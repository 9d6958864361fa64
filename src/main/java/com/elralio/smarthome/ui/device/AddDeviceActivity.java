/*
 * Presents a two-level picker for adding a smart-home device: a category list drives a two-column
 * grid of device types built from DeviceInfoMap.deviceDataMap and cached per category. Tapping a
 * type either opens the QR scanner (with or without a known type) or launches the matching add
 * screen directly. Scanner and authorization results come back through onActivityResult, keyed by
 * the REQUEST_* codes. Scanned text is routed either to an authorization screen or, as a device
 * id, through a cloud bind-status check. Only after that check does startAddDeviceActivity pick
 * the add screen for the type.
 */
package com.elralio.smarthome.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.api.ApiConstant;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.device.DeviceInfoMap.DeviceInfoDataBean;
import com.elralio.smarthome.support.device.DeviceTypeIdUtil;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.zxing.QRCodeActivity;
import com.elralio.smarthome.ui.device.adddevice.gatewayorvibo.GatewayOrviboAddActivity;
import com.elralio.smarthome.ui.device.adddevice.gatewaywl.GatewayWLAddActivity;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddActivity;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeeorvibo.ZigbeeOrviboAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeewozai.ZigbeeElralioAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeeyq.ZigbeeYQAddActivity;
import com.elralio.smarthome.ui.device.eques.add.EquesAddActivity;
import com.elralio.smarthome.ui.device.gateway.add.YQGatewayAddActivity;
import com.elralio.smarthome.ui.device.lock.add.LSLockAddActivity;
import com.elralio.smarthome.ui.device.loudspeakerbox.add.LBXiaobaiAddActivity;
import com.elralio.smarthome.ui.device.loudspeakerbox.add.TmallGenieAddActivity;
import com.elralio.smarthome.ui.device.music.add.XWMusicAddActivity;
import com.elralio.smarthome.ui.device.wozailock.add.WozailockAddActivity;
import com.elralio.smarthome.ui.device.wozaipad.add.WozaipadAuthActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class AddDeviceActivity extends BaseActivity {
    /**
     * Tag shared by showLoadingDialog and both dismissDialog calls, so the dismissals close the
     * same loading dialog that was shown.
     */
    private static final String GET_DATA = "get_data";
    /**
     * Plain scan whose text is classified later by parseQRCode.
     */
    private static final int REQUEST_QR = 2;
    /**
     * Scan started with a known type; the returned id must match that type before anything else
     * happens.
     */
    private static final int REQUEST_QR_HAS_TYPE = 3;
    /**
     * Authorization screen; its result carries an int flag that decides what this screen does
     * next.
     */
    private static final int REQUEST_AUTH = 4;

    private TitleView titleView;

    private RecyclerView rv_device_list;
    private AddDeviceListAdapter adapter;
    /**
     * Static, so the cache is shared by every instance for the life of the process. Once a
     * category's list is stored it is never rebuilt, so later changes to deviceDataMap do not show
     * up for that category.
     */
    private static SparseArray<ArrayList<DeviceInfoDataBean>> deviceListMap = new SparseArray<>();

    private RecyclerView rv_type_list;
    private AddDeviceCategoryListAdapter categoryListAdapter;

    /**
     * Returns the cached list if there is one. Otherwise it scans every entry of deviceDataMap,
     * keeps those whose category matches and sorts them by ascending typeId. A category with no
     * matching entries yields an empty list, and that empty list is cached too.
     */
    private ArrayList<DeviceInfoDataBean> getDeviceListData(int category){
        ArrayList<DeviceInfoDataBean> dataBeans = deviceListMap.get(category);
        if(dataBeans != null){
            return dataBeans;
        }
        ArrayList<DeviceInfoDataBean> list = new ArrayList<>();
        Set<String> set = DeviceInfoMap.deviceDataMap.keySet();
        for(String key: set){
            DeviceInfoDataBean deviceInfoDataBean = DeviceInfoMap.deviceDataMap.get(key);
            if(deviceInfoDataBean.category == category) {
                list.add(deviceInfoDataBean);
            }
        }
        // Ascending order by subtraction: typeIds 12 and 7 give 12 - 7 = 5, which is positive, so
        // 7 sorts before 12.
        Collections.sort(list, new Comparator<DeviceInfoDataBean>() {
            @Override
            public int compare(DeviceInfoDataBean o1, DeviceInfoDataBean o2) {
                return o1.typeId - o2.typeId;
            }
        });
        // The same list object that goes into the cache is returned and handed to the adapter.
        deviceListMap.put(category, list);
        return list;
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).enableBack(this);

        rv_device_list = findViewById(R.id.rv_device_list);
        // Device types are laid out two per row.
        rv_device_list.setLayoutManager(new GridLayoutManager(AddDeviceActivity.this, 2));
        adapter = new AddDeviceListAdapter(new AddDeviceListAdapter.OnDeviceInfoClickListener() {
            @Override
            public void onClick(DeviceInfoDataBean infoDataBean) {
                // Only the type string leaves the bean; startAddDevice alone decides whether to
                // scan first or add directly.
                String type = infoDataBean.type;
                startAddDevice(type);
            }
        });
        // The grid opens on the first element of supportedThingCategory, so that array must not be
        // empty.
        adapter.setData(getDeviceListData(DeviceInfoMap.supportedThingCategory[0]));
        rv_device_list.setAdapter(adapter);

        rv_type_list = findViewById(R.id.rv_type_list);
        rv_type_list.setLayoutManager(new LinearLayoutManager(this));
        categoryListAdapter = new AddDeviceCategoryListAdapter(new AddDeviceCategoryListAdapter.OnDeviceCategoryClickListener() {
            @Override
            public void onClick(int category) {
                // Each category tap swaps in that category's list, built or cached, and redraws
                // the whole grid.
                adapter.setData(getDeviceListData(category));
                adapter.notifyDataSetChanged();
            }
        });
        // Categories appear in the order of supportedThingCategory, whose first element is the one
        // the grid starts on.
        categoryListAdapter.setData(Arrays.asList(DeviceInfoMap.supportedThingCategory));
        rv_type_list.setAdapter(categoryListAdapter);

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        // titleView is only assigned in initView, so this returns null before initView has run.
        return titleView;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra reads as 0. The grid changes only when selectCategory returns true;
        // otherwise the current list stays. This relies on initView having created both adapters.
        int category = intent.getIntExtra("category", 0);
        boolean ret = categoryListAdapter.selectCategory(category);
        if(ret){
            adapter.setData(getDeviceListData(category));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_add_device;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any result other than RESULT_OK is dropped before the request code is examined, so the
        // result data is only read for successful results.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_QR:
                // parseQRCode itself returns early on null or empty text.
                String content = data.getStringExtra("content");
                parseQRCode(content);
                break;
            case REQUEST_QR_HAS_TYPE:
                // The type echoed back is the one startAddDevice passed to the scanner. The id
                // must match it before any network call is made.
                String type2 = data.getStringExtra("type");
                String deviceId2 = data.getStringExtra("content");
                if (DeviceTypeIdUtil.isValidDeviceIdForType(type2, deviceId2)) {
                    // 检查设备是否被绑定，未被绑定，则进行添加
                    checkDeviceBindStatus(type2, deviceId2);
                } else {
                    ToastUtil.show("二维码与设备类型不符合，无法识别");
                }
                break;
            case REQUEST_AUTH:
                if (data == null) {
                    break;
                }
                // A missing flag reads as 0 and does nothing. 1 closes this screen. 2 reopens the
                // scanner under REQUEST_QR, so the next scan goes through parseQRCode again.
                int flag = data.getIntExtra("type", 0);
                if (flag == 1) {
                    finish();
                } else if (flag == 2) { // 扫描其它二维码，继续设备添加
                    startActivityForResult(new Intent(this, QRCodeActivity.class), REQUEST_QR);
                }
                break;
            default:
                break;
        }
    }

    private void startAddDevice(@NonNull String type) {
        // Three routes: two types scan with their type attached, one type scans without a type,
        // and every other type is launched directly.
        switch (type) {
            case "LC_AY":
            case "LC_AH":
                // 直接进入扫码界面
                Intent intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, QRCodeActivity.class);
                // The scan result comes back as REQUEST_QR_HAS_TYPE, with the type to validate
                // against.
                startActivityForResult(intent, REQUEST_QR_HAS_TYPE);
                break;
            case "GW_PAD":
                // No type is sent, so the type is derived afterwards from the scanned content.
                startActivityForResult(new Intent(AddDeviceActivity.this, QRCodeActivity.class), REQUEST_QR);
                break;
            // Here deviceId is null, so the add screens that forward a deviceId extra receive
            // null.
            default:
                // 手动添加设备
                startAddDeviceActivity(type, null);
                break;
        }
    }

    private void parseQRCode(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // Any content with the cloud's scheme (https) counts as an authorization code. Anything
        // else is looked up as a device id.
        if (content.startsWith(Uri.parse(ApiConstant.baseUrl).getScheme() + "://")) {
            // 授权二维码
            startAuthorization(content);
        } else {
            // A return value of null means no known type matches the scanned text, so only a toast
            // is shown.
            String type = DeviceTypeIdUtil.findTypeByDeviceId(content);
            if (type != null) {
                // 检查设备是否被绑定，未被绑定，则进行添加
                checkDeviceBindStatus(type, content);
            } else {
                ToastUtil.show("无法识别的二维码");
            }
        }
    }

    private void startAuthorization(String content) {
        // This is stricter than the scheme test in parseQRCode: the text must start with the whole
        // baseUrl followed by "?key=". For example, baseUrl + "?key=abc123" yields qrCode
        // "abc123". Text with the right scheme but any other prefix does nothing, not even a
        // toast.
        if (content.startsWith(ApiConstant.baseUrl + "?key=")) {
            Uri uri = Uri.parse(content);
            String qrCode = uri.getQueryParameter("key");
            Intent intent = new Intent();
            intent.putExtra("qrCode", qrCode);
            intent.setClass(this, WozaipadAuthActivity.class);
            // The outcome comes back as REQUEST_AUTH, where its flag is examined.
            startActivityForResult(intent, REQUEST_AUTH);
        }
    }

    private void checkDeviceBindStatus(String type, final String deviceId) {
        // The loading dialog is shown before the asynchronous call and dismissed in both
        // callbacks, whichever one runs.
        DialogUtil.showLoadingDialog(this, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean checkBindBean) {
                DialogUtil.dismissDialog(AddDeviceActivity.this, GET_DATA);
                // The device counts as unbound when uid is empty or flag is anything but 1. For
                // example, uid "u1" with flag 0 still starts the add flow. It counts as bound only
                // when uid is non-empty and flag equals 1.
                if (TextUtils.isEmpty(checkBindBean.uid) || checkBindBean.flag != 1) {
                    // 没人绑定，则开始配置流程
                    startAddDeviceActivity(type, deviceId);
                } else {
                    // 判断是否绑定在本账号下
                    if (Preference.getPreferences().getUserID().equals(checkBindBean.uid)) {
                        // show自己已绑定的弹框
                        DialogUtil.showNoticeDialog(AddDeviceActivity.this, null,
                                getString(R.string.you_have_bind_the_device), getString(R.string.i_know));
                    } else {
                        // show被别人绑定的弹框，是否继续添加，取消按钮
                        final CommonDialog dialog = DialogUtil.getCommonDialog(AddDeviceActivity.this);
                        // The anonymized phone from the response fills the format placeholder.
                        // "Continue" is wired to the negative button and cancel to the active one,
                        // and both dismiss the dialog first.
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), checkBindBean.getAnonymousPhone()))
                                .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // Continuing runs the same add flow as an unbound device,
                                        // with the same type and scanned id.
                                        startAddDeviceActivity(type, deviceId);
                                    }
                                })
                                .activeButton(R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // On failure the server's message is toasted and no add screen is started.
                DialogUtil.dismissDialog(AddDeviceActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    private void startAddDeviceActivity(String type, String deviceId) {
        Intent intent;
        // The four zigbee groups and the lock group forward deviceId; every other group sends only
        // the type, so a scanned id does not reach those screens. A type with no case starts
        // nothing and shows no message.
        switch (type) {
            // zigbee wl
            case "SW_WL1":
            case "SW_WL2":
            case "SW_WL3":
            case "SW_WL4":
            case "SW_WL5":
            case "SW_WL6":
            case "SW_WL7":
            case "IC_WL":
            case "IC_WL2":
            case "HM_WL":
            case "DM_WL":
            case "GM_WL":
            case "EM_WL":
            case "SD_WL":
            case "LC_DT":
            case "RC_LG":
            case "SW_LG1":
            case "SW_LG2":
            case "SW_LG3":
            case "SW_LG4":
                // Each grouped case builds a fresh Intent carrying the type, plus the device id
                // where that group forwards it.
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(AddDeviceActivity.this, ZigbeeWLAddActivity.class);
                startActivity(intent);
                break;
            // zigbee yq
            case "SW_YQ1":
            case "SW_YQ2":
            case "SW_YQ3":
            case "SW_YQ4":
            case "SW_YQ5":
            case "WD_YQ":
            case "GM_YQ":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(AddDeviceActivity.this, ZigbeeYQAddActivity.class);
                startActivity(intent);
                break;
            // zigbee elralio
            case "SW_WZ4":
            case "SW_WZ5":
            case "SW_WZ6":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(AddDeviceActivity.this, ZigbeeElralioAddActivity.class);
                startActivity(intent);
                break;
            // zigbee orvibo
            case "SW_OR1":
            case "SW_OR2":
            case "SW_OR3":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(AddDeviceActivity.this, ZigbeeOrviboAddActivity.class);
                startActivity(intent);
                break;
            // wifi elralio
            case "SW_WZ1":
            case "SW_WZ2":
            case "SW_WZ3":
            case "IC_BT":
            case "GW_TH":
            case "GW_ZIG":
                // This group drops deviceId, even when one was scanned.
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, ElralioWifiAddActivity.class);
                startActivity(intent);
                break;
            // gateway wl
            case "GW_WL02":
            case "GW_WL04":
                // Only this group also finishes AddDeviceActivity after starting its add screen,
                // so leaving that screen does not come back here.
                intent = new Intent(this, GatewayWLAddActivity.class);
                intent.putExtra("type", type);
                startActivity(intent);
                finish();
                break;
            // lock
            case "LC_AY":
            case "LC_AH":
                // startAddDevice sends these two types to the scanner first, so from there they
                // reach this case only through checkDeviceBindStatus, carrying a scanned id.
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(AddDeviceActivity.this, WozailockAddActivity.class);
                startActivity(intent);
                break;
            // nb-iot
            case "GM_HW":
            case "SD_HW":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, NBIOTAddActivity.class);
                startActivity(intent);
                break;
            // Each remaining single type opens its own add screen and receives only the type.
            case "BM_XW":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, XWMusicAddActivity.class);
                startActivity(intent);
                break;
            case "GW_YQ":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, YQGatewayAddActivity.class);
                startActivity(intent);
                break;
            case "LC_LS":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, LSLockAddActivity.class);
                startActivity(intent);
                break;
            case "CM_YK":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, EquesAddActivity.class);
                startActivity(intent);
                break;
            case "LB_TM":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, TmallGenieAddActivity.class);
                startActivity(intent);
                break;
            case "LB_XB":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, LBXiaobaiAddActivity.class);
                startActivity(intent);
                break;
            case "GW_OR":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(AddDeviceActivity.this, GatewayOrviboAddActivity.class);
                startActivity(intent);
                break;
        }
    }
}
