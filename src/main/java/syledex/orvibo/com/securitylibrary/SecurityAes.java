/*
 * Thin Java wrappers around routines in the native HomeMate_Security library, which is loaded once
 * when the class initializes. The encrypt and decrypt methods return null for null or empty
 * content; otherwise they pass the array, its length and the key to a matching private native
 * method and return its result unchanged.
 */
package syledex.orvibo.com.securitylibrary;

public class SecurityAes {
    static {
        // If loading fails, class initialization fails too, so no method here can be called.
        System.loadLibrary("HomeMate_Security");
    }
    public static byte[] encrypt(byte[] content, String key, boolean needEncrypt) {
        if (content == null || content.length == 0) {
            return null;
        }
        // A null key becomes an empty string, so the native side always receives a String.
        if (key == null) {
            key = "";
        }
        return encryptByte(content,content.length,needEncrypt,key);
    }
    private static native byte[] encryptByte(byte[] content, int contentLen, boolean needEncrypt,String key);
    public static byte[] decrypt(byte[] content, String key, boolean needEncrypt) {
        if (content == null || content.length == 0) {
            return null;
        }
        if (key == null) {
            key = "";
        }
        return decryptByte(content,content.length,needEncrypt,key);
    }
    private static native byte[] decryptByte(byte[] content,int contentLen, boolean needEncrypt,String key);

    public static byte[] encryptKey(byte[] content, byte[] key) {
        if (content == null || content.length == 0) {
            return null;
        }
        // Unlike the String-key variants, a null key is passed through unchanged.
        return encryptByteKey(content,content.length,key);
    }
    private static native byte[] encryptByteKey(byte[] content, int contentLen,byte[] key);
    public static byte[] decryptKey(byte[] content, byte[] key) {
        if (content == null || content.length == 0) {
            return null;
        }
        return decryptByteKey(content,content.length,key);
    }
    private static native byte[]  decryptByteKey(byte[] content,int contentLen,byte[] key);
    public static boolean isPk(String pk){
       // No null check here: pk goes straight to the native method.
       return nativeIsPk(pk);
    }
    private static native boolean nativeIsPk(String pk);
}
