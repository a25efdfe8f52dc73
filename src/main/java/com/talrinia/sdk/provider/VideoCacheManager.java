package com.talrinia.sdk.provider;

import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps downloaded videos on external storage, one file per URL.
 */
public class VideoCacheManager {
    private static final String TAG = VideoCacheManager.class.getSimpleName();
    private static final Set<String> sDownloading = new HashSet<>();

    /**
     * The file to play for a path: the path itself when it names a local file, else the cached
     * copy of that URL once saved, else null.
     */
    public static File fileFromPath(String path) {
        File local = new File(path);
        if (local.isFile()) {
            return local;
        }
        File cached = cacheFile(path);
        return cached.isFile() ? cached : null;
    }

    /**
     * Downloads the URL in the background into the cache. The file gets its name only once whole.
     */
    public static void save(final String url) {
        synchronized (sDownloading) {
            if (!sDownloading.add(url)) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = cacheFile(url);
                File part = new File(target.getPath() + ".part");
                try {
                    target.getParentFile().mkdirs();
                    try (InputStream in = new URL(url).openStream();
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    if (!part.renameTo(target)) {
                        Log.e(TAG, "Could not keep " + url);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Could not download " + url, e);
                    part.delete();
                } finally {
                    synchronized (sDownloading) {
                        sDownloading.remove(url);
                    }
                }
            }
        }).start();
    }

    /**
     * Named from the whole URL (its MD5), keeping its extension.
     */
    private static File cacheFile(String url) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!extension.isEmpty()) {
            name += "." + extension;
        }
        return new File(new File(Environment.getExternalStorageDirectory(), "EmotionsAR/videos"), name);
    }

    private VideoCacheManager() {
    }
}
