package com.elralio.smarthome.ui.device;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.ui.main.DeviceFragment;

import org.robolectric.shadows.ShadowDialog;

/** A device of the user's, opened as a user does: the device tab, then its row (DeviceRoute). */
public final class DevicePage {

    private DevicePage() {
    }

    /** A new account that binds the announced device, then taps it in the device tab: its page. */
    public static Activity open(String phone, String id, String type, String password) {
        AppHost.cloud().deviceAnnounce(id, type, null, password);
        AppHost.signUp(phone, "abc12345");
        // as the register screen does on success
        com.elralio.smarthome.support.preference.Preference.getPreferences().saveCurrentAccountID(phone);
        Activity main = AppHost.follow(AppHost.launch());
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice(id, type, password, l));
        AppHost.call(l -> DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));
        AddFlow.clickText(main, main.getString(R.string.main_tab_device));
        DeviceFragment tab = ((me.yokeyword.fragmentation.SupportActivity) main).findFragment(DeviceFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.rv_device_list);
        View row = AppHost.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildAt(0).findViewById(R.id.item_content);
        });
        row.performClick();
        Activity page = AppHost.follow(main);
        // the page hears the device once its subscriptions are in place and its first fetch answered
        AppHost.awaitSubscribed();
        AppHost.settle();
        return page;
    }

    /** Taps the last shown view with this text (e.g. the last section's add entry of a list). */
    public static void clickLast(View root, String text) {
        AppHost.run(100);
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(root, text, found);
        assertNotNull("no shown text " + text, found.isEmpty() ? null : found);
        found.get(found.size() - 1).performClick();
        AppHost.run(50);
    }

    private static void collect(View v, String text, java.util.List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            found.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    /** Android creates the services of these types that the app started. */
    @SafeVarargs
    public static void startServices(Class<? extends android.app.Service>... types) {
        android.content.Intent intent;
        while ((intent = org.robolectric.Shadows.shadowOf(com.elralio.smarthome.base.MainApplication.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
                if (!java.util.Arrays.asList(types).contains(type)) {
                    continue;
                }
                org.robolectric.Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types into the shown edit dialog and taps its OK. */
    public static void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        ((EditText) d.findViewById(R.id.et_dialog_content)).setText(text);
        d.findViewById(R.id.btn_dialog_active).performClick();
        AppHost.run(50);
    }
}
