/*
 * Static helpers that classify URL strings. The media checks all use the MIME type guessed from
 * the URL's file extension, which is empty when unknown, so the checks return false instead of
 * failing on null.
 */
package com.talrinia.sdk.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

public class PathUtils {

    public static String base(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    public static boolean isValidURL(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    public static boolean isVideo(String url) {
        return getMimeType(url).toLowerCase().startsWith("video");
    }

    public static boolean isAudio(String url) {
        return getMimeType(url).toLowerCase().startsWith("audio");
    }

    public static boolean isMedia(String url) {
        String type = getMimeType(url).toLowerCase();
        return type.startsWith("audio") || type.startsWith("video");
    }

    public static String getMimeType(String url) {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        // For a URL ending in clip.MP4 the extension is lowercased to mp4, which maps to
        // video/mp4, so isVideo and isMedia return true.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
        String type = map.getMimeTypeFromExtension(ext);
        if (type == null) {
            type = "";
        }
        return type;
    }

    private PathUtils() {
    }

}
