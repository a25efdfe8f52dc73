/*
 * Sends one image recognition query to the cloud service as a multipart HTTPS POST and passes the
 * status code and response text to the callback. The constructor reads the saved email, current
 * city and a device string once, and search() reuses them on every request. search() runs on the
 * calling thread and blocks while it connects, writes and reads.
 */
package com.daltenix;

import android.content.Context;

import com.talrinia.sdk.utils.HttpUtils;
import com.talrinia.sdk.utils.Prefs;
import com.talrinia.sdk.utils.Utils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Connects to the cloud recognition service and
 * sends the query for detection.
 */
public class CloudCRSConnect extends CRSConnect {
    public CloudCRSConnect(Context context, String securityToken) {
        mPrefs = Prefs.instance(context);
        mSecurityToken = securityToken;
        mEmail = mPrefs.getEmail("");
        mCurrentCity = Utils.getCurrentCity(context);
        // Format is manufacturer, a space, model, " - ", then the Android release.
        mDevice = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " - " + android.os.Build.VERSION.RELEASE;
    }

    @Override
    public void search(SearchParams params, NetworkCallback callback) throws IOException {
        // Lax mode relaxes MIME header encoding for part names and filenames.
        final MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create().setLaxMode();

        multipartEntityBuilder.addPart("image", HttpUtils.body(params.image, "query.img"));
        multipartEntityBuilder.addPart("token", HttpUtils.body(params.token));
        multipartEntityBuilder.addPart("app_id", HttpUtils.body(params.appID));
        multipartEntityBuilder.addPart("version", HttpUtils.body(params.sdkVersion));
        multipartEntityBuilder.addPart("bboxes", HttpUtils.body(params.requestBoundingBoxes));
        multipartEntityBuilder.addPart("embed_custom", HttpUtils.body(params.embedCustom));
        multipartEntityBuilder.addPart("embed_tracking", HttpUtils.body(params.embedTrackingData));
        // The app ID and token are sent again under a second pair of field names, so both names
        // reach the server.
        multipartEntityBuilder.addPart("app_id_catch", HttpUtils.body(params.appID));
        multipartEntityBuilder.addPart("collectionToken", HttpUtils.body(params.token));
        multipartEntityBuilder.addPart("securityToken", HttpUtils.body(mSecurityToken));
        // Unlike the email and city, the target code is read from preferences on each search.
        multipartEntityBuilder.addPart("target_code", HttpUtils.body(mPrefs.getString(Prefs.keys.TARGET_CODE)));
        multipartEntityBuilder.addPart("lang", HttpUtils.body(Locale.getDefault().getLanguage()));
        multipartEntityBuilder.addPart("userEmail", HttpUtils.body(mEmail));
        multipartEntityBuilder.addPart("device", HttpUtils.body(mDevice));
        multipartEntityBuilder.addPart("city", HttpUtils.body(mCurrentCity));

        final HttpEntity entity = multipartEntityBuilder.build();

        URL url = new URL(RECOGNITION_URL);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(true);

        conn.setConnectTimeout(HTTP_TIMEOUT);
        conn.setReadTimeout(HTTP_TIMEOUT);
        conn.setRequestMethod("POST");

        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Accept", "application/json,text/plain");
        conn.setRequestProperty("Cache-Control", "max-age=2, private, must-revalidate");

        conn.setRequestProperty("Content-Length", String.valueOf(entity.getContentLength()));
        // Copies the entity's Content-Type, which carries the multipart boundary the server needs
        // to split the parts.
        conn.setRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

        // Opening the output stream already connects, so the later connect() has no further
        // effect.
        HttpUtils.write(entity, conn.getOutputStream());
        conn.connect();

        String result;

        try {
            result = HttpUtils.readStream(conn.getInputStream());
        } catch (FileNotFoundException e) {
            result = HttpUtils.readStream(conn.getErrorStream());
        }

        callback.onResult(conn.getResponseCode(), result);
    }

    private static final String RECOGNITION_URL = "https://studio.recognition.example/apiMobile/v0/recognizeImage";

    /**
     * Milliseconds, applied to both the connect and the read phase.
     */
    private static final int HTTP_TIMEOUT = 5000;

    private Prefs mPrefs;
    private String mSecurityToken, mEmail, mCurrentCity, mDevice;
}
