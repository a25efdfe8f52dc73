/*
 * Checks what a recognised item's contents do when tapped, and what some items do on recognition
 * alone. Each test opens the camera on a picture of the open collection and taps a content of the
 * first tracked item by its index. It then reads the intent the camera started from Robolectric's
 * shadow. getNextStartedActivity pops intents in launch order, so each tap is checked before the
 * next one is made. Tap events reach StubServices from the background, so they are awaited with
 * waitFor and filtered by the poster's permalink.
 */
package com.daltenix;

import static com.daltenix.RecognitionTest.CLIP;
import static com.daltenix.RecognitionTest.OPEN;
import static com.daltenix.RecognitionTest.scan;
import static com.daltenix.RecognitionTest.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.FullScreenVideoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import stubservices.StubServices;

/** Linked media on recognition, and taps on AR content. */
public class ContentTapsTest extends AppTestBase {

    /**
     * Indexes follow the order of the poster's contents in its data: the video first, then the
     * play/pause, browser, mail, dial and player links. This fails with an index error when
     * nothing is tracked, so scan must run first.
     */
    static DalteNixContent content(int index) {
        return (DalteNixContent) tracked().getContents().get(index);
    }

    @Test
    public void linksOpenBrowserMailDialerAndPlayerAndSendTheirEvents() throws Exception {
        EmotionsARCamera camera = scan(OPEN + "poster.png", false);
        ShadowActivity shadow = shadowOf(camera);

        content(2).setTouchEvent(0);
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/info", browser.getDataString());

        content(3).setTouchEvent(0);
        // The mail link starts a wrapper intent whose EXTRA_INTENT holds the SENDTO, as a chooser
        // does, so the address is read from the inner intent.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("hello@example.com", mail.getData().getSchemeSpecificPart());

        content(4).setTouchEvent(0);
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+34911234567", dial.getData().getSchemeSpecificPart());

        content(5).setTouchEvent(0);
        Intent player = shadow.getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(CLIP, player.getStringExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH));

        // containsAll ignores the order in which the four events arrive.
        waitFor(() -> sent().size() >= 4);
        assertTrue(sent().containsAll(List.of("interact_webinfo", "banner_email", "interact_call", "interact_video")));
        // events().get(0) is the first event recorded in this test, whatever its name; its locked
        // field holds the text false for an open collection.
        JSONObject event = StubServices.events().get(0);
        assertEquals("perma-poster", event.getString("permalink"));
        assertEquals("false", event.getString("locked"));
    }

    /**
     * getString throws when a recorded event lacks permalink or event, which fails the test
     * instead of skipping that event.
     */
    static List<String> sent() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : StubServices.events()) {
            if ("perma-poster".equals(event.getString("permalink"))) {
                names.add(event.getString("event"));
            }
        }
        return names;
    }

    @Test
    public void theVideoPlaysFullScreenAtItsPositionAndPlayPauseTogglesIt() throws Exception {
        EmotionsARCamera camera = scan(OPEN + "poster.png", false);
        DalteNixContentVideo video = (DalteNixContentVideo) content(0);
        assertEquals(2, video.mWrapMode); // aspect_fit
        assertFalse(video.mAutoPlay); // taken over by the PLAY_PAUSE link

        // Content 1 is the play/pause link, and each tap flips the video between playing and not
        // playing.
        content(1).setTouchEvent(0);
        assertEquals(DalteNixContentVideo.PlayBackStatus.PLAYING, video.mPlayBackStatus);
        content(1).setTouchEvent(0);
        assertEquals(DalteNixContentVideo.PlayBackStatus.NOT_PLAYING, video.mPlayBackStatus);
        video.play();
        video.stop(); // a stopped video is not played again when the app resumes
        assertEquals(DalteNixContentVideo.PlayBackStatus.NOT_PLAYING, video.mPlayBackStatus);

        // The tap on the video and toogleFullScreen each start the player for a result, carrying
        // the video URI and the 1500 ms position set by seekTo.
        video.seekTo(1500);
        video.setTouchEvent(0);
        ShadowActivity.IntentForResult player = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(video.mVideoUri, player.intent.getStringExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH));
        assertEquals(1500, player.intent.getIntExtra(FullScreenVideoActivity.EXTRA_RESUME_TIME, 0));

        video.toogleFullScreen();
        player = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(FullScreenVideoActivity.class.getName(), player.intent.getComponent().getClassName());
        assertEquals(video.mVideoUri, player.intent.getStringExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH));
        assertEquals(1500, player.intent.getIntExtra(FullScreenVideoActivity.EXTRA_RESUME_TIME, 0));
    }

    @Test
    public void aFullScreenItemOpensThePlayerAndScanningRestartsOnReturn() throws Exception {
        // The flyer's item goes full screen on recognition: the player starts by itself and no
        // item stays tracked.
        pointCamera("collections/" + OPEN + "flyer.png");
        EmotionsARCamera camera = camera("YOUR_PHOTO_COLLECTION_ID", false).setup().get();
        waitFor(() -> shadowOf(camera).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult player = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(CLIP, player.intent.getStringExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH));
        assertTrue(DalteNixTracking.Instance().getItems().isEmpty());

        // While the player is open, three more frames start no second player.
        for (int i = 0; i < 3; i++) { // the finder stopped
            nextFrame();
            Thread.sleep(300);
        }
        assertNull(shadowOf(camera).peekNextStartedActivityForResult());

        // Returning a result from the player restarts scanning, so the same flyer is found again
        // and the player starts once more.
        shadowOf(camera).receiveResult(player.intent, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(camera).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void aBrowserLinkItemOpensTheBrowser() throws Exception {
        // The card's item opens its browser link as soon as it is recognised, with no tap.
        pointCamera("collections/" + OPEN + "card.png");
        EmotionsARCamera camera = camera("YOUR_PHOTO_COLLECTION_ID", false).setup().get();
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent browser = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/shop", browser.getDataString());
    }
}
