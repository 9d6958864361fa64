package com.elralio.smarthome.ui.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;

/** The user's taps of the add flows: the device tab's add entry, a category, a type, a text on screen. */
public final class AddFlow {

    private AddFlow() {
    }

    /** A new account at the device tab's add entry: AddDeviceActivity. */
    public static Activity addDevice(String phone) {
        Activity main = AppHost.signedIn(phone);
        clickText(main, main.getString(R.string.main_tab_device));
        AppHost.click(main, R.id.btn_add_first);
        Activity add = AppHost.follow(main);
        assertTrue(add instanceof AddDeviceActivity);
        return add;
    }

    /** Taps the type's category, then the type: returns the activity the type opens. */
    public static Activity pick(Activity add, String type) {
        tap(add, type);
        return AppHost.follow(add);
    }

    /** Taps the type's category, then the type. */
    public static void tap(Activity add, String type) {
        DeviceInfoMap.DeviceInfoDataBean info = DeviceInfoMap.deviceDataMap.get(type);
        clickText(add, add.getString(DeviceInfoMap.getCategoryName(info.category)));
        int index = 0;
        for (DeviceInfoMap.DeviceInfoDataBean other : DeviceInfoMap.deviceDataMap.values()) {
            if (other.category == info.category && other.typeId < info.typeId) {
                index++;
            }
        }
        androidx.recyclerview.widget.RecyclerView grid = add.findViewById(R.id.rv_device_list);
        grid.scrollToPosition(index);
        int at = index;
        View item = AppHost.await(() -> grid.findViewHolderForAdapterPosition(at).itemView);
        assertTrue(((TextView) item.findViewById(R.id.tv_name)).getText().toString().equals(add.getString(info.nameRes)));
        clickText(item, add.getString(info.nameRes));
    }

    public static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the shown text (its first clickable holder). */
    public static void clickText(View root, String text) {
        AppHost.run(100);
        View v = find(root, text);
        assertNotNull("no shown text " + text, v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view of the flow's fragment of that class, once it is there. */
    public static View screen(me.yokeyword.fragmentation.SupportActivity flow, Class<? extends me.yokeyword.fragmentation.ISupportFragment> type) {
        return AppHost.await(() -> {
            View v = ((androidx.fragment.app.Fragment) flow.findFragment(type)).getView();
            return v != null && v.isShown() ? v : null;
        });
    }

    /** The app's device cache (the device list) holds the device. */
    public static Device listed(String deviceId) {
        return AppHost.await(() -> MainApplication.getApplication().getDeviceCache().get(deviceId));
    }

    /** The phone joins a Wi-Fi network (frequency in MHz), and Android says so. */
    public static void wifi(String ssid, String bssid, int frequency) {
        android.app.Application app = MainApplication.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendStickyBroadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scanner the flow opened reads content: its result is handed back the way Android would. */
    public static void scanned(Activity from, String content) {
        Intent scan = AppHost.await(() -> shadowOf(from).getNextStartedActivity());
        // QRCodeActivity's result: the text, and the "type" it was started with
        Intent data = new Intent().putExtra("content", content);
        if (scan.hasExtra("type")) {
            data.putExtra("type", scan.getStringExtra("type"));
        }
        shadowOf(from).receiveResult(scan, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
