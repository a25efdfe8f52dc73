package com.talrinia.sdk.lists;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.talrinia.sdk.R;
import com.talrinia.sdk.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers that build and show dialogs. The class keeps no state between calls.
 */
final class Dialogs {

    /**
     * Shows a dialog to view an image in fullscreen.
     *
     * @param context       used to create the dialog.
     * @param thumbnailPath to fetch the image from.
     */
    static void enlargeImage(Context context, String thumbnailPath) {
        // The view is built in code, so its whole look is set here: white background, FIT_XY
        // stretch, bounds adjusted to the drawable, and 2 dp padding on every side.
        AppCompatImageView imageView = new AppCompatImageView(context);
        imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.sdk_white));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        int padding = Utils.dpToPx(context, 2);
        imageView.setPadding(padding, padding, padding, padding);

        // The broken-image drawable is both placeholder and error image, so the same icon shows
        // while loading and after a failed load.
        Picasso.get()
                .load(thumbnailPath)
                .error(R.drawable.ic_broken_image)
                .placeholder(R.drawable.ic_broken_image)
                .into(imageView);

        new AlertDialog.Builder(context)
                .setView(imageView)
                .show();
    }

    /**
     * Shows a dialog to play an audio file.
     *
     * @param context used to create the dialog.
     * @param path    of the audio file.
     * @throws IOException if could not play the audio.
     */
    static void playAudio(Context context, String path) throws IOException {
        // The seek bar starts disabled and play/pause stays hidden until onPrepared, because
        // duration and seeking only become usable once the player is prepared.
        View view = View.inflate(context, R.layout.sdk_audio_player, null);
        AppCompatImageView playPause = view.findViewById(R.id.playPause);
        AppCompatSeekBar seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setEnabled(false);

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            // No dialog will be shown to release it on dismiss.
            mediaPlayer.release();
            throw e;
        }
        mediaPlayer.setLooping(false);
        mediaPlayer.setScreenOnWhilePlaying(true);
        // prepareAsync returns at once, and playback starts later in onPrepared.
        mediaPlayer.prepareAsync();
        // Polls the position once prepared, and is shut down with the dialog.
        ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Shared between the seek bar listener and the periodic updater, so position updates
            // do not fight the user's drag.
            private volatile boolean mIsSeeking = false;

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                view.findViewById(R.id.loading).setVisibility(View.GONE);
                playPause.setVisibility(View.VISIBLE);
                seekBar.setEnabled(true);
                // Seek bar units are milliseconds. A 90 s clip gives max 90000, and progress comes
                // from getCurrentPosition on the same scale.
                seekBar.setMax(mp.getDuration());
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private int mLastSelectedPos = 0;

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        mIsSeeking = true;
                        // A release without a drag seeks to where the thumb already is.
                        mLastSelectedPos = seekBar.getProgress();
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are remembered. The updater's own setProgress calls
                        // arrive with fromUser false.
                        if (fromUser && progress != mLastSelectedPos) {
                            mLastSelectedPos = progress;
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mIsSeeking = false;
                        // The player seeks once, on release, to the last dragged position rather
                        // than on every change.
                        mp.seekTo(mLastSelectedPos);
                    }
                });

                // Polls the position every 250 ms starting immediately. Polling is skipped while
                // the user holds the thumb.
                poller.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsSeeking) {
                            // The animated setProgress overload exists only from API 24 (N).
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                seekBar.setProgress(mp.getCurrentPosition());
                            } else {
                                seekBar.setProgress(mp.getCurrentPosition(), true);
                            }
                        }
                    }
                }, 0, 250, TimeUnit.MILLISECONDS);

                playPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon shows the action the next tap will take: pause while playing,
                        // play while paused.
                        if (!mp.isPlaying()) {
                            mp.start();
                            playPause.setImageResource(R.drawable.ic_pause);
                        } else {
                            mp.pause();
                            playPause.setImageResource(R.drawable.ic_play);
                        }
                    }
                });
            }
        });

        new AlertDialog.Builder(context)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Every way of closing the dialog stops the poller and releases the
                        // player, so it must not be touched after dismissal.
                        poller.shutdownNow();
                        mediaPlayer.release();
                    }
                })
                .show();
    }

    /**
     * This empty constructor is to prevent instantiation of this class.
     */
    private Dialogs() {
        // No one can instantiate this class.
    }
}
