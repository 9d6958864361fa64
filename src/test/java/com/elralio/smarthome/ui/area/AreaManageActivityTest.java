/*
 * Runs area management end to end against the fake cloud, using TapHelp taps on titles, popups and
 * dialogs. Results are checked by reading the cloud's areas through AreaApiUnit.getAreaInfo and
 * the app's device cache. ok and addArea are the shared steps: addArea waits for the attached add
 * screen, picks a level when one is given, saves with ok, then waits first for the cloud to hold
 * the name and then for the screen to detach. Areas form a tree: level 1 areas are top areas, and
 * levels 2 and 3 point at a parent's code. AreaListBean gives both the top list (areas) and a map
 * of every area by code (areasMap) with child lists. The last test builds such a tree directly
 * through the API and checks how the manage list expands and collapses it.
 */
package com.elralio.smarthome.ui.area;

import static com.elralio.smarthome.TapHelp.dialog;
import static com.elralio.smarthome.TapHelp.find;
import static com.elralio.smarthome.TapHelp.popup;
import static com.elralio.smarthome.TapHelp.root;
import static com.elralio.smarthome.TapHelp.tap;
import static com.elralio.smarthome.TapHelp.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.TapHelp;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.api.bean.area.AreaListBean;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.main.DeviceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(AppTestRunner.class)
public class AreaManageActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Fetches the cloud's current areas each time it is called, so a check never reads an older
     * copy.
     */
    private static AreaListBean cloudAreas() {
        return (AreaListBean) AppHost.call(l -> AreaApiUnit.getInstance().getAreaInfo(l));
    }

    /**
     * A linear search by name that returns the first match in the map's iteration order, or null.
     * Await uses that null to keep waiting for an area to appear.
     */
    private static AreaBean cloudArea(String name) {
        for (AreaBean a : cloudAreas().areasMap.values()) {
            if (name.equals(a.name)) {
                return a;
            }
        }
        return null;
    }

    private static void ok(View screen) {
        // The title's right text is the save button of the add, detail and device-area screens.
        tap(((TitleView) screen.findViewById(R.id.title_view)).getRightText());
    }

    /** Adds an area from the open add screen: level row (AreaLevelSelectDialog) and name. */
    private static void addArea(BaseSupportActivity activity, String levelText, String name) {
        // Returning null keeps await polling until the add fragment's view is attached and has its
        // name field.
        View screen = AppHost.await(() -> {
            View v = activity.findFragment(AreaAddFragment.class).getView();
            return v.isAttachedToWindow() && v.findViewById(R.id.et_name) != null ? v : null;
        });
        // With a null levelText, the level the screen preselects is kept. Otherwise the level row,
        // which shows area_level_0, opens the level dialog and the given level is picked there.
        if (levelText != null) {
            tapText(screen, activity.getString(R.string.area_level_0));
            tapText(dialog(), levelText);
        }
        EditText et = AppHost.await(() -> screen.findViewById(R.id.et_name));
        et.setText(name);
        ok(screen);
        // The cloud must hold the new name first; the screen closes only after the cloud's answer,
        // so it is checked second.
        AppHost.await(() -> cloudArea(name));
        // the app closes the screen when the cloud has answered
        AppHost.await(() -> !screen.isAttachedToWindow());
    }

    @Test
    public void areasAreAddedRenamedFilledAndDeleted() {
        Activity main = AppHost.signedIn("13700000001");
        TapHelp.bind("sh-area-sw1", "SW_WZ1");
        TapHelp.bind("sh-area-sw2", "SW_WZ1");
        DeviceFragment devices = ((BaseSupportActivity) main).findFragment(DeviceFragment.class);
        tap(((TitleView) devices.getView().findViewById(R.id.title_view)).getRightImage());
        tap(popup().findViewById(R.id.item_area_manage));
        BaseSupportActivity manage = (BaseSupportActivity) AppHost.follow(main);
        assertTrue(manage instanceof AreaManageActivity);

        // a top area; an empty name is refused by the app
        tap(((TitleView) manage.findViewById(R.id.title_view)).getRightText());
        AreaAddFragment add = AppHost.await(() -> manage.findFragment(AreaAddFragment.class));
        AppHost.await(() -> add.getView().findViewById(R.id.et_name));
        ok(add.getView());
        assertEquals("请输入分区名称", ShadowToast.getTextOfLatestToast());
        addArea(manage, null, "Home");
        // a second-level area under it
        tap(((TitleView) manage.findViewById(R.id.title_view)).getRightText());
        addArea(manage, manage.getString(R.string.area_level_1), "Kitchen");
        AreaBean home = cloudArea("Home");
        AreaBean kitchen = cloudArea("Kitchen");
        // Home is a top area (level 1), Kitchen is level 2, and Kitchen's parentCode is Home's
        // code.
        assertEquals(1, home.level);
        assertEquals(2, kitchen.level);
        assertEquals(home.code, kitchen.parentCode);

        // the list shows the top area; its arrow opens the sub-area
        View list = manage.findViewById(R.id.rv_list);
        AppHost.await(() -> find(list, "Home"));
        // A sub-area stays hidden until its parent row is expanded.
        assertNull(find(list, "Kitchen"));
        // The name text's grandparent is the whole row, which holds the arrow.
        View row = (View) find(list, "Home").getParent().getParent();
        tap(row.findViewById(R.id.iv_arrow));
        AppHost.await(() -> find(list, "Kitchen"));

        // rename the sub-area and put a device in it
        tapText(list, "Kitchen");
        AreaDetailFragment detail = AppHost.await(() -> manage.findFragment(AreaDetailFragment.class));
        View screen = detail.getView();
        AppHost.await(() -> screen.findViewById(R.id.btn_operate));
        ((EditText) screen.findViewById(R.id.et_name)).setText("Cook room");
        // The name is changed and btn_operate tapped before the title's save sends the rename.
        tap(screen.findViewById(R.id.btn_operate));
        ok(screen);
        AppHost.await(() -> cloudArea("Cook room"));
        AppHost.await(() -> !screen.isAttachedToWindow());
        // The check passes if either of the two bound devices now shows the renamed area.
        AppHost.await(() -> "Cook room".equals(MainApplication.getApplication().getDeviceCache().get("sh-area-sw1").areaName)
                || "Cook room".equals(MainApplication.getApplication().getDeviceCache().get("sh-area-sw2").areaName));

        // delete the top area: the sub-area and the device's area go with it
        AppHost.await(() -> find(list, "Home"));
        tapText(list, "Home");
        AreaDetailFragment detail2 = AppHost.await(() -> manage.findFragment(AreaDetailFragment.class));
        AppHost.await(() -> "Home".equals(((EditText) detail2.getView().findViewById(R.id.et_name)).getText().toString()));
        // Deletion asks for confirmation; an empty cloud map afterwards shows the sub-area was
        // deleted along with Home.
        tap(detail2.getView().findViewById(R.id.btn_delete_area));
        tap(dialog().findViewById(R.id.btn_dialog_active));
        AppHost.await(() -> cloudAreas().areasMap.isEmpty());
        // The cache is refreshed from the cloud before areaCode is read, so the assertions see the
        // cloud's state.
        AppHost.call(l -> com.elralio.smarthome.support.api.DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));
        assertNull(MainApplication.getApplication().getDeviceCache().get("sh-area-sw1").areaCode);
        assertNull(MainApplication.getApplication().getDeviceCache().get("sh-area-sw2").areaCode);
    }

    @Test
    public void aDevicesOwnAreaIsSetFromItsSettingsAndTheDeviceTabFilters() {
        Activity main = AppHost.signedIn("13700000002");
        TapHelp.bind("sh-area-sw3", "SW_WZ1");
        TapHelp.bind("sh-area-sw4", "SW_WZ1");
        // DeviceMoreActivity is opened directly for sw3 instead of through the device tab.
        BaseSupportActivity more = (BaseSupportActivity) AppHost.open(
                new Intent(main, DeviceMoreActivity.class).putExtra("deviceId", "sh-area-sw3"));
        tap(more.findViewById(R.id.item_device_area));
        DeviceAreaConfigFragment config = AppHost.await(() -> more.findFragment(DeviceAreaConfigFragment.class));
        // no area yet: add a top area and a sub-area from here (AreaAddFragment, its dialogs)
        tap(AppHost.await(() -> config.getView().findViewById(R.id.btn_add)));
        // Floor 1 is a top area; Hall and Study are added at the second level, each under the
        // parent the add screen preselects.
        addArea(more, null, "Floor 1");
        tap(config.getView().findViewById(R.id.btn_add));
        addArea(more, more.getString(R.string.area_level_1), "Hall");
        tap(config.getView().findViewById(R.id.btn_add));
        addArea(more, more.getString(R.string.area_level_1), "Study");
        // a third level: its parent is picked with AreaSelectDialog
        tap(config.getView().findViewById(R.id.btn_add));
        // A third-level area needs a parent: choosing area_level_2 brings up a select_area_level_1
        // row, whose dialog offers Study.
        AreaAddFragment add = AppHost.await(() -> more.findFragment(AreaAddFragment.class));
        tapText(add.getView(), more.getString(R.string.area_level_0));
        tapText(dialog(), more.getString(R.string.area_level_2));
        tapText(add.getView(), more.getString(R.string.select_area_level_1));
        tapText(dialog(), "Study");
        ((EditText) add.getView().findViewById(R.id.et_name)).setText("Desk");
        ok(add.getView());
        AreaBean desk = AppHost.await(() -> cloudArea("Desk"));
        // Desk ends up at level 3 with Study as its parent.
        assertEquals(3, desk.level);
        assertEquals(cloudArea("Study").code, desk.parentCode);

        // pick "Floor 1" for the device and save
        View screen = config.getView();
        // Floor 1 is picked in the config list and saved through the title.
        tapText(screen, "Floor 1");
        ok(screen);
        String floor = cloudArea("Floor 1").code;
        // The cache, then the device screen's area text, then a fresh refresh from the cloud all
        // show Floor 1, which proves the choice was saved remotely.
        AppHost.await(() -> floor.equals(MainApplication.getApplication().getDeviceCache().get("sh-area-sw3").areaCode));
        AppHost.await(() -> "Floor 1".equals(((android.widget.TextView) more.findViewById(R.id.tv_device_area)).getText().toString()));
        AppHost.call(l -> com.elralio.smarthome.support.api.DeviceApiUnit.getInstance().refreshDeviceCacheNet(l));
        assertEquals(floor, MainApplication.getApplication().getDeviceCache().get("sh-area-sw3").areaCode);

        // the device tab's area filter shows only that device
        tapText(root(main), main.getString(R.string.main_tab_device));
        DeviceFragment devices = ((BaseSupportActivity) main).findFragment(DeviceFragment.class);
        View tab = devices.getView();
        tap(tab.findViewById(R.id.spinner_area));
        // Filtering by Floor 1 leaves one row, sw3.
        tapText(popup(), "Floor 1");
        AppHost.await(() -> ((androidx.recyclerview.widget.RecyclerView) tab.findViewById(R.id.rv_device_list)).getAdapter().getItemCount() == 1);
        tap(tab.findViewById(R.id.spinner_area));
        // The no_area filter also leaves one row: sw4, the device without an area.
        tapText(popup(), main.getString(R.string.no_area));
        AppHost.await(() -> ((androidx.recyclerview.widget.RecyclerView) tab.findViewById(R.id.rv_device_list)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void theTreeHoldsEachLevelUnderItsParentAndCollapsingHidesAllDescendants() {
        Activity main = AppHost.signedIn("13700000003");
        AreaApiUnit api = AreaApiUnit.getInstance();
        // The tree built here: A and B at the top, A1 and A2 under A, A11 and A12 under A1.
        AreaBean a = (AreaBean) AppHost.call(l -> api.addArea("A", 1, null, l));
        AreaBean b = (AreaBean) AppHost.call(l -> api.addArea("B", 1, null, l));
        AreaBean a1 = (AreaBean) AppHost.call(l -> api.addArea("A1", 2, a.code, l));
        AreaBean a11 = (AreaBean) AppHost.call(l -> api.addArea("A11", 3, a1.code, l));
        AppHost.call(l -> api.addArea("A12", 3, a1.code, l));
        AppHost.call(l -> api.addArea("A2", 2, a.code, l));

        AreaListBean tree = cloudAreas();
        // areas holds only the 2 top areas, while areasMap holds all 6.
        assertEquals(2, tree.areas.size());
        assertEquals(6, tree.areasMap.size());
        AreaBean ta = tree.areasMap.get(a.code);
        assertTrue(tree.areas.contains(ta));
        // A leaf area has a null child list, not an empty one.
        assertNull(tree.areasMap.get(b.code).child);
        assertEquals(2, ta.child.size());
        AreaBean ta1 = tree.areasMap.get(a1.code);
        assertTrue(ta.child.contains(ta1));
        assertEquals(2, ta1.child.size());
        assertTrue(ta1.child.contains(tree.areasMap.get(a11.code)));

        // the manage list: open A, then A1; closing A hides A1's children too
        BaseSupportActivity manage = (BaseSupportActivity) AppHost.open(new Intent(main, AreaManageActivity.class));
        View list = manage.findViewById(R.id.rv_list);
        AppHost.await(() -> find(list, "B"));
        tap(((View) find(list, "A").getParent().getParent()).findViewById(R.id.iv_arrow));
        AppHost.await(() -> find(list, "A2"));
        tap(((View) find(list, "A1").getParent().getParent()).findViewById(R.id.iv_arrow));
        AppHost.await(() -> find(list, "A12"));
        // With A and A1 both expanded, the list shows six texts, one for each area.
        List<String> shown = TapHelp.texts(list);
        assertEquals(6, shown.size());
        // Collapsing A hides A1, A2, A11 and A12 as well. After 300 more ms of running, only A and
        // B remain.
        tap(((View) find(list, "A").getParent().getParent()).findViewById(R.id.iv_arrow));
        AppHost.await(() -> find(list, "A1") == null);
        AppHost.run(300);
        assertEquals(2, TapHelp.texts(list).size());
        assertTrue(TapHelp.texts(list).contains("B"));
    }
}
