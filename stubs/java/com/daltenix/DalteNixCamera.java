// Stand-in for the camera device: its picture is the file named by the system property
// daltenix.camera.frame, read again at each frame (once a second), so a run "points the camera"
// by setting that property. No such file: no camera.
package com.daltenix;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

class DalteNixCamera implements Runnable {
    static final String FRAME_PROPERTY = "daltenix.camera.frame";
    static final long FRAME_INTERVAL_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final DalteNixActivityCompat mActivity;
    private boolean mOpen;

    DalteNixCamera(DalteNixActivityCompat activity) {
        mActivity = activity;
    }

    static byte[] readFrame() {
        String path = System.getProperty(FRAME_PROPERTY);
        if (path == null) {
            return null;
        }
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** The picture's width and height (outWidth, outHeight). */
    static BitmapFactory.Options pictureSize(byte[] frame) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(frame, 0, frame.length, size);
        return size;
    }

    /**
     * Answers on the main thread: onPreviewStarted with the picture's size, or onCameraOpenFailed.
     */
    void open() {
        mOpen = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] frame = readFrame();
                if (!mOpen) {
                    return;
                }
                if (frame == null) {
                    mOpen = false;
                    mActivity.onCameraOpenFailed();
                    return;
                }
                BitmapFactory.Options size = pictureSize(frame);
                mActivity.onPreviewStarted(size.outWidth, size.outHeight);
                mHandler.postDelayed(DalteNixCamera.this, FRAME_INTERVAL_MS);
            }
        });
    }

    @Override
    public void run() {
        if (!mOpen) {
            return;
        }
        byte[] frame = readFrame();
        if (frame != null) {
            CraftARSDK.Instance().onFrame(frame);
        }
        mHandler.postDelayed(this, FRAME_INTERVAL_MS);
    }

    void close() {
        mOpen = false;
        mHandler.removeCallbacks(this);
    }
}
