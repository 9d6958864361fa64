/*
 * Checks that AESUtil gives back the exact message it sealed, and that its output always comes in
 * whole 16-byte blocks.
 */
package com.elralio.smarthome.support.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class AESUtilTest {

    /**
     * Sixteen ASCII bytes, so the key is 128 bits long.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    @Test
    public void encryptThenDecryptGivesTheMessageBack() {
        byte[] message = "{\"cmd\":\"on\",\"value\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = AESUtil.encrypt(message, KEY);
        // Here the 23-byte message is padded up to 32 bytes, a multiple of the AES block size.
        assertEquals(0, sealed.length % 16);
        assertArrayEquals(message, AESUtil.decrypt(sealed, KEY));
    }

    @Test
    public void aMessageOfWholeBlocksGetsAFullPadBlock() {
        byte[] message = "sixteen bytes!!!".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = AESUtil.encrypt(message, KEY);
        // A 16-byte message still gets a whole extra 16-byte pad block, 16 + 16 = 32, so decrypt
        // can always strip the padding.
        assertEquals(32, sealed.length);
        assertArrayEquals(message, AESUtil.decrypt(sealed, KEY));
    }
}
