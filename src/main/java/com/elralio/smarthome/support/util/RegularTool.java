/*
 * Validates mainland phone numbers with an anchored regex, and scores password strength by how
 * many character classes appear.
 */
package com.elralio.smarthome.support.util;

import java.util.regex.Pattern;

/**
 * 手机号、密码规则
 */
public class RegularTool {

    /**
     * 中国大陆手机号：11 位，1 开头，第二位 3-9
     */
    private static final Pattern CHINA_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    protected RegularTool() {
    }

    public static boolean isLegalChinaPhoneNumber(String phone) {
        // matches() must cover the whole string, so a 12-digit number, embedded spaces or a +86
        // prefix all fail.
        return phone != null && CHINA_PHONE.matcher(phone).matches();
    }

    /**
     * 密码强度：包含的字符种类数（数字、字母、其它符号），0 表示空密码。
     * 1 为弱，2 为中，3 为强。长度由调用方另行检查。
     */
    public static int CheckPassword(String password) {
        if (password == null || password.isEmpty()) {
            return 0;
        }
        boolean digit = false;
        boolean letter = false;
        boolean other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Only ASCII digits and letters count as such; Chinese or full-width characters fall
            // into other. Examples: "abc123" gives 2, "abc123!" gives 3, "密码" gives 1.
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                letter = true;
            } else {
                other = true;
            }
        }
        return (digit ? 1 : 0) + (letter ? 1 : 0) + (other ? 1 : 0);
    }
}
