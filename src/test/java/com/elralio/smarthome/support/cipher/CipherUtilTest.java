/*
 * Checks that a cloud message built by CipherUtil carries its payload sealed under the account's
 * saved AES key, and that only that key opens it.
 */
package com.elralio.smarthome.support.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.support.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class CipherUtilTest {

    @Test
    public void aCloudMessageOpensWithTheAccountKeyOnly() {
        AppHost.newProcess();
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        // createCloudMessage takes only the payload, so the key saved here is the one it must seal
        // with.
        Preference.getPreferences().saveCloudAESKey(key);
        String payload = "{\"thingId\":\"SW01\",\"identifier\":\"set\",\"args\":{\"Switch\":1}}";

        String message = CipherUtil.createCloudMessage(payload);
        // The sealed text sits in the message's JSON under KEY_MSG_CONTENT.
        String sealed = JSON.parseObject(message).getString(CipherUtil.KEY_MSG_CONTENT);

        assertEquals(payload, CipherUtil.decode(sealed, key));
        // A different 16-byte key must not give the payload back.
        assertNotEquals(payload, CipherUtil.decode(sealed, "fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
    }
}
