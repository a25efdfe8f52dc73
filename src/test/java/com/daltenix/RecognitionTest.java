/*
 * Checks what a scan stores and tracks: the viewed-emotions rows, user contents of a locked
 * collection, the contents attached to the tracked item, and the video cache. scan and tracked are
 * shared with the other test classes. scan blocks until an item is tracked, so later steps can
 * read tracked() directly.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.database.DBHelper;
import com.talrinia.sdk.models.Emotion;
import com.talrinia.sdk.models.ListEmotion;
import com.talrinia.sdk.models.UserContent;
import com.talrinia.sdk.provider.VideoCacheManager;

import java.util.List;

import org.junit.Test;

/** Scanning and recognition, and video caching. */
public class RecognitionTest extends AppTestBase {
    /**
     * Both collection prefixes end in a slash so a picture name can follow; scan splits at that
     * slash to get the collection id.
     */
    static final String OPEN = "YOUR_PHOTO_COLLECTION_ID/";
    static final String LOCKED = "LOCKED_COLLECTION/";
    /**
     * The poster's media URL, which is stored on recognition and cached as a video file.
     */
    static final String CLIP = "https://api.service.example/media/clip.mp4";

    /**
     * For example, YOUR_PHOTO_COLLECTION_ID/poster.png points the camera at
     * collections/YOUR_PHOTO_COLLECTION_ID/poster.png under DATA and opens the camera on
     * YOUR_PHOTO_COLLECTION_ID. waitFor fails after 15 seconds if nothing gets tracked.
     */
    static EmotionsARCamera scan(String collectionAndPicture, boolean locked) throws Exception {
        pointCamera("collections/" + collectionAndPicture);
        EmotionsARCamera camera = camera(collectionAndPicture.split("/")[0], locked).setup().get();
        nextFrame();
        waitFor(() -> !DalteNixTracking.Instance().getItems().isEmpty());
        return camera;
    }

    /**
     * Returns the first tracked item, and throws when the list is empty.
     */
    static DalteNixItemAR tracked() {
        return DalteNixTracking.Instance().getItems().get(0);
    }

    @Test
    public void aScannedPictureIsStoredAndTrackedOnceWithItsContents() throws Exception {
        EmotionsARCamera camera = scan(OPEN + "poster.png", false);

        List<ListEmotion> seen = DBHelper.instance(camera).getAllViewed();
        assertEquals(1, seen.size());
        assertEquals("perma-poster", seen.get(0).getPermalink());
        assertEquals("Posters", seen.get(0).getCategory());
        assertEquals(CLIP, seen.get(0).getMediaURL());
        // the video, five links; the video without video_url is left out
        assertEquals(6, tracked().getContents().size());
        assertEquals(CLIP, ((DalteNixContentVideo) tracked().getContents().get(0)).mVideoUri);

        // lost and seen again: searched again, but the same item is not added twice
        pointCamera("nothing.png");
        waitFor(() -> !tracked().isTracked());
        pointCamera("collections/" + OPEN + "poster.png");
        waitFor(() -> tracked().isTracked());
        assertEquals(1, DalteNixTracking.Instance().getItems().size());
    }

    @Test
    public void aKnownPermalinkIsUpdated() throws Exception {
        // A row with the same permalink and an older date is stored first. The scan must update it
        // in place, leaving one row with the new media URL and a later last-seen time.
        Emotion old = new Emotion();
        old.setPermalink("perma-poster");
        old.setImageURL("https://api.service.example/media/poster.png");
        old.setMediaURL("old.mp4");
        old.setLastSeen("2020-01-01 00:00:00");
        DBHelper.instance(org.robolectric.RuntimeEnvironment.getApplication()).addEmotion(old);

        EmotionsARCamera camera = scan(OPEN + "poster.png", false);

        List<ListEmotion> seen = DBHelper.instance(camera).getAllViewed();
        assertEquals(1, seen.size());
        assertEquals(CLIP, seen.get(0).getMediaURL());
        // The times are compared as text, which orders correctly because both sides use the
        // fixed-width yyyy-MM-dd HH:mm:ss form.
        assertTrue(seen.get(0).getLastSeen().compareTo("2020-01-01 00:00:00") > 0);
    }

    @Test
    public void anItemWithoutItsContentsListIsTrackedWithNone() throws Exception {
        // The badge's data has no contents list, yet it is still tracked, with no contents.
        scan(OPEN + "badge.png", false);
        assertEquals("item-badge", tracked().getItemId());
        assertTrue(tracked().getContents().isEmpty());
    }

    @Test
    public void multicontentIsTrackedButNotStored() throws Exception {
        EmotionsARCamera camera = scan(OPEN + "group.png", false);
        assertEquals("item-group", tracked().getItemId());
        assertTrue(DBHelper.instance(camera).getAllViewed().isEmpty());
    }

    @Test
    public void aLockedCollectionStoresUserContentsWithACode() throws Exception {
        // In a locked collection the item becomes a UserContent: its video code comes from
        // secure_code, its update time from updated_at, and it is marked viewed.
        EmotionsARCamera camera = scan(LOCKED + "gift.png", true);
        UserContent gift = DBHelper.instance(camera).findUserContent("perma-gift");
        assertEquals("gift-2026", gift.getVideoCode());
        assertEquals("2026-01-02 10:00:00", gift.getUpdatedAt());
        assertTrue(gift.isViewed());

        // the second item of a locked collection has no code: nothing stored, and only one item is tracked
        camera.findViewById(com.talrinia.sdk.R.id.refresh).performClick();
        pointCamera("collections/" + LOCKED + "blank.png");
        nextFrame();
        waitFor(() -> !DalteNixTracking.Instance().getItems().isEmpty());
        assertEquals("item-blank", tracked().getItemId());
        assertNull(DBHelper.instance(camera).findUserContent("perma-blank"));
        // Pointing back at the gift for three more frames still leaves a single tracked item.
        pointCamera("collections/" + LOCKED + "gift.png");
        for (int i = 0; i < 3; i++) {
            nextFrame();
            Thread.sleep(300);
        }
        assertEquals(1, DalteNixTracking.Instance().getItems().size());
    }

    @Test
    public void aResultWithoutARContentKeepsTheFinderRunning() throws Exception {
        // The note's result has no AR content, so nothing is tracked after three frames. The
        // finder keeps running, though, so the poster found next is tracked and stored.
        pointCamera("collections/" + OPEN + "note.png");
        EmotionsARCamera camera = camera("YOUR_PHOTO_COLLECTION_ID", false).setup().get();
        for (int i = 0; i < 3; i++) {
            nextFrame();
            Thread.sleep(300);
        }
        assertTrue(DalteNixTracking.Instance().getItems().isEmpty());
        pointCamera("collections/" + OPEN + "poster.png");
        waitFor(() -> !DalteNixTracking.Instance().getItems().isEmpty());
        assertEquals(1, DBHelper.instance(camera).getAllViewed().size());
    }

    @Test
    public void aVideoIsDownloadedOnceAndThenPlayedFromTheCache() throws Exception {
        EmotionsARCamera camera = scan(OPEN + "poster.png", false);
        // The download runs on its own thread, and the file takes its name only when complete, so
        // fileFromPath returns non-null once the whole clip is saved.
        waitFor(() -> VideoCacheManager.fileFromPath(CLIP) != null);

        camera.findViewById(com.talrinia.sdk.R.id.refresh).performClick();
        nextFrame();
        waitFor(() -> !DalteNixTracking.Instance().getItems().isEmpty());
        // After refresh the poster is found again, and its video now plays from the cached file's
        // path; fileFromPath returns a local path as its own file.
        String played = ((DalteNixContentVideo) tracked().getContents().get(0)).mVideoUri;
        assertEquals(VideoCacheManager.fileFromPath(CLIP).getPath(), played);
        assertNotNull(VideoCacheManager.fileFromPath(played));
    }
}
