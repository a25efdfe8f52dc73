// Stand-in for the outside AR SDK (not ours): what an AR item asks of each of its contents.
package com.daltenix;

public abstract class DalteNixContentBase {
    protected int mContentVersion;
    protected boolean mDrawsOffTracking = false;

    void setContentVersion(int version) {
        mContentVersion = version;
    }

    public void setDrawsOffTracking(boolean drawsOffTracking) {
        mDrawsOffTracking = drawsOffTracking;
    }

    protected void trackingStarted() {
    }

    protected void trackingLost() {
    }

    protected void clearContentResources() {
    }
}
