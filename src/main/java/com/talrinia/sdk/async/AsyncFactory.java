/*
 * Static entry points for the SDK's API calls, all built on AsyncTaskManager. Each one first
 * checks network availability, then creates a task with the matching code, sets its parameters
 * through chained setters and executes it. setup stores the photo collection and security token,
 * which every request needs, so it must run before any task. The silent flag decides whether a
 * user is told, by toast, that there is no connection.
 */
package com.talrinia.sdk.async;

import android.content.Context;

import com.talrinia.sdk.R;
import com.talrinia.sdk.utils.Utils;

public class AsyncFactory
{
    /**
     * Call this method before any AsyncTask
     * @param photoCollection current photo collection associated to the app
     * @param securityToken security token for the API
     */
    public static void setup(final String photoCollection, final String securityToken) {
        AsyncTaskManager.setup(photoCollection, securityToken);
    }

    /**
     * Stores the credentials, then fetches user data silently, so being offline shows no toast.
     */
    public static void getUserData(final Context context, final String photoCollection,
                                   final String securityToken) {
        setup(photoCollection, securityToken);
        getUserData(context, true);
    }

    public static void getUserData(final Context context, final boolean silent) {
        if (checkInternet(context, silent)) {
            new AsyncTaskManager(context, AsyncTaskManager.task.GET_USER_DATA).execute();
        }
    }

    /**
     * Not silent: when offline the user gets a connection-error toast and no task is created.
     */
    public static void checkVideoCode(final Context context, final String videoCode) {
        if (checkInternet(context, false)) {
            new AsyncTaskManager(context, AsyncTaskManager.task.CHECK_VIDEO_CODE).setVideoCode(videoCode).execute();
        }
    }

    public static void sendEvent(final Context context, final String videoPermalink,
                                 final boolean isLocked, final String eventName) {
        // Events are sent silently and simply dropped when there is no network.
        if (checkInternet(context, true)) {
            new AsyncTaskManager(context, AsyncTaskManager.task.SEND_EVENT).setPermalink(videoPermalink)
                                                                           .setIsLocked(isLocked)
                                                                           .setEventName(eventName)
                                                                           .execute();
        }
    }

    public static void getAppInfo(final Context context) {
        if (checkInternet(context, true)) {
            new AsyncTaskManager(context, AsyncTaskManager.task.APP_INFO).execute();
        }
    }

    /**
     * Returns false when no network is available; the toast is shown only when silent is false.
     */
    private static boolean checkInternet(Context context, boolean silent) {
        if (!Utils.isNetworkAvailable(context)) {
            if (!silent) {
                Utils.showToast(context, R.string.connection_error);
            }
            return false;
        }
        return true;
    }
}
