package com.elralio.smarthome.support.cipher;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.support.preference.Preference;

import java.nio.charset.StandardCharsets;

/**
 * Seals and opens the MQTT messages exchanged with the cloud.
 * <p>
 * Wire format: the message is a JSON object {"msgContent": "..."}; msgContent is the Base64 (standard
 * alphabet, no line breaks) of the AES/ECB ciphertext of the UTF-8 payload, padded as
 * {@link AESUtil#encrypt(byte[], byte[])} does (1-16 bytes, each the pad length). The key is the
 * account's cloud AES key (16 bytes, {@link Preference#getCloudAESKey()}).
 */
public class CipherUtil {

    public static final String KEY_MSG_CONTENT = "msgContent";

    private CipherUtil() {
    }

    /**
     * Wraps a plain payload into a cloud message sealed with the account's cloud key.
     * Returns null when no key is stored or encryption fails.
     */
    public static String createCloudMessage(String content) {
        String msgContent = encode(content, Preference.getPreferences().getCloudAESKey());
        if (msgContent == null) {
            return null;
        }
        JSONObject message = new JSONObject();
        message.put(KEY_MSG_CONTENT, msgContent);
        return message.toJSONString();
    }

    /**
     * Seals a payload: Base64 of the AES ciphertext of its UTF-8 bytes. Null when content or key
     * is missing or encryption fails.
     */
    private static String encode(String content, byte[] key) {
        if (content == null || key == null) {
            return null;
        }
        byte[] encrypted = AESUtil.encrypt(content.getBytes(StandardCharsets.UTF_8), key);
        if (encrypted == null) {
            return null;
        }
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Opens a msgContent: Base64-decodes it, decrypts it with key and returns the UTF-8 text.
     * Null when either argument is missing, the text is not Base64 or decryption fails.
     */
    public static String decode(String msgContent, byte[] key) {
        if (msgContent == null || key == null) {
            return null;
        }
        byte[] encrypted;
        try {
            encrypted = Base64.decode(msgContent, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (encrypted.length == 0) {
            return null;
        }
        byte[] plain = AESUtil.decrypt(encrypted, key);
        if (plain == null) {
            return null;
        }
        return new String(plain, StandardCharsets.UTF_8);
    }
}
