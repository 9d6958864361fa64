package com.elralio.smarthome.ui.device;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.call;
import static com.elralio.smarthome.AppHost.cloud;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.main.DeviceFragment;
import com.elralio.smarthome.ui.main.MainActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Device pages' common steps: an account with a device added as the app adds it, the device tab. */
public final class DeviceKit {

    private DeviceKit() {
    }

    /** A new account that adds the device (it comes up, then is bound as TestActivity binds), then the app from its start. */
    public static MainActivity signedInWith(String phone, String id, String type) {
        AppHost.signUp(phone, "abc12345");
        cloud().deviceAnnounce(id, type, null, null);
        call(l -> DeviceApiUnit.getInstance().bindDevice(id, type, l));
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch());
        // the pages send their commands over MQTT and hear the device's reports: a command sent
        // before the client is up, or a report sent before its subscription, is lost
        AppHost.awaitSubscribed();
        return main;
    }

    /** Opens the device tab and taps the device of this id; returns the page it opens. */
    public static Activity openFromTab(MainActivity main, String id) {
        ViewGroup bar = main.findViewById(R.id.bottomBar);
        bar.getChildAt(1).performClick();
        DeviceFragment tab = main.findFragment(DeviceFragment.class);
        String alias = await(() -> MainApplication.getApplication().getDeviceCache().get(id)).getAlias();
        row(tab.getView().findViewById(R.id.rv_device_list), alias).performClick();
        Activity page = AppHost.follow(main);
        AppHost.settle();
        return page;
    }

    /** Waits for the list row whose tv_name shows this text; returns its item_content. */
    public static View row(RecyclerView list, String name) {
        return await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                View c = list.getChildAt(i);
                TextView tv = c.findViewById(R.id.tv_name);
                if (tv != null && name.equals(tv.getText().toString())) {
                    return c.findViewById(R.id.item_content);
                }
            }
            return null;
        });
    }

    /**
     * The page has started SelectSceneActivity for a result: opens it, picks the scene of this name
     * (null: only checks the page opened), presses Done and hands the result back to the page.
     */
    public static Activity selectScene(Activity page, String sceneName) {
        ShadowActivity.IntentForResult req = await(() -> shadowOf(page).getNextStartedActivityForResult());
        Activity select = AppHost.open(req.intent);
        if (sceneName == null) {
            return select;
        }
        row(select.findViewById(R.id.rv_list), sceneName).performClick();
        ((TitleView) select.findViewById(R.id.title_view)).getRightText().performClick();
        assertTrue(select.isFinishing());
        shadowOf(page).receiveResult(req.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        return select;
    }

    /** A scene of this account that turns key 1 of the switch on (made as the scene editor posts it). */
    public static String scene(String name, String switchId) {
        AutomationDetailBean bean = new AutomationDetailBean();
        bean.name = name;
        bean.sceneType = 0;
        ActionBean a = new ActionBean();
        a.uri = "action/thing/setProperty";
        a.thingId = switchId;
        a.identifier = "powerSwitch";
        a.args = JSON.parseObject("{\"PowerSwitch_1\":1}");
        bean.actions = Collections.singletonList(a);
        call(l -> AutomationApiUnit.getInstance().postAutomationAdd(bean, l));
        return name;
    }

    /** Adds one more device to the signed-in account. */
    public static void add(String id, String type) {
        cloud().deviceAnnounce(id, type, null, null);
        call(l -> DeviceApiUnit.getInstance().bindDevice(id, type, l));
        call(l -> DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));
    }

    public static Device device(String id) {
        return MainApplication.getApplication().getDeviceCache().get(id);
    }

    /** The value of a property as the app's cached device holds it. */
    public static Object reported(String id, String key) {
        return JSON.parseObject(device(id).getThingData().getProperties().getMetadata().getReported()).getJSONObject(key).get("value");
    }

    /** The text of the view of this id, or "" if it is gone. */
    public static String text(Activity a, int viewId) {
        TextView v = a.findViewById(viewId);
        return v == null ? "" : v.getText().toString();
    }

    /** Waits until the stand-in's device has this property value. */
    public static void awaitState(String id, String prop, Object value) {
        await(() -> String.valueOf(value).equals(String.valueOf(cloud().deviceState(id).get(prop))));
    }

    /** Types into the latest edit dialog and presses its OK button. */
    public static void editDialog(String text) {
        Dialog d = await(ShadowDialog::getLatestDialog);
        ((TextView) d.findViewById(R.id.et_dialog_content)).setText(text);
        d.findViewById(R.id.btn_dialog_active).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
