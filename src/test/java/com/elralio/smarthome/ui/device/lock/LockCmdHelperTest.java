package com.elralio.smarthome.ui.device.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.ui.device.wozailock.WozailockCmdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LockCmdHelperTest {

    /** The lock commands as the lock reads them: identifier and the argument names it knows. */
    @Test
    public void commandsCarryTheIdentifierAndArgumentsTheLockReads() {
        LockKeyBean key = new LockKeyBean();
        key.keyId = "9";
        key.keyType = 5;
        key.keyRole = 4;
        key.name = "Gus";
        key.startTime = 100;
        key.endTime = 200;

        JSONObject unlock = JSON.parseObject(LockCmdHelper.createUnlockCmd("L1", "123456"));
        assertEquals("openLock", unlock.getString("identifier"));
        assertEquals("L1", unlock.getString("thingId"));
        assertEquals("123456", unlock.getJSONObject("args").getString("password"));
        assertEquals(unlock, JSON.parseObject(WozailockCmdHelper.createUnlockCmd("L1", "LC_AY", "123456")));
        assertEquals("checkPassword", JSON.parseObject(LockCmdHelper.createVerifyAdminPasswordCmd("L1", "1")).getString("identifier"));

        JSONObject add = JSON.parseObject(LockCmdHelper.createAddUserCmd("L1", key, "t", "654321")).getJSONObject("args");
        assertEquals("addKey", JSON.parseObject(LockCmdHelper.createAddUserCmd("L1", key, "t", "654321")).getString("identifier"));
        assertFalse(add.containsKey("KeyID"));
        assertEquals(5, add.getIntValue("KeyType"));
        assertEquals(4, add.getIntValue("KeyRole"));
        assertEquals("Gus", add.getString("name"));
        assertEquals(100, add.getLongValue("startTime"));
        assertEquals(200, add.getLongValue("endTime"));
        assertEquals("t", add.getString("token"));
        assertEquals("654321", add.getString("password"));

        JSONObject modify = JSON.parseObject(LockCmdHelper.createModifyUserCmd("L1", key, "t", "111111"));
        assertEquals("modifyKey", modify.getString("identifier"));
        assertEquals("9", modify.getJSONObject("args").getString("KeyID"));

        JSONObject delete = JSON.parseObject(LockCmdHelper.createDeleteUserCmd("L1", key, "t"));
        assertEquals("deleteKey", delete.getString("identifier"));
        assertEquals("9", delete.getJSONObject("args").getString("KeyID"));
        assertFalse(delete.getJSONObject("args").containsKey("password"));

        JSONObject sync = JSON.parseObject(LockCmdHelper.createSyncroniseUserCmd("L1", "t"));
        assertEquals("syncKeyList", sync.getString("identifier"));
        assertEquals(1, sync.getJSONObject("args").size());
    }
}
