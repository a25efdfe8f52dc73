// Stand-in for the outside AR SDK (not ours): the SDK's entry point. It opens the camera stand-in
// and hands each camera frame to the tracking stand-in and, while the finder runs, to the search
// controller.
package com.daltenix;

import android.app.Activity;
import android.content.Context;

public class CraftARSDK {
    private static CraftARSDK sInstance;

    private Context mContext;
    private DalteNixActivityCompat mActivity;
    private DalteNixCamera mCamera;
    private DalteNixSearchController mSearchController;
    private boolean mFinding;

    public static synchronized CraftARSDK Instance() {
        if (sInstance == null) {
            sInstance = new CraftARSDK();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        BuildSetup.setup();
    }

    Context getContext() {
        return mContext;
    }

    public void startCapture(DalteNixActivityCompat activity) {
        if (mCamera != null) {
            mCamera.close();
        }
        mActivity = activity;
        mCamera = new DalteNixCamera(activity);
        mCamera.open();
    }

    void stopCapture(DalteNixActivityCompat activity) {
        if (mCamera != null && mActivity == activity) {
            mCamera.close();
            mCamera = null;
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setSearchController(DalteNixSearchController searchController) {
        mSearchController = searchController;
    }

    public void startFinder() {
        mFinding = true;
    }

    public void stopFinder() {
        mFinding = false;
    }

    /**
     * Called by the camera on the main thread for each frame.
     */
    void onFrame(byte[] frame) {
        DalteNixTracking.Instance().onFrame(frame);
        if (mFinding && mSearchController != null) {
            mSearchController.search(frame);
        }
    }
}
