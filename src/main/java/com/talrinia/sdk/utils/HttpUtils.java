package com.talrinia.sdk.utils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class HttpUtils {

    /**
     * A boolean is sent as a text/plain part holding "true" or "false".
     */
    public static StringBody body(boolean bool) {
        return body(Boolean.toString(bool));
    }

    public static StringBody body(String str) {
        return new StringBody(str, ContentType.TEXT_PLAIN);
    }

    public static ByteArrayBody body(byte[] raw, String name) {
        return new ByteArrayBody(raw, name);
    }

    public static FileBody body(File file) {
        return new FileBody(file);
    }

    /**
     * Serialize the provided {@link HttpEntity} to the outputStream
     *
     * @param entity       {@link HttpEntity}
     * @param outputStream {@link OutputStream}
     * @throws IOException if an I/O error occurs writing to the specified {@link OutputStream}
     */
    public static void write(HttpEntity entity, OutputStream outputStream) throws IOException {
        // The stream is flushed and closed even when writeTo throws, so callers must not write to
        // it afterwards.
        try {
            entity.writeTo(outputStream);
        } finally {
            outputStream.flush();
            outputStream.close();
        }
    }

    /**
     * Read {@link InputStream} content and returns result as {@link String} or throws an {@link IOException}
     */
    public static String readStream(InputStream in) throws IOException {
        // readLine drops line terminators, so "a\nb" comes back as "ab". Bytes are decoded with
        // the platform default charset, and closing the reader also closes the input stream.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    private HttpUtils() {
    }

}
