/*
 * Starts FullScreenVideoActivity with a path and a resume time, then checks through
 * ShadowVideoView which URI it plays and where playback starts. It also checks that the position
 * survives a pause and resume, and how the activity ends on errors. player builds and sets up the
 * activity from the two extras, and each test reads the AspectRatioVideo view with id video.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.provider.VideoCacheManager;
import com.talrinia.sdk.utils.AspectRatioVideo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The full-screen video player. */
public class FullScreenVideoActivityTest extends AppTestBase {
    static final String CLIP = "https://api.service.example/media/clip.mp4";

    /**
     * setup() runs create, start and resume, so the video already has its URI and position when
     * the test reads them.
     */
    static ActivityController<FullScreenVideoActivity> player(String path, int resumeTime) {
        Intent intent = new Intent().putExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH, path)
                .putExtra(FullScreenVideoActivity.EXTRA_RESUME_TIME, resumeTime);
        return Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
    }

    @Test
    public void aUrlPlaysFromItsResumeTimeAndKeepsThePositionOverAPause() {
        // A resume time of -3000 gives a start position of 3000, so the sign is dropped before the
        // seek.
        ActivityController<FullScreenVideoActivity> controller = player(CLIP, -3000);
        FullScreenVideoActivity activity = controller.get();
        AspectRatioVideo video = activity.findViewById(R.id.video);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(CLIP, shadow.getVideoURIString());
        assertEquals(3000, video.getCurrentPosition());

        // Firing the prepared listener by hand hides the buffering view and starts playback.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, activity.findViewById(R.id.buffering).getVisibility());
        assertTrue(video.isPlaying());

        // The position at pause, 7000, comes back on resume even after seekTo(0) moved it, so the
        // activity keeps the position across the pause.
        video.seekTo(7000);
        controller.pause();
        video.seekTo(0);
        controller.resume();
        assertEquals(7000, video.getCurrentPosition());
        assertEquals(ShadowVideoView.RESUME, shadow.getCurrentVideoState());

        // The close button finishes the activity.
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCachedUrlPlaysTheCachedFile() throws Exception {
        // Once VideoCacheManager has a file for the URL, the player gets that file's URI instead
        // of the URL. waitFor gives the save time to finish.
        VideoCacheManager.save(CLIP);
        waitFor(() -> VideoCacheManager.fileFromPath(CLIP) != null);
        AspectRatioVideo video = player(CLIP, 0).get().findViewById(R.id.video);
        assertEquals(Uri.fromFile(VideoCacheManager.fileFromPath(CLIP)).toString(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void aPlayErrorOrAnEmptyPathEndsWithAToast() {
        FullScreenVideoActivity activity = player(CLIP, 0).get();
        // A player error and an empty path both end in the could-not-play toast and finish the
        // activity.
        shadowOf((AspectRatioVideo) activity.findViewById(R.id.video)).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        assertEquals(activity.getString(R.string.could_not_play_video), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Clears the first toast so that the next check only sees the toast from the empty path.
        ShadowToast.reset();
        activity = player("", 0).get();
        assertEquals(activity.getString(R.string.could_not_play_video), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Creating the activity without the path extra throws IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void noPathExtraIsRefused() {
        Robolectric.buildActivity(FullScreenVideoActivity.class).create();
    }
}
