/*
 * Stand-in cloud (not the maker's cloud): its own small MD5 and AES. The cloud key of an account
 * is derived as the app derives it from the login answer: Base64 of (secretKey + the last 16 hex
 * digits of MD5(uId) + "=="), 16 bytes. MQTT payloads are sealed as {"msgContent": Base64 of
 * AES/ECB of the UTF-8 text, padded with 1-16 bytes each holding the pad length}.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private Crypto() {
    }

    static String md5Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomAlnum(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }

    static String randomDigits(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return sb.toString();
    }

    /** The account's 16-byte cloud key, as the app computes it from secretKey and uId. */
    static byte[] cloudKey(String secretKey, String uId) {
        String md5 = md5Hex(uId);
        return Base64.getDecoder().decode(secretKey + md5.substring(md5.length() - 16) + "==");
    }

    /** {"msgContent": sealed text} */
    static String seal(String plain, byte[] key) {
        try {
            byte[] data = plain.getBytes(StandardCharsets.UTF_8);
            int pad = 16 - data.length % 16;
            byte[] padded = Arrays.copyOf(data, data.length + pad);
            Arrays.fill(padded, data.length, padded.length, (byte) pad);
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            JSONObject msg = new JSONObject();
            msg.put("msgContent", Base64.getEncoder().encodeToString(c.doFinal(padded)));
            return msg.toJSONString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the msgContent of a sealed message; null if it does not open with this key. */
    static String open(String msgContent, byte[] key) {
        try {
            byte[] enc = Base64.getMimeDecoder().decode(msgContent);
            if (enc.length == 0 || enc.length % 16 != 0) {
                return null;
            }
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] plain = c.doFinal(enc);
            int pad = plain[plain.length - 1];
            if (pad < 1 || pad > 16) {
                pad = 0;
            }
            return new String(plain, 0, plain.length - pad, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
