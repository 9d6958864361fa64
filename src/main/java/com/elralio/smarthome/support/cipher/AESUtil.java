/*
 * Encrypts and decrypts with AES in ECB mode, and the cipher adds no padding of its own. The
 * deprecated password methods build a fixed-length key from a password, and their String versions
 * also turn the result into hex text or read it back from hex. The byte-key methods take a raw
 * key, add pad bytes before encryption with fixByteArray and strip them after decryption with
 * deletePad. Every cipher method prints any exception and returns null instead of throwing.
 */
package com.elralio.smarthome.support.cipher;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * With NoPadding, the input given to doFinal must be a whole number of 16-byte blocks, or the
     * call throws and the caller gets null.
     */
    private static final String CipherMode = "AES/ECB/NoPadding";

    // Create AES Key: 32byte
    private static SecretKeySpec createKey(String password) {
        if (password == null) {
            password = "";
        }

        StringBuffer sb = new StringBuffer(32);

        // 如果没有这么长，用0补齐
        sb.append(password);
        // The password is padded with '0' characters up to 32 and cut down to 32 if longer, so
        // "abc" becomes "abc" followed by 29 zeros.
        while (sb.length() < 32) {
            sb.append("0");
        }

        // truncated to 32 bytes if necessary
        if (sb.length() > 32) {
            sb.setLength(32);
        }

        byte[] raw = null;
        try {
            raw = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(raw, "AES");
    }

    // AES encrypt
    @Deprecated
    public static byte[] encrypt(byte[] data, String password) {
        try {
            SecretKeySpec skeySpec = createKey(password);
            System.out.println(skeySpec);

            //创建密码器
            Cipher cipher = Cipher.getInstance(CipherMode);


            //初始化加密器
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            //加密
            byte[] result = cipher.doFinal(data);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // AES encrypt，
    @Deprecated
    public static String encrypt(String data, String password) {
        byte[] byteArr = null;
        try {
            byteArr = data.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //第一步加密，得到请求参数字节数组
        byte[] afterCode = AESUtil.encrypt(byteArr, password);
        // Null here comes from the byte encrypt, for example when the UTF-8 text is not a multiple
        // of 16 bytes long, and it is passed on to the caller.
        if (afterCode == null) {
            return null;
        }

        //第二步转成16进制，得到请求参数字符串
        String afterString = byte2hex(afterCode);
        return afterString;
    }

    // AES decrypt; 产生结果由密码器决定，如果是Padding的，解密后可能包含无效字符
    @Deprecated
    public static byte[] decrypt(byte[] data, String password) {
        try {
            SecretKeySpec skeySpec = createKey(password);

            Cipher cipher = Cipher.getInstance(CipherMode);  //创建密码器
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] result = cipher.doFinal(data);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Always adds 1 to 16 bytes, each holding the count added. For example, 20 bytes get fix = 12
     * and become 32 bytes ending in twelve 0x0C bytes, and an exact 16 bytes gets a full extra
     * block of 0x10.
     */
    private static byte[] fixByteArray(@NonNull byte[] data)
    {
        int length = data.length;
        int fix = 16-length%16;
        byte[] key = new byte[length+fix];
        System.arraycopy(data,0,key,0,length);
        Arrays.fill(key, length, length + fix, (byte) (fix));
        return key;
    }


    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            // The key must be 16, 24 or 32 bytes long, otherwise init throws and null is returned.
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            //创建密码器
            Cipher cipher = Cipher.getInstance(CipherMode);

            //初始化加密器
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            //加密
            byte[] result = cipher.doFinal(fixByteArray(data));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    // AES decrypt
    public static byte[] decrypt(byte[] data, byte[] key) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance(CipherMode);  //创建密码器
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] dataDeByteArray = cipher.doFinal(data);
            //去掉尾部多余的PAD数据
            return deletePad(dataDeByteArray);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private static byte[] deletePad(byte[] data){
        // The last byte is read as the pad count. Values outside 1..16 count as no padding, and
        // because byte is signed, any value of 0x80 or more falls there too, so the data comes
        // back whole.
        byte tag = data[data.length-1];
        if (tag<1||tag>16)
            tag=0;
        return Arrays.copyOfRange(data,0,data.length-tag);
    }




    // AES decrypt, 16进制字符串解密结果
    @Deprecated
    public static String decrypt(String data, String password) {
        byte[] byteArr;
        try {
            byteArr = hex2byte(data);
        } catch (Exception e) {
            byteArr = null;
            e.printStackTrace();
        }
        // The password decrypt expects ciphertext made by the password encrypt, which adds no pad
        // bytes, so no padding is stripped here.
        byte[] afterCode = decrypt(byteArr, password);
        if(afterCode == null) {
            return null;
        }

        String afterString = null;
        try {
            afterString = new String(afterCode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return afterString;
    }

    // byte[]转成String
    public static String byte2hex(byte[] b) {
        // Each byte is masked to 0..255 and one-digit results get a leading zero, so 0x0A gives
        // "0A" and -1 gives "FF". The whole string is upper case.
        StringBuffer sb = new StringBuffer(b.length * 2);
        String tmp = "";
        for (int n = 0; n < b.length; n++) {
            tmp = (Integer.toHexString(b[n] & 0XFF));
            if (tmp.length() == 1) {
                sb.append("0");
            }
            sb.append(tmp);
        }
        return sb.toString().toUpperCase();
    }

    // 把16进制字符串转为二进制字节数组

    private static byte[] hex2byte(String hex) {
        // Null input or input shorter than 2 characters gives an empty array. With odd lengths the
        // last character is dropped, and non-hex pairs throw NumberFormatException, which the
        // String decrypt catches.
        if (hex == null || hex.length() < 2) {
            byte[] b0 = new byte[0];
            return b0;
        }

        String lower = hex.toLowerCase();
        byte[] bytes = new byte[lower.length() / 2];
        for (int p = 0; p < bytes.length; p++) {
            bytes[p] = (byte) (Integer.parseInt(lower.substring(2 * p, 2 * p + 2), 16) & 0xff);
        }
        return bytes;
    }
}
