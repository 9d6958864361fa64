/*
 * Checks that action and trigger ability views, built from ability lists parsed with fastjson,
 * offer each enum parameter's spec labels as choices and read a chosen label back as its spec key.
 * Each test fills a LinearLayout through a layout helper, taps labels with AutoKit.tag, then reads
 * beans back against a device whose id is dev-1. It then fills a second layout from a saved bean
 * and checks that the saved value comes back chosen.
 */
package com.elralio.smarthome.ui.automation.view;

import static com.elralio.smarthome.ui.automation.AutoKit.find;
import static com.elralio.smarthome.ui.automation.AutoKit.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.ui.automation.view.action.ActionLayoutHelper;
import com.elralio.smarthome.ui.automation.view.action.ActionValueEnumView;
import com.elralio.smarthome.ui.automation.view.trigger.TriggerLayoutHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ability views: the values offered are the ability's specs, one is chosen, and what is read back. */
@RunWith(AppTestRunner.class)
public class AbilityViewsTest {

    /**
     * An enum dataType with two keys. The tests escape its quotes before embedding it, because
     * dataType is itself a JSON string inside the ability JSON.
     */
    private static final String ON_OFF = "{\"type\":\"enum\",\"specs\":{\"1\":\"开\",\"0\":\"关\"}}";

    /**
     * Only deviceId is set; the read-back assertions expect it to appear as each bean's thingId.
     */
    private static Device device() {
        Device d = new Device();
        d.deviceId = "dev-1";
        return d;
    }

    /**
     * Collects the text of every direct child in child order, casting each child to TextView, so
     * any other kind of child would throw ClassCastException.
     */
    private static List<String> tags(ViewGroup enumView) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < enumView.getChildCount(); i++) {
            out.add(((android.widget.TextView) enumView.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /**
     * Depth-first search, the root included, returning the first ActionValueEnumView found;
     * children that are not ViewGroups are skipped, and null means none was found.
     */
    private static ActionValueEnumView enumView(ViewGroup v) {
        if (v instanceof ActionValueEnumView) {
            return (ActionValueEnumView) v;
        }
        for (int i = 0; i < v.getChildCount(); i++) {
            if (v.getChildAt(i) instanceof ViewGroup) {
                ActionValueEnumView f = enumView((ViewGroup) v.getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void actionViewsOfferTheSpecsAndGiveTheChosenKey() {
        // Two abilities: "set" with a three-key enum parameter and an int parameter, and "other"
        // with one enum parameter; each dataType is escaped once more so it stays a string value.
        ActionAbilityListBean abilities = JSON.parseObject("{\"abilities\":[{\"identifier\":\"set\",\"uri\":\"action/thing/setProperty\",\"name\":\"窗帘\",\"params\":["
                + "{\"identifier\":\"OperationMode\",\"name\":\"动作\",\"categoryType\":\"enum\",\"dataType\":\"{\\\"type\\\":\\\"enum\\\",\\\"specs\\\":{\\\"1\\\":\\\"打开\\\",\\\"0\\\":\\\"关闭\\\",\\\"2\\\":\\\"暂停\\\"}}\"},"
                + "{\"identifier\":\"Position\",\"name\":\"位置\",\"categoryType\":\"int\",\"dataType\":\"{\\\"type\\\":\\\"int\\\"}\"}]},"
                + "{\"identifier\":\"other\",\"uri\":\"action/thing/setProperty\",\"name\":\"别的\",\"params\":[{\"identifier\":\"X\",\"name\":\"X\",\"categoryType\":\"enum\",\"dataType\":\"" + ON_OFF.replace("\"", "\\\"") + "\"}]}]}",
                ActionAbilityListBean.class);
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        ActionLayoutHelper.fillLayoutWithActionAbilityData(layout, abilities);
        // The layout's first child belongs to the first ability, "set", and its first enum view is
        // the OperationMode parameter.
        ActionValueEnumView mode = enumView((ViewGroup) layout.getChildAt(0));
        assertEquals(new java.util.HashSet<>(Arrays.asList("打开", "关闭", "暂停")), new java.util.HashSet<>(tags(mode)));
        // the int parameter has a title only, no editor
        assertNotNull(find(layout.getChildAt(0), "位置"));
        // Two labels are tapped in turn; the read-back below holds only the last one's key, 2 for
        // 暂停.
        tag(mode, "打开");
        tag(mode, "暂停");
        List<ActionBean> read = ActionLayoutHelper.getActionDataFromLayout(layout, device());
        // one value at a time; the ability with nothing chosen is left out
        assertEquals(1, read.size());
        // args maps the parameter identifier to the spec key as a string, and des is the parameter
        // name, a colon, then the chosen label.
        assertEquals("{\"OperationMode\":\"2\"}", read.get(0).args.toJSONString());
        assertEquals("动作:暂停", read.get(0).des);
        // thingId comes from the device passed in, and identifier comes from the ability, not from
        // the parameter.
        assertEquals("dev-1", read.get(0).thingId);
        assertEquals("set", read.get(0).identifier);

        // editing shows the saved value chosen, and only the saved ability's saved parameters
        LinearLayout edit = new LinearLayout(RuntimeEnvironment.getApplication());
        // The saved bean carries only identifier and args, which is enough to pick the ability and
        // the chosen key.
        ActionBean saved = new ActionBean();
        saved.identifier = "set";
        saved.args = JSONObject.parseObject("{\"OperationMode\":\"0\"}");
        ActionLayoutHelper.fillLayoutWithActionAbilityData(edit, abilities, saved);
        // Only the ability whose identifier matches the saved one gets a child; "other" is not
        // shown.
        assertEquals(1, edit.getChildCount());
        assertNull(find(edit, "位置"));
        // getData maps the parameter identifier to the chosen key, here 0 for 关闭.
        assertEquals("{\"OperationMode\":\"0\"}", JSON.toJSONString(enumView(edit).getData()));
    }

    @Test
    public void triggerViewsGiveAConditionForEachChosenValue() {
        // Escaped once, so it can sit as the dataType string of a trigger ability.
        String spec = ON_OFF.replace("\"", "\\\"");
        // The two property triggers carry their enum dataType on the ability itself with empty
        // params; the event trigger has empty categoryType and dataType and keeps its enum in the
        // State parameter.
        TriggerAbilityListBean abilities = JSON.parseObject("{\"abilities\":["
                + "{\"identifier\":\"PowerSwitch_1\",\"name\":\"开关1\",\"uri\":\"trigger/thing/property\",\"categoryType\":\"enum\",\"dataType\":\"" + spec + "\",\"params\":[]},"
                + "{\"identifier\":\"PowerSwitch_2\",\"name\":\"开关2\",\"uri\":\"trigger/thing/property\",\"categoryType\":\"enum\",\"dataType\":\"" + spec + "\",\"params\":[]},"
                + "{\"identifier\":\"LockOpenNotification\",\"name\":\"开锁\",\"uri\":\"trigger/thing/event\",\"categoryType\":\"\",\"dataType\":\"\",\"params\":["
                + "{\"identifier\":\"State\",\"name\":\"开锁结果\",\"categoryType\":\"enum\",\"dataType\":\"{\\\"type\\\":\\\"enum\\\",\\\"specs\\\":{\\\"1\\\":\\\"成功\\\",\\\"0\\\":\\\"失败\\\"}}\"}]}]}",
                TriggerAbilityListBean.class);
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        TriggerLayoutHelper.fillLayoutWithTriggerAbilityData(layout, abilities);
        // One child per ability, in list order.
        assertEquals(3, layout.getChildCount());
        // nothing chosen: no trigger, neither a key's nor the event's
        assertTrue(TriggerLayoutHelper.getTriggerDataFromLayout(layout, device()).isEmpty());
        // the second key only, and the event's result
        tag(layout.getChildAt(1), "开");
        tag(layout.getChildAt(2), "失败");
        List<TriggerBean> read = TriggerLayoutHelper.getTriggerDataFromLayout(layout, device());
        // The beans follow layout order: the property trigger from child 1 comes first, the event
        // from child 2 second.
        assertEquals(2, read.size());
        TriggerBean key = read.get(0);
        // A property trigger compares with "==" against the spec key "1", and its des is the bare
        // label, without the name prefix that the event's des has.
        assertEquals(Arrays.asList("dev-1", "PowerSwitch_2", "==", "1", "开"),
                Arrays.asList(key.thingId, key.propertyName, key.compareType, key.compareValue, key.des));
        TriggerBean event = read.get(1);
        assertEquals("LockOpenNotification", event.identifier);
        assertEquals("State", event.compares.get(0).propertyName);
        // The event's condition is held in its compares list, keyed by the parameter identifier,
        // with the key 0 for 失败.
        assertEquals("0", event.compares.get(0).compareValue);
        assertEquals("开锁结果:失败", event.des);

        // editing a property trigger shows its own ability with the saved value chosen
        LinearLayout edit = new LinearLayout(RuntimeEnvironment.getApplication());
        // The trigger just read back serves as the saved one for editing.
        TriggerLayoutHelper.fillLayoutWithTriggerAbilityData(edit, abilities, key);
        List<TriggerBean> again = TriggerLayoutHelper.getTriggerDataFromLayout(edit, device());
        // Only the first trigger read back is checked; the count only has to be at least one.
        assertTrue(again.size() >= 1);
        assertEquals("PowerSwitch_2", again.get(0).propertyName);
        assertEquals("1", again.get(0).compareValue);
    }
}
