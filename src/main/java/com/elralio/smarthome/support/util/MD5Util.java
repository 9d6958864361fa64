/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package com.elralio.smarthome.support.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    protected MD5Util() {
    }

    /**
     * UTF-8 字节的 MD5，32 位小写十六进制；null 按空串计算。
     */
    public static String encrypt(String text) {
        if (text == null) {
            text = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // b & 0xFF turns the signed byte into 0-255, so a byte of -1 gives "ff" rather
                // than "ffffffff".
                String hex = Integer.toHexString(b & 0xFF);
                // Values below 16 give one digit and are padded: byte 0x0A becomes "0a", which
                // keeps the result at 32 characters.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java runtime has MD5
            throw new IllegalStateException(e);
        }
    }
}
