/*
 * Supplies file helpers for sharing with other apps: the FileProvider authority derived from the
 * package name, a cache folder for temporary files, and a Uri for a File whose scheme depends on
 * the OS version. The folder and Uri helpers both use the application context from
 * MainApplication.
 */
package com.elralio.smarthome.support.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.elralio.smarthome.base.MainApplication;

import java.io.File;

public class FileUtil {

    protected FileUtil() {
    }

    /**
     * FileProvider 的 authority：包名 + ".fileprovider"（清单中需声明同名 provider）
     */
    public static String getFileProviderAuthority(Context context) {
        // Must equal the authority of the provider in the manifest, otherwise
        // FileProvider.getUriForFile throws IllegalArgumentException.
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * 临时文件目录：外部缓存目录，不可用时为内部缓存目录；不存在时创建。
     */
    public static String getTempDirectoryPath() {
        Context context = MainApplication.getApplication();
        // getExternalCacheDir() returns null when shared storage is not available, hence the
        // fallback to internal cache.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 供其它应用（相机、裁剪）读写的文件 Uri：Android 7.0 起为 FileProvider 的 content Uri，之前为 file Uri。
     */
    public static Uri getUriForFile(File file) {
        Context context = MainApplication.getApplication();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, getFileProviderAuthority(context), file);
        }
        return Uri.fromFile(file);
    }
}
