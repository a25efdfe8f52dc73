package com.daltenix;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.talrinia.sdk.FullScreenVideoActivity;

import org.json.JSONObject;

/**
 * Video DalteNix content
 */
public class DalteNixContentVideo extends DalteNixContent {

    // JSON info
    public String mVideoUri;
    public boolean mAutoPlay;
    public boolean mLooping;
    protected boolean mMuted;
    protected String mPosterUrl;

    private VideoPlayer mVideoPlayer;


    /**
     * Constructor for the video content from a JSON
     *
     * @param contentJSON the JSON
     */
    public DalteNixContentVideo(JSONObject contentJSON) throws CraftARSDKException {
        // optString returns "" when video_url is absent, so a missing or empty URL throws below.
        super(contentJSON);
        mVideoUri = contentJSON.optString("video_url");
        // Check video_url
        if (mVideoUri.length() <= 0) {
            throw new CraftARSDKException(0,
                    "Video content has no video_url field");
        }
        // Relative "media" paths point into the on-device collection. They are resolved against
        // its root before loading.
        if (mVideoUri.startsWith("media")) {
            DalteNixOnDeviceCollectionManager manager = DalteNixOnDeviceCollectionManager.Instance();
            mVideoUri = manager.collectionsRoot + "/" + mVideoUri;
        }


        // JSON defaults: autoplay on, looping off, not muted.
        mAutoPlay = contentJSON.optBoolean("autoplay", true);
        mLooping = contentJSON.optBoolean("loop", false);
        mMuted = contentJSON.optBoolean("muted", false);

        // Stays null when the descriptor has no poster.
        mPosterUrl = contentJSON.optString("poster", null);
        // Stored as 1 or 0 for the native side. hasTransparencyMask() reads it back.
        mHasTransparencyMask = contentJSON.optBoolean("transparency_mask", false) ? 1 : 0;
        CLog.v("mHasTransparencyMask: " + mHasTransparencyMask);

        // The native content is created before the player starts loading, so load callbacks have
        // native content to update.
        mNativeContentPtr = createNativeVideoContent();
        mIsTracking = false;
        mVideoPlayer = new VideoPlayer(this);
        mVideoPlayer.loadMovie(mVideoUri);
    }

    /**
     * Constructor for a video content
     *
     * @param videoUrl       URL of the video
     * @param hasAlphaMask   true if the video contains alpha mask to show background content
     * @param looping        true to play videos in-loop
     * @param muted          true to mute the video
     * @param autoPlay       true to play videos automatically
     */
    public DalteNixContentVideo(String videoUrl, boolean hasAlphaMask, boolean looping,
                               boolean muted, boolean autoPlay) {
        // Type 1 marks this as video content, the same code the content factory checks.
        mType = 1;
        mVideoUri = videoUrl;
        mAutoPlay = autoPlay;
        mLooping = looping;
        mMuted = muted;
        mPosterUrl = null;
        mIsTracking = false;
        mHasTransparencyMask = hasAlphaMask ? 1 : 0;
        mNativeContentPtr = createNativeVideoContent();
        mVideoPlayer = new VideoPlayer(this);
        mVideoPlayer.loadMovie(videoUrl);
    }

    /**
     * Constructor for a video content with default options
     */
    public DalteNixContentVideo(String videoUrl) {
        // Defaults: no alpha mask, no looping, not muted, autoplay on. These match the JSON
        // defaults.
        this(videoUrl, false, false, false, true);
    }

    @Override
    protected void finalize() {
        super.finalize();
        // The pointer is zeroed after destruction, so the native object is freed at most once.
        if (mNativeContentPtr != 0) {
            destroyNativeVideoContent();
            mNativeContentPtr = 0;
        }
    }

    @Override
    protected void clearContentResources() {
        mVideoPlayer.appStop();
    }

    private boolean mIsTracking;

    @Override
    protected void drawWithItemPose(float[] matrix, float[] projectionMatrix,
                                    int MVPHandle) {
        drawNativeVideoContentWithItemPose(matrix, projectionMatrix, MVPHandle);
    }

    /*
        JNI
     */

    protected void onVideoLoaded(int width, int height) {
        CLog.d("OnVideoLoaded " + this);
        onVideoLoadedNative(mContentID, width, height);
    }

    @Override
    protected void contentLoadFinalized(boolean success) {
        CLog.d(this + "ContentLoadFinalized: " + success);
        // Status 3 means loaded and 4 means failed. Playback starts here only if autoplay is on,
        // the item is tracked and the app is in the foreground. Otherwise trackingStarted() or
        // onAppResume() starts it later.
        if (success) {
            mStatus = 3;
            CLog.d(this + " mAutoPlay: " + mAutoPlay + ", mIsTracking" + mIsTracking + ", isAppInBg" + isAppInBg);
            if(mAutoPlay && mIsTracking && !isAppInBg)
                mVideoPlayer.playVideo();
            // Applied after loading so the player's volume matches mMuted.
            setMuted(mMuted);
        } else
            mStatus = 4;
    }

    @Override
    protected void cancelContentLoad() {
        mVideoPlayer.cancelContentLoad();
    }

    enum PlayBackStatus {PLAYING, NOT_PLAYING}

    PlayBackStatus mPlayBackStatus = PlayBackStatus.NOT_PLAYING;

    /*
        Content attributes
     */
    @Override
    protected void updateContentAttributes() {

        updateNativeContentVideoAttribs();
    }

    @Override
    public void update() {
        mVideoPlayer.update();
        updateNativeVideoContent();
    }

    private void setTexture(int texName) {
        mVideoPlayer.setTexture(texName);
    }

    private void getTextureMatrix(float[] out_texture_matrix) {
        mVideoPlayer.getTextureMatrix(out_texture_matrix);
    }

    @Override
    public void onAppResume() {
        super.onAppResume();
        // Resumes only loaded content that is tracked or drawn off-tracking. It plays only if
        // play() was last called or autoplay is on.
        if (mStatus == 3 && (mIsTracking || this.mDrawsOffTracking)) {
            if (mPlayBackStatus == PlayBackStatus.PLAYING || mAutoPlay) {
                mVideoPlayer.playVideo();
            }
        }
        mVideoPlayer.appResume();
    }

    @Override
    public void onAppPause() {
        super.onAppPause();
        mVideoPlayer.pauseVideo(true);
        mVideoPlayer.appPause();
    }

    @Override
    public void onAppFinish() {
        super.onAppPause();
        mVideoPlayer.appStop();
    }

    @Override
    protected void trackingStarted() {
        mIsTracking = true;
        if (mAutoPlay) {
            mVideoPlayer.playVideo();
        }
    }

    @Override
    protected void trackingLost() {
        mIsTracking = false;
        // Only autoplayed video pauses on tracking loss, and only if it is not drawn off-tracking.
        if (mAutoPlay && !mDrawsOffTracking) {
            mVideoPlayer.pauseVideo(true);
        }

    }

    protected void playbackFinished() {
        CLog.d("Playback finished for content " + this);
        // Looping restarts playback from this finish callback rather than through the player.
        if (mLooping) {
            CLog.d("Playing video content in loop");
            mVideoPlayer.playVideo();
        }
    }

    /**
     * Inform native code that there was a touch event on this content
     *
     * @param event The type of touch event
     */
    @Override
    void setTouchEvent(int event) {
        // The native side is told of the touch before the base class handles it.
        setNativeTouchEvent(event);
        super.setTouchEvent(event);
    }
    /*
        Public API
     */

    /**
     * Start playback
     */
    public void play() {
        // Records the request so onAppResume() can restart playback after a pause.
        mPlayBackStatus = PlayBackStatus.PLAYING;
        mVideoPlayer.playVideo();
    }

    /**
     * Pause playback
     */
    public void pause() {
        // Clears the request, so only autoplay restarts playback on resume.
        mPlayBackStatus = PlayBackStatus.NOT_PLAYING;
        mVideoPlayer.pauseVideo(true);
    }

    /**
     * Stop Playback
     */
    public void stop() {
        // Clears the request like pause(), so onAppResume() does not restart a stopped video.
        mPlayBackStatus = PlayBackStatus.NOT_PLAYING;
        mVideoPlayer.stopVideo();
        stopVideoNative();
    }

    /**
     * Mute or unmute the video
     *
     * @param muted true to mute, false to unmute the video
     */
    public void setMuted(boolean muted) {
        mMuted = muted;
        if (muted)
            mVideoPlayer.setVolume(0.0f);
        else
            mVideoPlayer.setVolume(1.0f);

    }

    /**
     * Enable/disable auto-playback
     *
     * @param autoPlay true to enable auto-playback
     */
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void seekTo(float position) {
        mVideoPlayer.setPosition(position);
    }

    /**
     * An int argument selects this millisecond overload. For example, seekTo(1000) uses it, while
     * seekTo(1000f) uses the float one.
     */
    public void seekTo(int positionMs) {
        mVideoPlayer.setPosition(positionMs);
    }

    /**
     * Set the video to play in loop
     * @param loop true to enable looping
     */
    public void setLooping(boolean loop) {
        mLooping = loop;
    }

    /**
     * Check if the video is playing in loop or not
     * @return true if the video is being loop played
     */
    public boolean isLooping() {
        return mLooping;
    }

    public int getPositionMS() {
        return mVideoPlayer.getPositionMS();
    }

    private boolean movieHasValidFrame(){
        return mVideoPlayer.hasValidFrame();
    }
    /**
     * Toggle fullscreen playback.
     * Launches the full-screen video activity, resuming at the current position.
     */
    public void toogleFullScreen() {
        // Start the full-screen video activity
        CraftARSDK.Instance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the current position so full-screen playback resumes there. Request code
                // 1.
                Intent intent = new Intent().setClass(CraftARSDK.Instance().getActivity().getApplicationContext(), FullScreenVideoActivity.class);
                intent.putExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH, mVideoUri);
                intent.putExtra(FullScreenVideoActivity.EXTRA_RESUME_TIME, mVideoPlayer.getPositionMS());
                try {
                    CraftARSDK.Instance().getActivity().startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    // A missing manifest entry is logged, not thrown, so the call returns quietly.
                    CLog.e("To use fullscreen videos you must declare the full-screen video activity in your AndroidManifest.xml as follows:" +
                            "\n\t<activity" +
                            "\n\t\tandroid:name=\"com.talrinia.sdk.FullScreenVideoActivity\"" +
                            "\n\t\tandroid:screenOrientation=\"landscape\"" +
                            "\n\t\tandroid:label=\"@string/app_name\" >" +
                            "\n\t</activity>");
                    e.printStackTrace();
                }
            }
        });
    }

    protected boolean hasTransparencyMask(){
        return mHasTransparencyMask == 1;
    }

    /*
        Native API
     */
    private native long createNativeVideoContent();

    private native void destroyNativeVideoContent();

    private native void drawNativeVideoContentWithItemPose(float[] matrix, float[] projectionMatrix, int MVPHandle);

    private native void updateNativeVideoContent();

    private native void setNativeTouchEvent(int event);

    private native void updateNativeContentVideoAttribs();

    private native void stopVideoNative();
    private native void onVideoLoadedNative(int content_id, int width, int height);

    private int mHasTransparencyMask;
}
