package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the ESPTouch SDK's byte helper (the SDK is not available here); the conversion is
 * real: a String to its UTF-8 bytes.
 */
public class ByteUtil {

    public static byte[] getBytesByString(String string) {
        if (string == null) {
            return new byte[0];
        }
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
