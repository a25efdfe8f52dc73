// Stand-in for the outside AR SDK (not ours): where a tracked picture is, and how big it is.
package com.daltenix;

/**
 * Holds a status and picture size; the pose is always identity rotation and zero position.
 */
public class PatternInfo {
    public enum PATTERN_STATUS {NOT_FOUND, DETECTED, TRACKED}

    private PATTERN_STATUS mStatus;
    private final int mWidth;
    private final int mHeight;
    private final Quaternion mRotation = new Quaternion(0.0, 0.0, 0.0, 1.0);
    private final Vector3 mPosition = new Vector3(0.0, 0.0, 0.0);

    PatternInfo(PATTERN_STATUS status, int width, int height) {
        mStatus = status;
        mWidth = width;
        mHeight = height;
    }

    public PATTERN_STATUS getPatternStatus() {
        return mStatus;
    }

    void setPatternStatus(PATTERN_STATUS status) {
        mStatus = status;
    }

    public int getPatternWidth() {
        return mWidth;
    }

    public int getPatternHeight() {
        return mHeight;
    }

    public Quaternion getRotationQuaternion() {
        return mRotation;
    }

    public Vector3 get3DPosition() {
        return mPosition;
    }
}
