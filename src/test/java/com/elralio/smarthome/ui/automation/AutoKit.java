package com.elralio.smarthome.ui.automation;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.call;
import static com.elralio.smarthome.AppHost.cloud;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.main.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Automation pages' common steps: an account with devices, the automation tab, its lists and dialogs. */
public final class AutoKit {

    private AutoKit() {
    }

    /** A new account that adds these devices ({id, type}...) as TestActivity binds them, then the app from its start. */
    public static MainActivity signedInWith(String phone, String... idType) {
        AppHost.signUp(phone, "abc12345");
        for (int i = 0; i < idType.length; i += 2) {
            String id = idType[i];
            String type = idType[i + 1];
            cloud().deviceAnnounce(id, type, null, null);
            call(l -> DeviceApiUnit.getInstance().bindDevice(id, type, l));
        }
        return (MainActivity) AppHost.follow(AppHost.launch());
    }

    /** Opens the automation tab. */
    public static AutomationFragment tab(MainActivity main) {
        ViewGroup bar = main.findViewById(R.id.bottomBar);
        bar.getChildAt(2).performClick();
        idle();
        return main.findFragment(AutomationFragment.class);
    }

    /** The title's add button, then the popup's item (R.id.item_scene / item_timing / item_trigger); the page it opens. */
    public static Activity addFromPopup(MainActivity main, int item) {
        AutomationFragment tab = tab(main);
        ((TitleView) tab.getView().findViewById(R.id.title_view)).getRightImage().performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        return AppHost.follow(main);
    }

    /** Opens the automation tab and taps its tab of this list (scene, timing, trigger); the list's fragment, shown. */
    public static <T extends androidx.fragment.app.Fragment> T list(MainActivity main, Class<T> type) {
        AutomationFragment tab = tab(main);
        int index = type == com.elralio.smarthome.ui.automation.timing.TimingFragment.class ? 1
                : type == com.elralio.smarthome.ui.automation.trigger.TriggerFragment.class ? 2 : 0;
        ((ViewGroup) tab.getView().findViewById(R.id.tabbar)).getChildAt(index).performClick();
        return await(() -> {
            idle();
            for (androidx.fragment.app.Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && !f.isHidden()) {
                    return type.cast(f);
                }
            }
            return null;
        });
    }

    /** The text of the latest toast, a plain one or one of ToastUtil.showTop's. */
    public static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (t != null && t.getView() != null && t.getView().findViewById(R.id.tv_content) != null) {
            return ((TextView) t.getView().findViewById(R.id.tv_content)).getText().toString();
        }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /**
     * Drags the row at from to to as the list's ItemTouchHelper would report it: picked up, moved
     * a row at a time, dropped.
     */
    public static void drag(RecyclerView list, int from, int to) {
        androidx.recyclerview.widget.ItemTouchHelper.Callback cb = null;
        try {
            for (int i = 0; i < list.getItemDecorationCount(); i++) {
                if (list.getItemDecorationAt(i) instanceof androidx.recyclerview.widget.ItemTouchHelper) {
                    java.lang.reflect.Field f = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
                    f.setAccessible(true);
                    cb = (androidx.recyclerview.widget.ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RecyclerView.ViewHolder held = list.findViewHolderForAdapterPosition(from);
        cb.onSelectedChanged(held, androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_DRAG);
        int step = from < to ? 1 : -1;
        for (int p = from; p != to; p += step) {
            RecyclerView.ViewHolder target = list.findViewHolderForAdapterPosition(p + step);
            if (cb.onMove(list, held, target)) {
                cb.onMoved(list, held, p, target, p + step, 0, 0);
            }
            laidOut((View) list.getParent(), list.getId());
        }
        cb.onSelectedChanged(null, androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_IDLE);
        cb.clearView(list, held);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out as on a phone screen. */
    public static RecyclerView laidOut(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The texts of R.id.tv_name in the list's rows, in order. */
    public static List<String> names(View root, int listId) {
        RecyclerView list = laidOut(root, listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Waits for the row whose R.id.tv_name shows name; gives the row's view of the id given. */
    public static View row(View root, int listId, String name, int viewId) {
        return await(() -> {
            RecyclerView list = laidOut(root, listId);
            for (int i = 0; i < list.getChildCount(); i++) {
                View c = list.getChildAt(i);
                TextView tv = c.findViewById(R.id.tv_name);
                if (tv != null && name.equals(tv.getText().toString())) {
                    return c.findViewById(viewId);
                }
            }
            return null;
        });
    }

    /** The view of the row at this adapter position. */
    public static View at(View root, int listId, int position, int viewId) {
        RecyclerView list = laidOut(root, listId);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView.findViewById(viewId);
    }

    /** The title's right text button (save, done) of a page. */
    public static void titleText(View root) {
        ((TitleView) root.findViewById(R.id.title_view)).getRightText().performClick();
        idle();
    }

    /** Waits for a showing dialog of this type. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return type.isInstance(d) && d.isShowing() ? type.cast(d) : null;
        });
    }

    /** Taps the tag whose text is label inside the group (an ability view). */
    public static void tag(View group, String label) {
        View v = find(group, label);
        if (v == null) {
            throw new AssertionError("no tag " + label);
        }
        v.performClick();
    }

    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
