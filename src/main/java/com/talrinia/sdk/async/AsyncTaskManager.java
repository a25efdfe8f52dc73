/*
 * Runs one POST call to the mobile API per instance on a background thread, then applies the JSON
 * reply on the UI thread. The task code given at construction sets the API method name, the extra
 * multipart fields, whether a progress spinner is shown and what onPostExecute does with the
 * reply. The collection and security token are static, set once through setup, and sent with every
 * request together with the email stored in Prefs. Results reach the rest of the app through
 * Prefs, the DBHelper database and local broadcasts. The setters return this so parameters can be
 * chained before execute().
 */
package com.talrinia.sdk.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.talrinia.sdk.R;
import com.talrinia.sdk.database.DBHelper;
import com.talrinia.sdk.models.UserContent;
import com.talrinia.sdk.utils.Broadcasts;
import com.talrinia.sdk.utils.HttpUtils;
import com.talrinia.sdk.utils.Prefs;
import com.talrinia.sdk.utils.Utils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class AsyncTaskManager extends AsyncTask<Void, Void, JSONObject>
{
    private static final String TAG = AsyncTaskManager.class.getSimpleName();
    private static final String API_URL = "https://api.service.example/api_mobilev1/";
    /**
     * Shared by all instances; written only by setup, and read in doInBackground for every
     * request.
     */
    private static String sPhotoCollection;
    private static String sSecurityToken;
    private final Prefs mPrefs;
    private final int mTask;
    /**
     * Held weakly so a pending request does not keep an activity alive; get() can return null once
     * it has been collected.
     */
    private final WeakReference<Context> mContext;

    // Method params
    private ProgressDialog mProgressDialog;
    private String mEmail;
    private String mVideoCode;
    private String mPermalink;
    private String mEventName;
    private boolean mLocked;

    AsyncTaskManager(Context context, int task) {
        mContext = new WeakReference<>(context);
        mTask = task;
        mPrefs = Prefs.instance(context);
        // Read once on the calling thread at construction; an unset email is sent as "".
        mEmail = mPrefs.getEmail("");
    }

    /**
     * Stores the values only while either one is still unset. Once both are set, later calls are
     * ignored even with null or empty arguments: after setup("c","t"), setup("","") neither throws
     * nor changes anything.
     */
    static void setup(String photoCollection, String securityToken) {
        if (TextUtils.isEmpty(sPhotoCollection) || TextUtils.isEmpty(sSecurityToken)) {
            if (!TextUtils.isEmpty(photoCollection) && !TextUtils.isEmpty(securityToken)) {
                sPhotoCollection = photoCollection;
                sSecurityToken = securityToken;
            } else {
                throw new IllegalArgumentException("PhotoCollection and SecurityToken can not be null nor empty");
            }
        }
    }

    @Override
    protected void onPreExecute() {
        String message;
        // Only CHECK_VIDEO_CODE shows a spinner; every other task returns here and leaves
        // mProgressDialog null.
        switch (mTask) {
            case task.CHECK_VIDEO_CODE:
                message = mContext.get().getString(R.string.checking_video_code);
                break;
            default:
                return;
        }

        // Show Progress
        mProgressDialog = new ProgressDialog(mContext.get());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setIndeterminate(true);
        // The user cannot dismiss the spinner; only onPostExecute closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Stays an empty object on any failure; onPostExecute then reads error as -1 and takes the
        // failure branch.
        JSONObject response = new JSONObject();
        // Create HTTP entity
        try {
            String method;
            // Email, token and collection are sent for every task; the switch below adds the
            // fields specific to each task.
            final MultipartEntityBuilder builder =
                    MultipartEntityBuilder.create()
                            .setLaxMode()
                            .addPart("email", HttpUtils.body(mEmail))
                            .addPart("securityToken", HttpUtils.body(sSecurityToken))
                            .addPart("photo_collection", HttpUtils.body(sPhotoCollection));

            switch (mTask) {
                case task.GET_USER_DATA:
                    method = "getUserData";
                    break;
                case task.SEND_EVENT:
                    method = "addAppEvent";
                    builder.addPart("platform", HttpUtils.body("android"));
                    builder.addPart("app_name", HttpUtils.body(mContext.get().getPackageName()));
                    builder.addPart("permalink", HttpUtils.body(mPermalink));
                    builder.addPart("locked", HttpUtils.body(mLocked));
                    builder.addPart("event", HttpUtils.body(mEventName));
                    break;
                case task.CHECK_VIDEO_CODE:
                    method = "checkVideoCode";
                    builder.addPart("permalink", HttpUtils.body("no_perma"));
                    builder.addPart("video_code", HttpUtils.body(mVideoCode));
                    builder.addPart("receiver", HttpUtils.body(true));
                    break;
                case task.APP_INFO:
                    method = "cameraDialogInformation";
                    builder.addPart("lang", HttpUtils.body(Locale.getDefault().getLanguage()));
                    builder.addPart("app_id", HttpUtils.body(mContext.get().getPackageName()));
                    break;
                default:
                    // An unknown code returns the empty response without touching the network.
                    Log.wtf(TAG, "Unknown task: "+ mTask);
                    return response;
            }

            final HttpEntity httpEntity = builder.build();

            // The method name is appended to the base URL, for example API_URL + "getUserData";
            // the cast holds because the URL is https.
            final HttpsURLConnection connection = (HttpsURLConnection) new URL(API_URL + method).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Only the connect timeout is set, at 5 seconds; the read timeout keeps its default.
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            connection.setRequestProperty("Content-Length", String.valueOf(httpEntity.getContentLength()));
            // The entity's content-type header carries the multipart boundary, which the server
            // needs to split the fields.
            connection.setRequestProperty(httpEntity.getContentType().getName(),
                                          httpEntity.getContentType().getValue());
            // Opening the output stream already connects, so the later connect() call has no
            // further effect.
            HttpUtils.write(httpEntity, connection.getOutputStream()); // Write params.

            connection.connect();

            // Read the json
            try {
                // On Android an error status makes getInputStream throw FileNotFoundException; the
                // body is then read from the error stream so the server's JSON error is still
                // parsed.
                response = new JSONObject(HttpUtils.readStream(connection.getInputStream()));
            } catch (FileNotFoundException e) {
                response = new JSONObject(HttpUtils.readStream(connection.getErrorStream()));
            }
            Log.i(TAG, "Server response: "+ response.toString());

            // Close httpConnection
            connection.disconnect();
        } catch (ProtocolException e) {
            // Every failure is only logged; the method still returns the current response, which
            // is usually the empty object.
            Log.wtf(TAG, "HTTP protocol not valid", e);
        } catch (MalformedURLException e) {
            Log.wtf(TAG, "URL not valid", e);
        } catch (IOException e) {
            Log.e(TAG, "Could not get IOStreams", e);
        } catch (Exception e){
            Log.e(TAG, "HTTP request could not be successfully completed", e);
        }

        return response;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // The spinner is dismissed before the context check, so it is closed even when nothing
        // else follows.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The context is held weakly: once it has been collected there is nothing to report to.
        if (mContext.get() == null) {
            return;
        }

        // 0: No error
        if (result.optInt("error", -1) != 0) {
            switch (mTask) {
                case task.CHECK_VIDEO_CODE:
                    final String fail = result.optString("message");
                    if (!TextUtils.isEmpty(fail)) {
                        Utils.showToast(mContext.get(), fail);
                    }
                    break;
            }
        } else {
            switch (mTask) {
                case task.GET_USER_DATA:
                    parseUserContents(result);
                    break;
                case task.CHECK_VIDEO_CODE:
                    // The accepted code is stored under TARGET_CODE before the broadcast, so
                    // receivers can read it from Prefs or from the extra.
                    mPrefs.put(Prefs.keys.TARGET_CODE, mVideoCode);
                    Intent intent = new Intent(Broadcasts.CHECK_CODE_SUCCESS);
                    intent.putExtra(Broadcasts.EXTRA_DATA, mVideoCode);
                    LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(intent);
                    break;
                case task.APP_INFO:
                    // The info broadcast is sent only when the reply has a non-empty info string.
                    final String info = result.optString("info");
                    if (!TextUtils.isEmpty(info)) {
                        intent = new Intent(Broadcasts.SHOW_APP_INFO);
                        intent.putExtra(Broadcasts.EXTRA_DATA, info);
                        LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(intent);
                    }
                    break;
            }
        }
        // Drops the context reference once the result has been handled; an AsyncTask instance runs
        // only once anyway.
        mContext.clear();
    }

    /**
     * Syncs the local user-content table with the server list. A missing array changes nothing and
     * sends no broadcast, an empty array deletes created contents, and otherwise entries are
     * inserted or updated and stale ones removed.
     */
    private void parseUserContents(final JSONObject response) {
        if (response == null) {
            return;
        }
        final JSONArray userContents = response.optJSONArray("user_emotions");
        if (userContents == null) {
            return;
        }

        // Called from onPostExecute after the null-context check, so get() is non-null here on the
        // UI thread.
        final DBHelper dbHelper = DBHelper.instance(mContext.get());
        JSONObject userContent;
        if (userContents.length() <= 0) {
            // Response has empty list.
            // Delete user contents
            dbHelper.deleteCreatedUserContents();
        } else {
            List<String> currentUserContentsPermalinks = new ArrayList<>(userContents.length());
            String videoPermalink, videoCode, imageUrl, mediaUrl, category, channel, updatedAt;
            UserContent user, userContentLoaded;
            for (int i = 0; i < userContents.length(); i++) {
                userContent = userContents.optJSONObject(i);
                if (userContent == null) {
                    continue;
                }
                // Only entries whose extrainfo equals "giftcard" in any letter case are kept;
                // skipped entries are also left out of the permalink list.
                if(!userContent.optString("extrainfo").toLowerCase().equals("giftcard") )
                    continue;

                videoPermalink = userContent.optString("vid_permalink");
                mediaUrl = userContent.optString("video_url");
                // A missing updated_at falls back to the current datetime before being parsed.
                updatedAt = Utils.parseDateTime(userContent.optString("updated_at", Utils.getCurrentDatetime()));
                // A new permalink is inserted as owned and unviewed. An existing row gets only its
                // media URL, date and owner flag updated, keeping its code, image, category,
                // channel and viewed state.
                userContentLoaded = dbHelper.findUserContent(videoPermalink);

                if (userContentLoaded == null) {
                    videoCode = userContent.optString("secure_code");
                    imageUrl = userContent.optString("image_url");
                    category = userContent.optString("category");
                    channel = userContent.optString("channel");

                    user = new UserContent();
                    user.setPermalink(videoPermalink);
                    user.setVideoCode(videoCode);
                    user.setImageURL(imageUrl);
                    user.setMediaURL(mediaUrl);
                    user.setCategory(category);
                    user.setChannel(channel);
                    user.setUpdatedAt(updatedAt);
                    user.setViewed(false);
                    user.setOwner(true);
                    dbHelper.addUserContent(user);
                } else {
                    userContentLoaded.setMediaURL(mediaUrl);
                    userContentLoaded.setUpdatedAt(updatedAt);
                    userContentLoaded.setOwner(true);
                    dbHelper.updateUserContent(userContentLoaded);
                }
                // Kept as is: deleteNotMineUserContents binds them as parameters.
                currentUserContentsPermalinks.add(videoPermalink);
            }

            // If every entry was filtered out, the list is empty and no deletion runs: three
            // non-giftcard entries leave the table as it was, unlike an empty array. The grid
            // update broadcast below is still sent in both cases.
            if (!currentUserContentsPermalinks.isEmpty()) {
                dbHelper.deleteNotMineUserContents(currentUserContentsPermalinks);
            }
        }

        // Notify grid snap cards
        LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(
                new Intent(Broadcasts.UPDATE_SNAPCARDS_LIST)
        );
    }

    /**
     * The setters only store values and return this, so AsyncFactory can chain them before
     * execute().
     */
    AsyncTaskManager setPermalink(String permalink) {
        mPermalink = permalink;
        return this;
    }

    AsyncTaskManager setVideoCode(String videoCode) {
        mVideoCode = videoCode;
        return this;
    }

    AsyncTaskManager setEventName(String eventName) {
        mEventName = eventName;
        return this;
    }

    AsyncTaskManager setIsLocked(boolean isLocked) {
        mLocked = isLocked;
        return this;
    }

    static class task
    {
        /**
         * Codes passed to the constructor and switched on in onPreExecute, doInBackground and
         * onPostExecute. Any other value gets no spinner, no request and no follow-up.
         */
        static final int
                GET_USER_DATA = 1,
                SEND_EVENT = 2,
                CHECK_VIDEO_CODE = 0,
                APP_INFO = 3;
    }
}
