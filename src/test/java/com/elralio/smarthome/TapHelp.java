package com.elralio.smarthome;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elralio.smarthome.support.api.DeviceApiUnit;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Finds shown texts and taps them as a user would (the nearest view that takes the click). */
public final class TapHelp {

    private TapHelp() {
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    public static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    public static View popup() {
        return shadowOf(com.elralio.smarthome.base.MainApplication.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The shown TextView with this text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The texts shown under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> list = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView) {
                list.add(((TextView) root).getText().toString());
            } else if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    list.addAll(texts(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return list;
    }

    public static void tap(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the looper) until the text shows under root, then taps it. */
    public static void tapText(View root, String text) {
        tap(AppHost.await(() -> find(root, text)));
    }

    /** The device comes up and is bound to the logged-in account (as its add screens end); the cache is refreshed. */
    public static void bind(String id, String type) {
        AppHost.cloud().deviceAnnounce(id, type, null, null);
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice(id, type, l));
        AppHost.call(l -> DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));
    }
}
