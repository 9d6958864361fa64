package com.espressif.iot.esptouch.util;

/**
 * Stand-in for the ESPTouch SDK's network helper (the SDK is not available here); the conversion
 * is real.
 */
public class EspNetUtil {

    /**
     * "aa:bb:cc:dd:ee:ff" (or with '-', or 12 hex digits) to 6 bytes. Anything else gives 6 zero
     * bytes, as for an unknown access point.
     */
    public static byte[] parseBssid2bytes(String bssid) {
        byte[] result = new byte[6];
        if (bssid == null) {
            return result;
        }
        String hex = bssid.replace(":", "").replace("-", "").trim();
        if (hex.length() != 12) {
            return result;
        }
        try {
            for (int i = 0; i < 6; i++) {
                result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (NumberFormatException e) {
            return new byte[6];
        }
        return result;
    }
}
