/*
 * Replaces each first-level GB2312 character with the lowercase first letter of its pinyin. It
 * encodes the character to GB2312, computes a section-position code and finds the range that code
 * falls in. ASCII characters, and any character it cannot place, are copied unchanged, so the
 * output is as long as the input.
 */
package com.elralio.smarthome.support.util;

import java.nio.charset.Charset;

/**
 * 汉字转拼音首字母，用于按名称排序。
 * GB2312 一级汉字（16-55 区）按拼音排列，由区位码所在区间即可得到首字母；
 * 字母、数字等原样保留，二级汉字及 GB2312 以外的字符也原样保留。
 */
public class Trans2PinYin {

    /**
     * 各首字母第一个汉字的区位码（啊 芭 擦 搭 蛾 发 噶 哈 击 喀 垃 妈 拿 哦 啪 期 然 撒 塌 挖 昔 压 匝），
     * 最后一项为一级汉字末尾（座 5589）之后。
     */
    private static final int[] SEC_POS_BOUNDS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106,
            3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    /**
     * FIRST_LETTERS[i] applies to codes in [SEC_POS_BOUNDS[i], SEC_POS_BOUNDS[i + 1]); the bounds
     * array has one more entry than the letters, and no range maps to i, u or v.
     */
    private static final char[] FIRST_LETTERS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k',
            'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};

    private static final Charset GB2312 = Charset.forName("GB2312");

    protected Trans2PinYin() {
    }

    /**
     * 逐字转换：一级汉字换成拼音首字母（小写），其余字符不变。null 返回空串。
     */
    public static String trans2PinYin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // ASCII skips the encoder and is copied as is.
            if (c < 0x80) {
                sb.append(c);
            } else {
                char letter = firstLetter(c);
                sb.append(letter != 0 ? letter : c);
            }
        }
        return sb.toString();
    }

    /**
     * 单个汉字的拼音首字母，无法确定时返回 0。
     */
    private static char firstLetter(char c) {
        // A character GB2312 cannot encode becomes a one-byte replacement, so the length check
        // rejects it.
        byte[] bytes = String.valueOf(c).getBytes(GB2312);
        if (bytes.length != 2) {
            return 0;
        }
        // Each byte minus 160 gives section and position: bytes 0xB0 0xA1 give (176 - 160) * 100 +
        // (161 - 160) = 1601, the lowest bound, so 'a'.
        int secPos = ((bytes[0] & 0xFF) - 160) * 100 + ((bytes[1] & 0xFF) - 160);
        // Codes outside the table, including those at or above the last bound, return 0, so the
        // caller keeps the original character.
        if (secPos < SEC_POS_BOUNDS[0] || secPos >= SEC_POS_BOUNDS[SEC_POS_BOUNDS.length - 1]) {
            return 0;
        }
        // The range check above ensures some i matches before the loop ends.
        for (int i = 0; i < FIRST_LETTERS.length; i++) {
            if (secPos < SEC_POS_BOUNDS[i + 1]) {
                return FIRST_LETTERS[i];
            }
        }
        return 0;
    }
}
