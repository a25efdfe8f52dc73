// Stand-in for the outside AR SDK's tracking engine (not ours). While tracking runs, at each camera
// frame an added item whose tracking data equals the frame's bytes is found (TRACKED, identity
// pose, picture size); once the frame no longer equals it, it is lost.
package com.daltenix;

import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;

public class DalteNixTracking {
    public interface TrackingEventsHandler {
        void trackingStarted(DalteNixItemAR item);

        void trackingLost(DalteNixItemAR item);

        void trackingTimeoutOver();
    }

    private static DalteNixTracking sInstance;

    private final ArrayList<DalteNixItemAR> mItems = new ArrayList<>();
    private int mMaxItems = 10;
    private TrackingEventsHandler mHandler;
    private boolean mTracking;

    public static synchronized DalteNixTracking Instance() {
        if (sInstance == null) {
            sInstance = new DalteNixTracking();
        }
        return sInstance;
    }

    public void setMaxItemsTrackedSimultaneously(int max) {
        mMaxItems = max;
    }

    public void setTrackingEventsHandler(TrackingEventsHandler handler) {
        mHandler = handler;
    }

    public void startTracking() {
        mTracking = true;
    }

    public void stopTracking() {
        mTracking = false;
    }

    /**
     * @return null once the item is added (its contents made if it had none), else why not
     */
    public DalteNixError addItem(DalteNixItemAR item) {
        byte[] data = item.getTrackingData().data;
        if (data == null || data.length == 0) {
            return new DalteNixError("Item " + item.getItemName() + " has no tracking data");
        }
        if (mItems.size() >= mMaxItems) {
            return new DalteNixError("Maximum number of tracked items reached: " + mMaxItems);
        }
        if (item.getContents().isEmpty()) {
            item.instantiateContents();
        }
        mItems.add(item);
        return null;
    }

    public void removeAllItems() {
        for (DalteNixItemAR item : mItems) {
            item.clearContents();
        }
        mItems.clear();
    }

    ArrayList<DalteNixItemAR> getItems() {
        return new ArrayList<>(mItems);
    }

    void onFrame(byte[] frame) {
        if (!mTracking) {
            return;
        }
        for (DalteNixItemAR item : getItems()) {
            boolean seen = Arrays.equals(item.getTrackingData().data, frame);
            if (seen && !item.isTracked()) {
                BitmapFactory.Options size = DalteNixCamera.pictureSize(frame);
                item.setPatternInfo(new PatternInfo(PatternInfo.PATTERN_STATUS.TRACKED, size.outWidth, size.outHeight));
                item.trackingStarted();
                if (mHandler != null) {
                    mHandler.trackingStarted(item);
                }
            } else if (!seen && item.isTracked()) {
                item.trackingLost();
                if (mHandler != null) {
                    mHandler.trackingLost(item);
                }
            }
        }
    }
}
