// Stand-in for the outside AR SDK's native video texture (not ours): nothing is decoded or drawn.
// Loading ends in contentLoadFinalized(true) on the main thread; it keeps a playing state and a
// position.
package com.daltenix;

import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

class VideoPlayer {
    private final DalteNixContentVideo mContent;
    private boolean mLoaded;
    private boolean mCancelled;
    private boolean mPlaying;
    private int mPositionMs;
    private float mVolume = 1.0f;

    VideoPlayer(DalteNixContentVideo content) {
        mContent = content;
    }

    void loadMovie(String uri) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled) {
                    mLoaded = true;
                    mContent.contentLoadFinalized(true);
                }
            }
        });
    }

    void playVideo() {
        mPlaying = true;
    }

    void pauseVideo(boolean keepPosition) {
        mPlaying = false;
    }

    void stopVideo() {
        mPlaying = false;
        mPositionMs = 0;
    }

    void setVolume(float volume) {
        mVolume = volume;
    }

    /** Seconds. */
    void setPosition(float position) {
        mPositionMs = Math.round(position * 1000);
    }

    void setPosition(int positionMs) {
        mPositionMs = positionMs;
    }

    int getPositionMS() {
        return mPositionMs;
    }

    void appPause() {
    }

    void appResume() {
    }

    void appStop() {
        mPlaying = false;
    }

    void cancelContentLoad() {
        mCancelled = true;
    }

    void update() {
    }

    void setTexture(int texName) {
    }

    void getTextureMatrix(float[] outTextureMatrix) {
        Matrix.setIdentityM(outTextureMatrix, 0);
    }

    boolean hasValidFrame() {
        return mLoaded;
    }
}
