/*
 * Writes a Bitmap to a file as JPEG, creating any missing parent folders, and reports success as a
 * boolean instead of throwing; the form without a quality argument forwards with quality 100.
 */
package com.elralio.smarthome.support.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * saveBitmap(Bitmap, File) 使用的 JPEG 质量
     */
    public static final int DEFAULT_QUALITY = 100;

    protected BitmapUtil() {
    }

    /**
     * 以 JPEG 保存到文件（质量 100），已存在的文件被覆盖。成功返回 true。
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        return saveBitmap(bitmap, DEFAULT_QUALITY, file);
    }

    /**
     * 以 JPEG 保存到文件，quality 0-100。父目录不存在时会先创建。成功返回 true。
     */
    public static boolean saveBitmap(Bitmap bitmap, int quality, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If the folders still do not exist, opening the stream throws FileNotFoundException,
            // an IOException, so the method returns false.
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // ok is compress()'s own verdict; flush and close can only add I/O errors.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closed in finally so the file handle is released on both the success and failure
            // paths.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
