/*
 * Covers linkage tasks, where device reports fire actions. The tests build one in the editor with
 * two device triggers, an action and a time window, and check the saved triggers and window at the
 * cloud. They report a property from the door sensor and wait for the curtain to move, toggle and
 * edit the task, and delete it. Other tests fill a task from a cloud template, and reorder tasks
 * made through the API. The helpers wrap the type 2 list and the detail request, resolve shown
 * aliases, add one device trigger by ability group, and read a row's text.
 */
package com.elralio.smarthome.ui.automation.trigger;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.call;
import static com.elralio.smarthome.AppHost.cloud;
import static com.elralio.smarthome.ui.automation.AutoKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.ui.automation.AddActionTaskFragment;
import com.elralio.smarthome.ui.automation.AddTriggerTaskFragment;
import com.elralio.smarthome.ui.automation.view.ActionAddDialog;
import com.elralio.smarthome.ui.automation.view.ConditionTimePickerDialog;
import com.elralio.smarthome.ui.automation.view.TriggerAddDialog;
import com.elralio.smarthome.ui.device.DeviceKit;
import com.elralio.smarthome.ui.main.MainActivity;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
public class TriggerTest {

    /**
     * Runs before every test, so each test begins from AppHost's new-process state.
     */
    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Type 2 lists linkage tasks.
     */
    private static List<AutomationBean> triggers() {
        return ((AutomationListBean) call(l -> AutomationApiUnit.getInstance().getAutomationList(2, l))).getScenes();
    }

    private static AutomationDetailBean detail(String sceneId) {
        return (AutomationDetailBean) call(l -> AutomationApiUnit.getInstance().getAutomationDetail(sceneId, l));
    }

    private static String alias(String id) {
        return await(() -> MainApplication.getApplication().getDeviceCache().get(id)).getAlias();
    }

    /** In the trigger page: taps the device, in its dialog the tag of the ability group at index, OK. */
    private static void addTrigger(AddTriggerTaskFragment task, String deviceId, int group, String label) {
        row(task.getView(), R.id.rv_device_list, alias(deviceId), R.id.item_content).performClick();
        TriggerAddDialog d = dialog(TriggerAddDialog.class);
        tag(((ViewGroup) d.findViewById(R.id.layout_content)).getChildAt(group), label);
        d.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    /**
     * Reads the text of one view in the editor's row at position.
     */
    private static String text(View root, int position, int id) {
        return ((TextView) at(root, R.id.rv_list, position, id)).getText().toString();
    }

    /** A custom trigger with two device triggers, an action and a time window is saved, runs when the door opens, is switched off and on, edited and deleted. */
    @Test
    public void customTriggerIsCreatedRunsAndIsEditedAndDeleted() {
        // Signs in with a door sensor, a two-key switch and a curtain.
        MainActivity main = signedInWith("13600000021", "tr-dm-1", "DM_WL", "tr-sw-1", "SW_WL2", "tr-cur-1", "IC_WL");
        AddTriggerActivity page = (AddTriggerActivity) addFromPopup(main, R.id.item_trigger);
        AddTriggerTemplateFragment tpl = await(() -> page.findFragment(AddTriggerTemplateFragment.class));
        await(() -> names(tpl.getView(), R.id.rv_list).equals(Arrays.asList("开门亮灯", "燃气泄漏开窗")));
        tpl.getView().findViewById(R.id.btn_custom).performClick();
        idle();
        AddTriggerFragment edit = await(() -> page.findFragment(AddTriggerFragment.class));
        View root = await(edit::getView);
        // Saving without a name is refused with the name prompt.
        titleText(root);
        assertEquals("请输入联动任务名称", toast());
        ((EditText) await(() -> at(root, R.id.rv_list, 0, R.id.et_name))).setText("Door light");
        titleText(root);
        // no trigger, no action: the cloud refuses it (10001), the app shows its own text for that code
        await(() -> page.getString(R.string.http_result_code_10001).equals(toast()));

        // triggers: the switch's second key turned on, the door opened
        at(root, R.id.rv_list, 1, R.id.btn_add).performClick();
        idle();
        AddTriggerTaskFragment triggerTask = await(() -> page.findFragment(AddTriggerTaskFragment.class));
        // Group 1 of the switch becomes the PowerSwitch_2 == 1 trigger asserted below.
        addTrigger(triggerTask, "tr-sw-1", 1, "打开");
        addTrigger(triggerTask, "tr-dm-1", 0, "打开");
        titleText(triggerTask.getView());
        // Adding triggers shifts the rows below them, so the test waits for the list to rebind
        // before tapping the action section's add button at row 4.
        await(() -> at(root, R.id.rv_list, 3, R.id.btn_add) != null);

        at(root, R.id.rv_list, 4, R.id.btn_add).performClick();
        idle();
        AddActionTaskFragment actionTask = await(() -> page.findFragment(AddActionTaskFragment.class));
        row(actionTask.getView(), R.id.rv_device_list, alias("tr-cur-1"), R.id.item_content).performClick();
        ActionAddDialog a = dialog(ActionAddDialog.class);
        tag(a.findViewById(R.id.layout_content), "打开");
        a.findViewById(R.id.btn_ok).performClick();
        titleText(actionTask.getView());
        await(() -> text(root, 4, R.id.tv_description).equals("动作:打开"));

        // a time window around now (the stand-in keeps Asia/Shanghai time)
        LocalTime now = LocalTime.now(ZoneId.of("Asia/Shanghai"));
        // LocalTime wraps at midnight: at 00:30 the window runs from hour 23 to hour 1.
        LocalTime from = now.minusHours(1);
        LocalTime to = now.plusHours(1);
        at(root, R.id.rv_list, 6, R.id.item_content).performClick();
        // Start minute position 5 and end minute position 0 give a window from hh:05 one hour back
        // to hh:00 one hour ahead. At 10:02 that is 09:05-11:00, which contains now.
        ConditionTimePickerDialog window = dialog(ConditionTimePickerDialog.class);
        ((WheelPicker) window.findViewById(R.id.wheel_start_high)).setSelectedItemPosition(from.getHour());
        ((WheelPicker) window.findViewById(R.id.wheel_start_low)).setSelectedItemPosition(5);
        ((WheelPicker) window.findViewById(R.id.wheel_end_high)).setSelectedItemPosition(to.getHour());
        ((WheelPicker) window.findViewById(R.id.wheel_end_low)).setSelectedItemPosition(0);
        window.findViewById(R.id.btn_ok).performClick();
        idle();
        String start = String.format("%02d:05", from.getHour());
        String end = String.format("%02d:00", to.getHour());
        assertEquals(start + "-" + end, text(root, 6, R.id.tv_time_condition));

        titleText(root);
        await(page::isFinishing);
        String sceneId = triggers().get(0).sceneId;
        AutomationDetailBean saved = detail(sceneId);
        assertEquals("Door light", saved.name);
        List<TriggerBean> t = saved.getTriggers().getItems();
        assertEquals(2, t.size());
        // The switch trigger is stored with its key property, an equality compare and the string
        // value "1".
        assertEquals(Arrays.asList("tr-sw-1", "PowerSwitch_2", "==", "1"), Arrays.asList(t.get(0).thingId, t.get(0).propertyName, t.get(0).compareType, t.get(0).compareValue));
        assertEquals(Arrays.asList("tr-dm-1", "SensorState", "1"), Arrays.asList(t.get(1).thingId, t.get(1).propertyName, t.get(1).compareValue));
        // The window is stored as start and end text matching what the row showed.
        assertEquals(start, saved.getConditions().getItems().get(0).startTime);
        assertEquals(end, saved.getConditions().getItems().get(0).endTime);

        TriggerFragment list = list(main, TriggerFragment.class);
        // Looks the new row up in the list without tapping it.
        row(list.getView(), R.id.rv_list, "Door light", R.id.item_content);

        // the door opens: the curtain opens
        cloud().deviceReport("tr-dm-1", "Property", Collections.singletonMap("SensorState", 1));
        DeviceKit.awaitState("tr-cur-1", "OperationMode", 1);

        // Each switch tap flips enable at the cloud, and the matching toast follows.
        row(list.getView(), R.id.rv_list, "Door light", R.id.btn_switch).performClick();
        await(() -> triggers().get(0).enable == 0);
        await(() -> main.getString(R.string.trigger_task_disable).equals(toast()));
        row(list.getView(), R.id.rv_list, "Door light", R.id.btn_switch).performClick();
        await(() -> triggers().get(0).enable == 1);
        await(() -> main.getString(R.string.trigger_task_enable).equals(toast()));

        // edit: the switch's trigger goes, the name changes
        row(list.getView(), R.id.rv_list, "Door light", R.id.item_content).performClick();
        AddTriggerActivity change = (AddTriggerActivity) AppHost.follow(main);
        View changeRoot = await(() -> change.findFragment(AddTriggerFragment.class).getView());
        EditText name = await(() -> {
            EditText e = (EditText) at(changeRoot, R.id.rv_list, 0, R.id.et_name);
            return e != null && e.getText().toString().equals("Door light") ? e : null;
        });
        // The editor restores the saved window text.
        assertEquals(start + "-" + end, text(changeRoot, 6, R.id.tv_time_condition));
        AppHost.run(1200);
        name.setText("Door");
        // Row 1 holds the first trigger, the switch's; deleting it leaves only the door trigger.
        at(changeRoot, R.id.rv_list, 1, R.id.btn_delete).performClick();
        idle();
        titleText(changeRoot);
        await(change::isFinishing);
        saved = detail(sceneId);
        assertEquals("Door", saved.name);
        assertEquals(1, saved.getTriggers().getItems().size());
        assertEquals("tr-dm-1", saved.getTriggers().getItems().get(0).thingId);

        row(list.getView(), R.id.rv_list, "Door", R.id.btn_delete).performClick();
        await(() -> names(list.getView(), R.id.rv_list).isEmpty());
        assertTrue(triggers().isEmpty());
    }

    /** From a template: the cloud's template fills triggers and actions with the account's devices; it runs. */
    @Test
    public void triggerIsCreatedFromTheCloudsTemplate() {
        // Signs in with the door sensor and a one-key switch, the devices the "开门亮灯" template
        // needs.
        MainActivity main = signedInWith("13600000022", "tr-dm-2", "DM_WL", "tr-sw-2", "SW_WL1");
        AddTriggerActivity page = (AddTriggerActivity) addFromPopup(main, R.id.item_trigger);
        AddTriggerTemplateFragment tpl = await(() -> page.findFragment(AddTriggerTemplateFragment.class));
        row(tpl.getView(), R.id.rv_list, "开门亮灯", R.id.item_content).performClick();
        idle();
        View root = await(() -> page.findFragment(AddTriggerFragment.class).getView());
        // The template fills the name with its title.
        await(() -> ((EditText) at(root, R.id.rv_list, 0, R.id.et_name)).getText().toString().equals("开门亮灯"));
        titleText(root);
        await(page::isFinishing);
        AutomationDetailBean saved = detail(triggers().get(0).sceneId);
        assertEquals("tr-dm-2", saved.getTriggers().getItems().get(0).thingId);
        assertEquals("tr-sw-2", saved.getActions().get(0).thingId);
        // The door report fires the template's action, turning on the switch's first key.
        cloud().deviceReport("tr-dm-2", "Property", Collections.singletonMap("SensorState", 1));
        DeviceKit.awaitState("tr-sw-2", "PowerSwitch_1", 1);
    }

    /** Reorder: a dragged trigger keeps its new place at the cloud and after the app starts again. */
    @Test
    public void draggedTriggerKeepsItsPlace() {
        // Tasks A, B and C are created through the API with the same door trigger and one action
        // each, giving the list a known starting order.
        AppHost.signUp("13600000023", "abc12345");
        cloud().deviceAnnounce("tr-dm-3", "DM_WL", null, null);
        call(l -> DeviceApiUnit.getInstance().bindDevice("tr-dm-3", "DM_WL", l));
        for (String n : new String[]{"A", "B", "C"}) {
            AutomationDetailBean bean = new AutomationDetailBean();
            bean.name = n;
            // sceneType 2 makes these tasks appear in the type 2 list.
            bean.sceneType = 2;
            TriggerBean trigger = new TriggerBean();
            trigger.uri = TriggerBean.Property;
            trigger.thingId = "tr-dm-3";
            trigger.propertyName = "SensorState";
            trigger.compareType = "==";
            trigger.compareValue = "1";
            bean.getTriggers().getItems().add(trigger);
            ActionBean action = new ActionBean();
            action.uri = "action/thing/setProperty";
            action.thingId = "tr-dm-3";
            action.identifier = "set";
            action.args = JSONObject.parseObject("{\"OperationMode\":\"1\"}");
            bean.getActions().add(action);
            call(l -> AutomationApiUnit.getInstance().postAutomationAdd(bean, l));
        }
        TriggerFragment list = list((MainActivity) AppHost.follow(AppHost.launch()), TriggerFragment.class);
        await(() -> names(list.getView(), R.id.rv_list).equals(Arrays.asList("A", "B", "C")));
        // Dragging position 2 to 0 moves C to the front: C, A, B.
        drag(laidOut(list.getView(), R.id.rv_list), 2, 0);
        await(() -> names(list.getView(), R.id.rv_list).equals(Arrays.asList("C", "A", "B")));
        await(() -> triggerNames().equals(Arrays.asList("C", "A", "B")));
        // the app's own list takes the order once the cloud has answered
        TriggerListAdapter adapter = (TriggerListAdapter) ((RecyclerView) list.getView().findViewById(R.id.rv_list)).getAdapter();
        // The adapter's own data must also hold the new order, not just the shown rows.
        await(() -> adapter.getData().get(0).name.equals("C"));
        // On C, A, B, dragging 0 to 1 gives A, C, B.
        drag(laidOut(list.getView(), R.id.rv_list), 0, 1);
        await(() -> triggerNames().equals(Arrays.asList("A", "C", "B")));
        // A new process reloads the list, so the order shown after launch comes from the cloud.
        AppHost.newProcess();
        TriggerFragment again = list((MainActivity) AppHost.follow(AppHost.launch()), TriggerFragment.class);
        await(() -> names(again.getView(), R.id.rv_list).equals(Arrays.asList("A", "C", "B")));
    }

    /**
     * Keeps the cloud's order so it can be compared with the names shown on screen.
     */
    private static List<String> triggerNames() {
        List<String> out = new ArrayList<>();
        for (AutomationBean b : triggers()) {
            out.add(b.name);
        }
        return out;
    }
}
