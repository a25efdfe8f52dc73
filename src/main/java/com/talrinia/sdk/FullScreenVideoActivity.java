/*
 * Plays one video full screen from the path passed in EXTRA_VIDEO_PATH, optionally starting at
 * EXTRA_RESUME_TIME milliseconds. onCreate checks the extras, then resolves the path either to a
 * cached local file or to a URI. It seeks to the start offset and, once the player is prepared,
 * hides the buffering view, starts playback and attaches a MediaController. A playback error shows
 * a toast and closes the screen. The lifecycle callbacks share mResumeTime: onPause records the
 * position and onResume seeks back to it.
 */
package com.talrinia.sdk;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.MediaController;

import com.talrinia.sdk.provider.VideoCacheManager;
import com.talrinia.sdk.utils.AspectRatioVideo;
import com.talrinia.sdk.utils.Utils;

import java.io.File;

public class FullScreenVideoActivity extends AppCompatActivity
{
    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    public static final String EXTRA_RESUME_TIME = "EXTRA_RESUME_TIME";
    private static final String TAG = FullScreenVideoActivity.class.getSimpleName();
    private AspectRatioVideo mVideoView;
    private int mResumeTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and fullscreen flag are applied before super.onCreate and setContentView, so
        // they take effect on the window and on the layout inflated into it.
        getTheme().applyStyle(R.style.NoActionBar, true);
        getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_fullscreen_video);

        Bundle extras = getIntent().getExtras();
        // A missing key is treated as a caller error and throws; a key that is present but empty
        // is handled more gently below.
        if (extras == null || !extras.containsKey(EXTRA_VIDEO_PATH)) {
            throw new IllegalArgumentException("extras missing, "+ EXTRA_VIDEO_PATH +" is required");
        }

        // The "" default also covers a key that maps to null, so one isEmpty check catches both
        // cases.
        String videoPath = extras.getString(EXTRA_VIDEO_PATH, "");
        if (TextUtils.isEmpty(videoPath)) {
            Utils.showToast(this, R.string.could_not_play_video);
            Log.e(TAG, EXTRA_VIDEO_PATH +" can't be null, nor empty");
            finish();
            return;
        }

        mVideoView = findViewById(R.id.video);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A non-null File means a cached copy exists and is played via a file URI; otherwise the
        // original string is parsed as a URI as it stands.
        File file = VideoCacheManager.fileFromPath(videoPath);
        mVideoView.setVideoURI(file != null ? Uri.fromFile(file) : Uri.parse(videoPath));
        // A negative offset is made positive, so -3000 becomes a 3000 ms start.
        mResumeTime = Math.abs(extras.getInt(EXTRA_RESUME_TIME, 0));
        // VideoView holds this seek until the player is prepared, so it can be called before
        // playback begins.
        mVideoView.seekTo(mResumeTime);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setScreenOnWhilePlaying(true);
                findViewById(R.id.buffering).setVisibility(View.GONE);
                mVideoView.start();

                // The controller is attached only after preparation, so its controls act on a
                // player that is ready.
                MediaController mediaController = new MediaController(mVideoView.getContext());
                mediaController.setAnchorView(mVideoView);
                mediaController.setMediaPlayer(mVideoView);
                mVideoView.setMediaController(mediaController);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Utils.showToast(FullScreenVideoActivity.this, R.string.could_not_play_video);
                finish();
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mVideoView is still null when onCreate returned early on an empty path. The position is
        // saved only while playing, so after a user pause mResumeTime keeps its earlier value.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
            mResumeTime = mVideoView.getCurrentPosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks to the saved position before resume(), so playback continues where onPause stopped
        // it.
        if (mVideoView != null && !mVideoView.isPlaying()) {
            mVideoView.seekTo(mResumeTime);
            mVideoView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }
}
