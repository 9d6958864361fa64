/*
 * Drives the scene screens end to end and checks each result at the cloud. Before each test, setUp
 * calls AppHost.newProcess. Each test signs in with devices, taps through the add popup, the
 * template list, the editor and the action pickers, then reads the saved scene back through
 * AutomationApiUnit and checks device state. The private helpers wrap the list and detail
 * requests, find a device's shown alias in the app's device cache, and add one device action
 * through ActionAddDialog. The steps must run in order: each await holds the test until a
 * fragment, view or text exists, and only then does the next tap use it.
 */
package com.elralio.smarthome.ui.automation.scene;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.call;
import static com.elralio.smarthome.AppHost.cloud;
import static com.elralio.smarthome.ui.automation.AutoKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.api.bean.automation.ImageListBean;
import com.elralio.smarthome.ui.automation.AddActionTaskFragment;
import com.elralio.smarthome.ui.automation.TemplateDetailFragment;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.ui.automation.view.ActionAddDialog;
import com.elralio.smarthome.ui.automation.view.ActionEditDialog;
import com.elralio.smarthome.ui.automation.view.DelayTimePickerDialog;
import com.elralio.smarthome.ui.device.DeviceKit;
import com.elralio.smarthome.ui.main.MainActivity;
import com.aigestudio.wheelpicker.WheelPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class SceneTest {

    /**
     * Runs before every test, so each test begins from AppHost's new-process state rather than
     * from the previous test's screens.
     */
    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Device rows in the action page are matched by the alias the app shows, not by id. The cache
     * lookup is wrapped in await because the device may not be cached yet right after sign-in.
     */
    private static String alias(String id) {
        return await(() -> MainApplication.getApplication().getDeviceCache().get(id)).getAlias();
    }

    /**
     * Reads the stored scene straight from the API rather than from the UI, so assertions check
     * what was really saved. The cast is needed because call hands back the listener's result
     * untyped.
     */
    private static AutomationDetailBean detail(String sceneId) {
        return (AutomationDetailBean) call(l -> AutomationApiUnit.getInstance().getAutomationDetail(sceneId, l));
    }

    /**
     * Type 0 lists scenes; the timer and trigger tests ask for types 1 and 2 with the same
     * request.
     */
    private static AutomationListBean scenes() {
        return (AutomationListBean) call(l -> AutomationApiUnit.getInstance().getAutomationList(0, l));
    }

    /** In the action page: taps the device, picks the tag in its dialog, OK. */
    private static void addAction(AddActionTaskFragment task, String deviceId, String label) {
        // The tap goes to the item_content view of the row whose text is the device's alias.
        row(task.getView(), R.id.rv_device_list, alias(deviceId), R.id.item_content).performClick();
        ActionAddDialog d = dialog(ActionAddDialog.class);
        tag(d.findViewById(R.id.layout_content), label);
        d.findViewById(R.id.btn_ok).performClick();
        // Lets the dialog's result reach the action page before the next device is tapped.
        idle();
    }

    /** The add popup opens the cloud's templates; a custom scene with name, image, actions and a delay is saved, executed, edited and deleted. */
    @Test
    public void customSceneIsCreatedExecutedEditedAndDeleted() {
        // Signs in with a phone number, then pairs of device id and product key: here a one-key
        // switch and a curtain.
        MainActivity main = signedInWith("13600000001", "sc-sw-1", "SW_WL1", "sc-cur-1", "IC_WL");
        AddSceneActivity add = (AddSceneActivity) addFromPopup(main, R.id.item_scene);
        AddSceneTemplateFragment tpl = await(() -> add.findFragment(AddSceneTemplateFragment.class));
        // The template list must show exactly the cloud's three templates, in this order, before
        // the custom button is used.
        await(() -> names(tpl.getView(), R.id.rv_list).equals(Arrays.asList("回家", "离家", "起床")));
        tpl.getView().findViewById(R.id.btn_custom).performClick();
        AddSceneFragment edit = await(() -> add.findFragment(AddSceneFragment.class));
        View root = await(edit::getView);

        // The first save has no name, so the page refuses it with the name prompt toast.
        titleText(root);
        assertEquals("请输入场景名称", ShadowToast.getTextOfLatestToast());
        ((EditText) await(() -> at(root, R.id.rv_list, 0, R.id.et_name))).setText("Evening");
        // The second save has a name but no action.
        titleText(root);
        // no action: the cloud refuses it (10001), the app shows its own text for that code
        await(() -> add.getString(R.string.http_result_code_10001).equals(ShadowToast.getTextOfLatestToast()));

        // image: the second of the cloud's pictures
        at(root, R.id.rv_list, 0, R.id.iv_bg).performClick();
        // Lets the tap on the picture open the image selector before it is looked up.
        idle();
        ImageSelectorFragment images = await(() -> add.findFragment(ImageSelectorFragment.class));
        View picked = await(() -> at(images.getView(), R.id.rv_list, 1, R.id.item_content));
        picked.performClick();
        titleText(images.getView());
        // The expected icon is read from the same image list the selector shows, at the same index
        // 1, so the test compares against the cloud's own value.
        String picture = ((ImageListBean) call(l -> AutomationApiUnit.getInstance().getSceneImageList(l))).list.get(1);

        // Row 0 holds the name and picture; row 1's add button opens the action picker.
        at(root, R.id.rv_list, 1, R.id.btn_add).performClick();
        idle();
        AddActionTaskFragment task = await(() -> add.findFragment(AddActionTaskFragment.class));
        addAction(task, "sc-sw-1", "开");
        addAction(task, "sc-cur-1", "打开");
        titleText(task.getView());
        // Rows follow the order in which actions were added: the switch's action lands at row 1
        // and the curtain's at row 2. The switch's text joins its key name with the chosen state.
        await(() -> ((TextView) at(root, R.id.rv_list, 2, R.id.tv_description)).getText().toString().equals("动作:打开"));
        assertEquals("开关1:开", ((TextView) at(root, R.id.rv_list, 1, R.id.tv_description)).getText().toString());

        // the curtain waits 3 s
        at(root, R.id.rv_list, 2, R.id.tv_delay).performClick();
        // Row 2's delay view opens the delay picker, so the delay applies to the curtain's action
        // only.
        DelayTimePickerDialog delay = dialog(DelayTimePickerDialog.class);
        ((WheelPicker) delay.findViewById(R.id.wheel_low)).setSelectedItemPosition(3);
        delay.findViewById(R.id.btn_ok).performClick();
        idle();
        // Wheel position 3 on the low wheel becomes "3秒" in the execute_delay text; the saved
        // action's delayTime is 3 below.
        assertEquals(add.getString(R.string.execute_delay, "3秒"),
                ((TextView) at(root, R.id.rv_list, 2, R.id.tv_delay)).getText().toString());

        titleText(root);
        await(add::isFinishing);
        // The account holds only this scene, so index 0 of the list is the one just saved.
        String sceneId = scenes().scenes.get(0).sceneId;
        AutomationDetailBean saved = detail(sceneId);
        assertEquals("Evening", saved.name);
        assertEquals(picture, saved.icon);
        assertEquals(2, saved.getActions().size());
        // Args are compared as JSON text: the switch's state is stored as the string "1", not as a
        // number.
        assertEquals("{\"PowerSwitch_1\":\"1\"}", saved.getActions().get(0).args.toJSONString());
        assertEquals(3, saved.getActions().get(1).delayTime);

        // executed from the list while the switch's page is open: the stand-in's devices change and the page shows it
        Activity switchPage = DeviceKit.openFromTab(main, "sc-sw-1");
        // Returns the SceneFragment shown by the main activity; the switch's device page stays
        // open so its status text can be checked.
        SceneFragment list = list(main, SceneFragment.class);
        row(list.getView(), R.id.rv_list, "Evening", R.id.btn_execute).performClick();
        await(() -> "场景“Evening”执行成功".equals(toast()));
        DeviceKit.awaitState("sc-sw-1", "PowerSwitch_1", 1);
        await(() -> DeviceKit.text(switchPage, R.id.tv_status).equals(switchPage.getString(R.string.status_open)));
        // Right after the run the curtain still reports 2 while the switch is already on. It
        // reaches 1 only after waiting, which matches the 3 s delay on its action.
        assertEquals(2, cloud().deviceState("sc-cur-1").get("OperationMode"));
        DeviceKit.awaitState("sc-cur-1", "OperationMode", 1);

        // edit: rename, the switch's action turns it off, drop the curtain
        row(list.getView(), R.id.rv_list, "Evening", R.id.item_content).performClick();
        // The tap on a row opens the editor in a new activity, and follow returns that activity.
        AddSceneActivity change = (AddSceneActivity) AppHost.follow(main);
        AddSceneFragment changeFragment = await(() -> change.findFragment(AddSceneFragment.class));
        View changeRoot = await(changeFragment::getView);
        // Returning null while the field is missing or not yet filled with the saved name lets
        // await keep waiting. This ensures the field holds the loaded scene before it is
        // overwritten.
        EditText name = await(() -> {
            EditText e = (EditText) at(changeRoot, R.id.rv_list, 0, R.id.et_name);
            return e != null && e.getText().toString().equals("Evening") ? e : null;
        });
        // Lets 1200 ms of pending work on the page run before the name is edited.
        AppHost.run(1200);
        name.setText("Night");
        // Tapping an existing action row opens ActionEditDialog, not the add dialog.
        at(changeRoot, R.id.rv_list, 1, R.id.item_content).performClick();
        ActionEditDialog off = dialog(ActionEditDialog.class);
        tag(off.findViewById(R.id.layout_content), "关");
        off.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals("开关1:关", ((TextView) at(changeRoot, R.id.rv_list, 1, R.id.tv_description)).getText().toString());
        // Row 2 is the curtain's action; after its removal the saved scene keeps one action, the
        // switch's.
        at(changeRoot, R.id.rv_list, 2, R.id.btn_delete).performClick();
        idle();
        titleText(changeRoot);
        await(change::isFinishing);
        saved = detail(sceneId);
        assertEquals("Night", saved.name);
        assertEquals(1, saved.getActions().size());
        assertEquals("sc-sw-1", saved.getActions().get(0).thingId);
        // The edited switch action is stored as the string "0".
        assertEquals("{\"PowerSwitch_1\":\"0\"}", saved.getActions().get(0).args.toJSONString());

        // delete
        row(list.getView(), R.id.rv_list, "Night", R.id.btn_delete).performClick();
        // The row vanishes from the list, and the next line checks that the cloud list is empty
        // too.
        await(() -> names(list.getView(), R.id.rv_list).isEmpty());
        assertTrue(scenes().getScenes().isEmpty());
    }
    /** From a template: an unavailable one shows the devices it needs (the cloud's template detail); an available one fills the scene, which is saved and runs. */
    @Test
    public void sceneIsCreatedFromTheCloudsTemplate() {
        // One curtain only, so the "回家" template, which needs a switch and a curtain, cannot be
        // used and shows its needed devices instead.
        MainActivity main = signedInWith("13600000002", "sc-cur-2", "IC_WL");
        AddSceneActivity add = (AddSceneActivity) addFromPopup(main, R.id.item_scene);
        AddSceneTemplateFragment tpl = await(() -> add.findFragment(AddSceneTemplateFragment.class));
        row(tpl.getView(), R.id.rv_list, "回家", R.id.item_content).performClick();
        idle();
        TemplateDetailFragment needs = await(() -> add.findFragment(TemplateDetailFragment.class));
        await(() -> names(needs.getView(), R.id.rv_list).equals(Arrays.asList("智能开关", "窗帘")));
        // The left icon goes back to the template list so another template can be chosen.
        needs.getView().findViewById(R.id.iv_left).performClick();
        idle();

        row(tpl.getView(), R.id.rv_list, "起床", R.id.item_content).performClick();
        idle();
        AddSceneFragment edit = await(() -> add.findFragment(AddSceneFragment.class));
        View root = await(edit::getView);
        // The "起床" template fills the name with its own title and its action with the account's
        // curtain.
        await(() -> ((EditText) at(root, R.id.rv_list, 0, R.id.et_name)).getText().toString().equals("起床"));
        assertEquals("动作:打开", ((TextView) at(root, R.id.rv_list, 1, R.id.tv_description)).getText().toString());
        titleText(root);
        await(add::isFinishing);
        AutomationDetailBean saved = detail(scenes().scenes.get(0).sceneId);
        assertEquals("起床", saved.name);
        assertEquals("sc-cur-2", saved.getActions().get(0).thingId);

        SceneFragment list = list(main, SceneFragment.class);
        row(list.getView(), R.id.rv_list, "起床", R.id.btn_execute).performClick();
        // Running the scene from the list must move the curtain's OperationMode to 1.
        DeviceKit.awaitState("sc-cur-2", "OperationMode", 1);
    }

    /** Reorder: a dragged scene keeps its new place at the cloud and in the list after a reload; its row then acts on it. */
    @Test
    public void draggedSceneKeepsItsPlace() {
        // Scenes A, B and C are created through the API without the UI, each with one action that
        // turns the switch's first key on. This gives the list a known starting order.
        AppHost.signUp("13600000003", "abc12345");
        cloud().deviceAnnounce("sc-sw-3", "SW_WL1", null, null);
        call(l -> com.elralio.smarthome.support.api.DeviceApiUnit.getInstance().bindDevice("sc-sw-3", "SW_WL1", l));
        for (String name : new String[]{"A", "B", "C"}) {
            AutomationDetailBean bean = new AutomationDetailBean();
            bean.name = name;
            ActionBean action = new ActionBean();
            action.uri = "action/thing/setProperty";
            action.thingId = "sc-sw-3";
            action.identifier = "powerSwitch";
            action.args = JSONObject.parseObject("{\"PowerSwitch_1\":\"1\"}");
            bean.getActions().add(action);
            call(l -> AutomationApiUnit.getInstance().postAutomationAdd(bean, l));
        }
        // Launches the app and follows to the main activity, which loads the three scenes.
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch());
        SceneFragment list = list(main, SceneFragment.class);
        await(() -> names(list.getView(), R.id.rv_list).equals(Arrays.asList("A", "B", "C")));
        // Dragging position 0 to 2 moves A behind the others: A, B, C becomes B, C, A.
        drag(laidOut(list.getView(), R.id.rv_list), 0, 2);
        await(() -> names(list.getView(), R.id.rv_list).equals(Arrays.asList("B", "C", "A")));
        // The cloud must report the same order as the screen.
        await(() -> sceneNames(scenes()).equals(Arrays.asList("B", "C", "A")));
        // the app's own list takes the order once the cloud has answered
        SceneListAdapter adapter = (SceneListAdapter) ((RecyclerView) list.getView().findViewById(R.id.rv_list)).getAdapter();
        await(() -> adapter.getData().get(2).name.equals("A"));
        // a moved row acts on the scene it shows
        row(list.getView(), R.id.rv_list, "A", R.id.btn_delete).performClick();
        await(() -> sceneNames(scenes()).equals(Arrays.asList("B", "C")));
        // On B, C, dragging 1 to 0 gives C, B.
        drag(laidOut(list.getView(), R.id.rv_list), 1, 0);
        await(() -> sceneNames(scenes()).equals(Arrays.asList("C", "B")));
        // the app started again shows the new order
        AppHost.newProcess();
        SceneFragment again = list((MainActivity) AppHost.follow(AppHost.launch()), SceneFragment.class);
        await(() -> names(again.getView(), R.id.rv_list).equals(Arrays.asList("C", "B")));
    }

    /**
     * Keeps the cloud's order so it can be compared with the names shown on screen.
     */
    private static java.util.List<String> sceneNames(AutomationListBean list) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (com.elralio.smarthome.support.api.bean.automation.AutomationBean b : list.getScenes()) {
            out.add(b.name);
        }
        return out;
    }
}
