/*
 * Exercises DBHelper on its SQLite database. It covers the viewed list that merges Emotion rows
 * with viewed UserContent rows, deletes, inserts from two threads, unique codes, and which fields
 * an update may change. emotion builds an Emotion row, and UserContent rows come from
 * AsyncFactoryTest.content.
 */
package com.talrinia.sdk.database;

import static com.talrinia.sdk.async.AsyncFactoryTest.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.models.Emotion;
import com.talrinia.sdk.models.ListEmotion;
import com.talrinia.sdk.models.UserContent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** DBHelper's public calls on a real SQLite database. */
public class DBHelperTest extends AppTestBase {

    /**
     * Only permalink and lastSeen vary, since the viewed list is ordered by lastSeen.
     */
    static Emotion emotion(String permalink, String lastSeen) {
        Emotion emotion = new Emotion();
        emotion.setPermalink(permalink);
        emotion.setImageURL("https://api.service.example/media/poster.png");
        emotion.setMediaURL("a.mp4");
        emotion.setLastSeen(lastSeen);
        return emotion;
    }

    @Test
    public void viewedItemsMixEmotionsAndViewedContentsNewestSeenFirst() {
        DBHelper db = DBHelper.instance(RuntimeEnvironment.getApplication());
        db.addEmotion(emotion("old-emotion", "2026-01-01 00:00:00"));
        db.addEmotion(emotion("new-emotion", "2026-03-01 00:00:00"));
        UserContent seen = content("seen", "s1", true, false);
        seen.setLastSeen("2026-02-01 00:00:00");
        db.addUserContent(seen);
        db.addUserContent(content("created", "c1", false, true));

        // created is unviewed, so it stays out, leaving 3 rows ordered by last seen: new-emotion
        // (March), seen (February), old-emotion (January). The emotion row has no code, so its
        // code is null.
        List<ListEmotion> viewed = db.getAllViewed();
        assertEquals(3, viewed.size());
        assertEquals("new-emotion", viewed.get(0).getPermalink());
        assertEquals("seen", viewed.get(1).getPermalink());
        assertEquals("s1", viewed.get(1).getVideoCode());
        assertNull(viewed.get(2).getVideoCode());

        assertTrue(db.emotionExists("old-emotion"));
        db.deleteEmotion("old-emotion");
        assertFalse(db.emotionExists("old-emotion"));
        // Deleting the viewed content leaves only new-emotion in the viewed list.
        db.deleteViewedUserContent("seen");
        assertFalse(db.userContentExists("seen"));
        assertEquals(1, db.getAllViewed().size());
    }

    @Test
    public void callsFromTwoThreadsAllLand() throws Exception {
        DBHelper db = DBHelper.instance(RuntimeEnvironment.getApplication());
        // 50 emotions are added from another thread while 50 viewed contents are added from this
        // one. All 100 show up, so no insert is lost when the two threads interleave.
        Thread other = new Thread(() -> {
            for (int i = 0; i < 50; i++) {
                db.addEmotion(emotion("other-" + i, "2026-01-01 00:00:00"));
            }
        });
        other.start();
        for (int i = 0; i < 50; i++) {
            db.addUserContent(content("mine-" + i, "code-" + i, true, false));
        }
        other.join();
        assertEquals(100, db.getAllViewed().size());
    }

    @Test
    public void aContentKeepsItsCodeAndCodesAreUnique() {
        DBHelper db = DBHelper.instance(RuntimeEnvironment.getApplication());
        // A second content with an already stored code is not stored.
        db.addUserContent(content("first", "same-code", false, true));
        db.addUserContent(content("second", "same-code", false, true));
        assertNull(db.findUserContent("second"));

        // The update brings a new code, image, media and flags. Only the media and the flags
        // change, while the code and image stay. With owner false, the row leaves the created
        // list.
        UserContent changed = content("first", "other-code", true, false);
        changed.setMediaURL("new.mp4");
        changed.setImageURL("other.png");
        db.updateUserContent(changed);
        UserContent first = db.findUserContent("first");
        assertEquals("same-code", first.getVideoCode());
        assertEquals("https://api.service.example/media/poster.png", first.getImageURL());
        assertEquals("new.mp4", first.getMediaURL());
        assertTrue(first.isViewed());
        assertFalse(first.isOwner());
        assertTrue(db.getAllCreatedUserContents().isEmpty());
    }
}
