/*
 * Checks how the camera screen reacts as a picture is found and lost, how a found picture closes
 * the code box, and how often refresh may clear the tracked items.
 */
package com.daltenix;

import static com.daltenix.RecognitionTest.LOCKED;
import static com.daltenix.RecognitionTest.OPEN;
import static com.daltenix.RecognitionTest.scan;
import static com.daltenix.RecognitionTest.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;

import org.junit.Test;

/** Tracking, and the refresh button. */
public class TrackingTest extends AppTestBase {

    @Test
    public void foundTurnsTheFrameGreenAndLostPausesTheVideoAndScansAgain() throws Exception {
        EmotionsARCamera camera = scan(OPEN + "poster.png", false);
        ImageView frame = camera.findViewById(R.id.frame);
        waitFor(() -> tracked().isTracked());
        // When found, the frame gets its colour filter and stops pulsing; when lost, playback
        // pauses, the filter goes and the pulse returns.
        assertNotNull(frame.getColorFilter());
        assertNull(frame.getAnimation());

        DalteNixContentVideo video = (DalteNixContentVideo) tracked().getContents().get(0);
        video.play();
        pointCamera("nothing.png");
        waitFor(() -> !tracked().isTracked());
        assertEquals(DalteNixContentVideo.PlayBackStatus.NOT_PLAYING, video.mPlayBackStatus);
        assertNull(frame.getColorFilter());
        assertNotNull(frame.getAnimation());
    }

    @Test
    public void aFoundPictureHidesTheShownCodeBox() throws Exception {
        pointCamera("nothing.png");
        // A locked collection pointed at nothing, so the code box can be opened before any item is
        // found.
        EmotionsARCamera camera = camera("LOCKED_COLLECTION", true).setup().get();
        nextFrame();
        assertFalse(codeBoxShown(camera)); // hidden at the start
        // codeBoxShown reads the activity's flag rather than the sliding view.
        Thread.sleep(450);
        camera.findViewById(R.id.btn_show_hide_code_input).performClick();
        assertTrue(codeBoxShown(camera));

        Thread.sleep(450);
        pointCamera("collections/" + LOCKED + "gift.png");
        // Tracking the gift closes the box the user opened.
        waitFor(() -> !DalteNixTracking.Instance().getItems().isEmpty() && tracked().isTracked());
        assertFalse(codeBoxShown(camera));
    }

    @Test
    public void refreshClearsTheTrackedItemsOnceEveryTwoSeconds() throws Exception {
        EmotionsARCamera camera = scan(OPEN + "poster.png", false);
        View refresh = camera.findViewById(R.id.refresh);

        // The first click clears the items at once, and scanning finds the poster again. The
        // second click comes within two seconds of the first, so it is ignored and the item stays.
        refresh.performClick();
        assertTrue(DalteNixTracking.Instance().getItems().isEmpty());
        waitFor(() -> !DalteNixTracking.Instance().getItems().isEmpty());

        refresh.performClick();
        assertEquals(1, DalteNixTracking.Instance().getItems().size());
    }
}
