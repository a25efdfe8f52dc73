// Stand-in for the outside AR SDK (not ours): its logger, writing to android.util.Log.
package com.daltenix;

import android.util.Log;

/**
 * Logs to android.util.Log under TAG; v and d both obey showInfoLogs.
 */
public class CLog {
    public static String TAG = "DalteNix";
    public static boolean showInfoLogs = true;
    public static boolean showWarningLogs = true;
    public static boolean showErrorLogs = true;
    public static boolean showWTFLogs = true;

    public static void v(String message) {
        if (showInfoLogs) Log.v(TAG, message);
    }

    public static void d(String message) {
        if (showInfoLogs) Log.d(TAG, message);
    }

    public static void w(String message) {
        if (showWarningLogs) Log.w(TAG, message);
    }

    public static void e(String message) {
        if (showErrorLogs) Log.e(TAG, message);
    }

    private CLog() {
    }
}
