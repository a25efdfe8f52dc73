/*
 * Checks AsyncFactory's calls against StubServices: posting an event, and the user-data sync that
 * adds, updates, demotes and deletes UserContent rows through DBHelper. It also checks
 * Utils.flushCreatedMulticontents. serveUserData writes the api.json the service reads, card
 * builds one gift-card entry for it, and content builds a row to seed the database. Replies arrive
 * in the background, so tests wait with waitFor on a visible change, or with settle when nothing
 * should change. Tests that skip serveUserData rely on the service's default data.
 */
package com.talrinia.sdk.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.database.DBHelper;
import com.talrinia.sdk.models.ListEmotion;
import com.talrinia.sdk.models.UserContent;
import com.talrinia.sdk.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubservices.StubServices;

/** Events, and the library calls: user data sync, flush. */
public class AsyncFactoryTest extends AppTestBase {
    /**
     * The collection and token sent with every call. serveUserData writes this same token into its
     * data, and a different token leaves the database as it was.
     */
    static final String COLLECTION = "YOUR_PHOTO_COLLECTION_ID";
    static final String TOKEN = "YOUR_SECURITY_TOKEN";

    Context context;
    DBHelper db;

    @Before
    public void database() {
        // Runs before each test, so every test uses the application context and DBHelper's
        // instance for it.
        context = RuntimeEnvironment.getApplication();
        db = DBHelper.instance(context);
    }

    /** Serves a mobile API whose only user data is the given entries. */
    public static void serveUserData(String entries) throws Exception {
        // Writes api.json into a new temp directory and starts the service on it. codes and info
        // are empty objects, and entries is spliced into user_emotions as raw JSON, so an empty
        // string gives an empty list.
        File data = Files.createTempDirectory("api").toFile();
        Files.write(new File(data, "api.json").toPath(), ("{\"securityToken\":\"" + TOKEN + "\",\"user_emotions\":["
                + entries + "],\"codes\":{},\"info\":{}}").getBytes("UTF-8"));
        StubServices.start(data);
    }

    /**
     * Builds one user_emotions entry as a JSON string in the test collection with extrainfo
     * giftcard. updatedAt is given in the server's ISO form ending in Z.
     */
    static String card(String permalink, String code, String media, String updatedAt) {
        return "{\"email\":\"\",\"photo_collection\":\"" + COLLECTION + "\",\"extrainfo\":\"giftcard\",\"vid_permalink\":\""
                + permalink + "\",\"secure_code\":\"" + code + "\",\"image_url\":\"https://api.service.example/media/poster.png\","
                + "\"video_url\":\"" + media + "\",\"updated_at\":\"" + updatedAt + "\"}";
    }

    /**
     * Both times are in 2020 and the media is old.mp4, so a sync's new media and update time show
     * up plainly. viewed and owner set the two flags the sync and the flush act on.
     */
    public static UserContent content(String permalink, String code, boolean viewed, boolean owner) {
        UserContent content = new UserContent();
        content.setPermalink(permalink);
        content.setVideoCode(code);
        content.setImageURL("https://api.service.example/media/poster.png");
        content.setMediaURL("old.mp4");
        content.setViewed(viewed);
        content.setOwner(owner);
        content.setUpdatedAt("2020-01-01 00:00:00");
        content.setLastSeen("2020-01-01 00:00:00");
        return content;
    }

    /** Lets a request that changes nothing visible come back. */
    static void settle() throws Exception {
        // Sleeps 1.5 s for the background reply, then runs the pending main-looper tasks so its
        // results are applied before the assertions.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEventReachesTheApiWithPermalinkLockedFlagAndName() throws Exception {
        AsyncFactory.setup(COLLECTION, TOKEN);
        // The locked flag reaches the API as the string "true", and app_name carries the app's
        // name.
        AsyncFactory.sendEvent(context, "perma-event", true, "share");
        // Matches on the last recorded event's permalink, since the recorded list can hold other
        // events.
        waitFor(() -> !StubServices.events().isEmpty()
                && "perma-event".equals(StubServices.events().get(StubServices.events().size() - 1).getString("permalink")));
        JSONObject event = StubServices.events().get(StubServices.events().size() - 1);
        assertEquals("true", event.getString("locked"));
        assertEquals("share", event.getString("event"));
        assertEquals(COLLECTION, event.getString("photo_collection"));
        assertEquals("com.talrinia.photobooth5", event.getString("app_name"));
    }

    @Test
    public void userDataAddsTheUsersGiftCardsNewestFirst() throws Exception {
        // With the default data, only two entries become created rows, newest update first.
        // not-a-card and someone-elses are not stored. Added cards are unviewed and keep their
        // update time.
        AsyncFactory.getUserData(context, COLLECTION, TOKEN);
        waitFor(() -> db.getAllCreatedUserContents().size() == 2);

        List<ListEmotion> cards = db.getAllCreatedUserContents();
        assertEquals("card-audio", cards.get(0).getPermalink()); // updated 2026-04-01
        assertEquals("card-video", cards.get(1).getPermalink());
        assertEquals("code-video", cards.get(1).getVideoCode());
        assertEquals("Birthday", cards.get(1).getCategory());
        UserContent added = db.findUserContent("card-video");
        assertFalse(added.isViewed());
        assertEquals("2026-03-01 09:00:00", added.getUpdatedAt());
        assertNull(db.findUserContent("not-a-card"));
        assertNull(db.findUserContent("someone-elses"));
    }

    @Test
    public void syncUpdatesKnownCardsAndPrunesTheOthers() throws Exception {
        // Seeds a viewed non-owned row the server lists, two owned rows it does not list (one
        // unviewed, one viewed), and a viewed non-owned row.
        db.addUserContent(content("kept-seen", "k1", true, false));
        db.addUserContent(content("gone-created", "g1", false, true));
        db.addUserContent(content("gone-seen", "g2", true, true));
        db.addUserContent(content("only-seen", "s1", true, false));
        // The served list gives kept-seen a new code, media and time, and adds a card whose
        // permalink holds an apostrophe.
        serveUserData(card("kept-seen", "other-code", "new.mp4", "2026-05-05T05:05:05.000Z") + ","
                + card("o'brien", "quote", "q.mp4", "2026-01-01T00:00:00.000Z"));

        AsyncFactory.getUserData(context, COLLECTION, TOKEN);
        // Waits for the new card, then settles so that the update and pruning steps also land.
        waitFor(() -> db.userContentExists("o'brien"));
        settle();

        UserContent kept = db.findUserContent("kept-seen");
        // The known row becomes owned, stays viewed, and takes the new media and time, but keeps
        // its stored code k1.
        assertTrue(kept.isOwner());
        assertTrue(kept.isViewed());
        assertEquals("new.mp4", kept.getMediaURL());
        assertEquals("k1", kept.getVideoCode());
        assertEquals("2026-05-05 05:05:05", kept.getUpdatedAt());
        // Owned rows the list lacks are pruned: the unviewed one is deleted and the viewed one
        // loses ownership. Created rows are then kept-seen and o'brien.
        assertNull(db.findUserContent("gone-created"));
        assertFalse(db.findUserContent("gone-seen").isOwner());
        assertFalse(db.findUserContent("only-seen").isOwner());
        assertEquals(2, db.getAllCreatedUserContents().size());
    }

    @Test
    public void aUtcUpdateTimeIsStoredInTheDeviceZone() throws Exception {
        // Sets both the default zone and Utils.DATE_FORMAT's zone to GMT+2. The finally block
        // restores both so later tests see the device zone.
        TimeZone device = TimeZone.getDefault();
        TimeZone zone = TimeZone.getTimeZone("GMT+02:00");
        TimeZone.setDefault(zone);
        Utils.DATE_FORMAT.setTimeZone(zone);
        try {
            serveUserData(card("card", "c1", "a.mp4", "2026-05-05T05:05:05.000Z"));
            AsyncFactory.getUserData(context, COLLECTION, TOKEN);
            waitFor(() -> db.userContentExists("card"));
            // 05:05:05 UTC plus two hours is stored as 07:05:05 in local form.
            assertEquals("2026-05-05 07:05:05", db.findUserContent("card").getUpdatedAt());
        } finally {
            TimeZone.setDefault(device);
            Utils.DATE_FORMAT.setTimeZone(device);
        }
    }

    @Test
    public void aReplyForACollectedContextIsDropped() throws Exception {
        // Drops the only strong reference to the wrapper and runs gc until the weak reference
        // clears, so the reply arrives after its context is gone.
        Context gone = new ContextWrapper(context);
        WeakReference<Context> collected = new WeakReference<>(gone);
        AsyncFactory.getUserData(gone, COLLECTION, TOKEN);
        gone = null;
        while (collected.get() != null) {
            System.gc();
            Thread.sleep(20);
        }
        settle(); // without its context the reply is not applied, and nothing crashes
        assertTrue(db.getAllCreatedUserContents().isEmpty());
    }

    @Test
    public void anEmptyListFlushesCreatedCards() throws Exception {
        // An empty served list deletes the unviewed created card and keeps the viewed one.
        db.addUserContent(content("created", "c1", false, true));
        db.addUserContent(content("created-seen", "c2", true, true));

        serveUserData("");
        AsyncFactory.getUserData(context, COLLECTION, TOKEN);
        waitFor(() -> db.getAllCreatedUserContents().isEmpty());
        assertNull(db.findUserContent("created"));
        assertNotNull(db.findUserContent("created-seen"));
    }

    @Test
    public void aWrongTokenChangesNothingAndFlushDemotes() throws Exception {
        db.addUserContent(content("created", "c1", false, true));
        db.addUserContent(content("created-seen", "c2", true, true));
        // A wrong token leaves both created rows in place. settle gives the reply time to come
        // back.
        AsyncFactory.getUserData(context, COLLECTION, "WRONG_TOKEN");
        settle();
        assertEquals(2, db.getAllCreatedUserContents().size());

        // Flushing deletes unviewed created rows and demotes viewed ones to plain viewed, so
        // getAllViewed holds exactly one.
        Utils.flushCreatedMulticontents(context);
        assertNull(db.findUserContent("created"));
        assertFalse(db.findUserContent("created-seen").isOwner());
        assertEquals(1, db.getAllViewed().size());
    }
}
