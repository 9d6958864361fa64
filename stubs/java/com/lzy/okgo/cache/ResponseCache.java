/*
 * Stand-in for OkGo's response cache, written for this app: keeps the last good answer body of
 * each cache key (the url with its query) for CacheMode.FIRST_CACHE_THEN_REQUEST. After
 * OkGo.init it is also written to the app's cache directory, so it outlives the process.
 */
package com.lzy.okgo.cache;

import android.content.Context;
import android.util.Log;

import com.lzy.okgo.OkGo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;

/**
 * Keeps answers as files under the app's cache directory, named by the MD5 hex of the key; OkGo
 * itself keeps its cache in a SQLite database.
 */
public final class ResponseCache {

    private static final String TAG = "OkGo";
    private static final Map<String, Entry> memory = new ConcurrentHashMap<>();

    public static final class Entry {
        public final MediaType contentType;
        public final byte[] body;

        Entry(MediaType contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private ResponseCache() {
    }

    public static void put(String key, MediaType contentType, byte[] body) {
        memory.put(key, new Entry(contentType, body));
        File file = fileOf(key);
        if (file == null) {
            return;
        }
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF(contentType == null ? "" : contentType.toString());
            out.writeInt(body.length);
            out.write(body);
        } catch (IOException e) {
            Log.w(TAG, "cache not written: " + key, e);
        }
    }

    /**
     * Null when nothing is kept for key.
     */
    public static Entry get(String key) {
        Entry entry = memory.get(key);
        if (entry != null) {
            return entry;
        }
        File file = fileOf(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            String type = in.readUTF();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            entry = new Entry(type.isEmpty() ? null : MediaType.parse(type), body);
            memory.put(key, entry);
            return entry;
        } catch (IOException e) {
            Log.w(TAG, "cache not readable: " + key, e);
            return null;
        }
    }

    private static File fileOf(String key) {
        // Without OkGo.init this gives null and the answer lives in memory only, whereas OkGo's
        // own getContext throws when init was not called.
        Context context = OkGo.getInstance().getContext();
        if (context == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(new File(context.getCacheDir(), "okgo"), name.toString());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
