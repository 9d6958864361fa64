/*
 * Builds JSON command strings for a lock, each with a "thingId", an "identifier" naming the
 * operation and an "args" object. The operations are unlock, password check, and adding,
 * modifying, deleting or syncing keys. Every method fills args with its own fields and serializes
 * them with fastjson, placing its inputs as given without checking them.
 */
package com.elralio.smarthome.ui.device.lock;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;

public class LockCmdHelper {

	/**
	 * The keypad fragment calls this; for example, a password of "123456" becomes args.password
	 * "123456" under the identifier openLock.
	 */
	public static String createUnlockCmd(String deviceId, String password) {
		JSONObject cmd = new JSONObject();
		cmd.put("thingId", deviceId);
		cmd.put("identifier", "openLock");
		JSONObject args = new JSONObject();
		args.put("password", password);
		cmd.put("args", args);
		return cmd.toJSONString();
	}

	/**
	 * Same shape as the unlock command, differing only in the identifier checkPassword.
	 */
	public static String createVerifyAdminPasswordCmd(String deviceId, String password) {
		JSONObject cmd = new JSONObject();
		cmd.put("thingId", deviceId);
		cmd.put("identifier", "checkPassword");
		JSONObject args = new JSONObject();
		args.put("password", password);
		cmd.put("args", args);
		return cmd.toJSONString();
	}

	/**
	 * Sends the key type, role, name and time window from keyBean, together with the token and
	 * password.
	 */
	public static String createAddUserCmd(String thingId, LockKeyBean keyBean, String token, String password) {
		JSONObject cmd = new JSONObject();
		cmd.put("thingId", thingId);
		cmd.put("identifier", "addKey");
		JSONObject args = new JSONObject();
		args.put("KeyType", keyBean.keyType);
		args.put("KeyRole", keyBean.keyRole);
		args.put("name", keyBean.name);
		args.put("startTime", keyBean.startTime);
		args.put("endTime", keyBean.endTime);
		args.put("token", token);
		args.put("password", password);
		cmd.put("args", args);
		return cmd.toJSONString();
	}

	public static String createModifyUserCmd(String thingId, LockKeyBean keyBean, String token, String password) {
		JSONObject cmd = new JSONObject();
		cmd.put("thingId", thingId);
		cmd.put("identifier", "modifyKey");
		JSONObject args = new JSONObject();
		args.put("KeyType", keyBean.keyType);
		// Differs from the add command by also sending KeyID, taken from keyBean.keyId.
		args.put("KeyID", keyBean.keyId);
		args.put("KeyRole", keyBean.keyRole);
		args.put("name", keyBean.name);
		args.put("startTime", keyBean.startTime);
		args.put("endTime", keyBean.endTime);
		args.put("token", token);
		args.put("password", password);
		cmd.put("args", args);
		return cmd.toJSONString();
	}

	/**
	 * Sends only the key type, KeyID and token, with no password.
	 */
	public static String createDeleteUserCmd(String thingId, LockKeyBean keyBean, String token) {
		JSONObject cmd = new JSONObject();
		cmd.put("thingId", thingId);
		cmd.put("identifier", "deleteKey");
		JSONObject args = new JSONObject();
		args.put("KeyType", keyBean.keyType);
		args.put("KeyID", keyBean.keyId);
		args.put("token", token);
		cmd.put("args", args);
		return cmd.toJSONString();
	}

	/**
	 * The args object carries only the token.
	 */
	public static String createSyncroniseUserCmd(String thingId, String token) {
		JSONObject cmd = new JSONObject();
		cmd.put("thingId", thingId);
		cmd.put("identifier", "syncKeyList");
		JSONObject args = new JSONObject();
		args.put("token", token);
		cmd.put("args", args);
		return cmd.toJSONString();
	}
}
