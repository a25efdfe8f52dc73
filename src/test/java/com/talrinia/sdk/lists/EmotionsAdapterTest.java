/*
 * Checks the rows EmotionsAdapter draws in the snap cards list. It covers their labels, the image
 * that enlarges, the play button by media type, and the options menu's download and share with the
 * events they post. list seeds three created cards through SnapCardsListFragmentTest and shows the
 * fragment. menu reaches the PopupMenu captured by a row's options listener.
 */
package com.talrinia.sdk.lists;

import static com.talrinia.sdk.lists.SnapCardsListFragmentTest.created;
import static com.talrinia.sdk.lists.SnapCardsListFragmentTest.showList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.FullScreenVideoActivity;
import com.talrinia.sdk.R;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubservices.StubServices;

/** The list rows. */
public class EmotionsAdapterTest extends AppTestBase {
    static final String SONG = "https://api.service.example/media/song.mp3";
    static final String CLIP = "https://api.service.example/media/clip.mp4";

    /** Rows: 0 a video card, 1 an audio card, 2 a card without media. */
    static RecyclerView list() {
        // Update times in March, February and January put video, audio and plain in rows 0, 1 and
        // 2, newest first. plain has empty media.
        created("video", "v1", CLIP, "2026-03-01 00:00:00");
        created("audio", "a1", SONG, "2026-02-01 00:00:00");
        created("plain", "p1", "", "2026-01-01 00:00:00");
        RecyclerView list = showList().findViewById(R.id.list);
        // Idling lays the list out, so view holders exist for row().
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Returns the bound row's view, which exists only for positions already laid out.
     */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static PopupMenu menu(View row) throws Exception {
        // The options listener is an anonymous class capturing the menu, read through its val$menu
        // field.
        View.OnClickListener options = shadowOf((View) row.findViewById(R.id.options)).getOnClickListener();
        Field menu = options.getClass().getDeclaredField("val$menu");
        menu.setAccessible(true);
        return (PopupMenu) menu.get(options);
    }

    @Test
    public void aRowShowsItsLabelsAndItsImageEnlarges() {
        View row = row(list(), 0);
        assertEquals("Category: Birthday", ((TextView) row.findViewById(R.id.category)).getText().toString());
        assertEquals("Channel: Family", ((TextView) row.findViewById(R.id.channel)).getText().toString());
        assertEquals("Code: v1", ((TextView) row.findViewById(R.id.code)).getText().toString());

        // Tapping the image opens a dialog and sets an animation on the image.
        row.findViewById(R.id.image).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(row.findViewById(R.id.image).getAnimation());
    }

    @Test
    public void playOpensThePlayerForVideoAndTheDialogForAudio() throws Exception {
        RecyclerView list = list();
        Activity host = (Activity) list.getContext();
        // A card without media hides its play button.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.play).getVisibility());

        // For video, a loading toast shows and FullScreenVideoActivity starts with the URL as its
        // path.
        row(list, 0).findViewById(R.id.play).performClick();
        assertEquals(host.getString(R.string.loading), ShadowToast.getTextOfLatestToast());
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(CLIP, player.getStringExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH));

        row(list, 1).findViewById(R.id.play).performClick(); // no such audio: the player can't open it
        assertEquals(host.getString(R.string.could_not_play_audio), ShadowToast.getTextOfLatestToast());
        // Once ShadowMediaPlayer knows the URL, the same tap opens the audio dialog with its seek
        // bar.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(90000, 0));
        row(list, 1).findViewById(R.id.play).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar));
    }

    @Test
    public void theMenuDownloadsAndSharesWithTheirEventsButDoesNotDelete() throws Exception {
        RecyclerView list = list();
        Activity host = (Activity) list.getContext();
        PopupMenu menu = menu(row(list, 0));
        // A created card's menu has no delete item, and a card without media has no download item.
        assertNull(menu.getMenu().findItem(R.id.delete));
        assertNull(menu(row(list, 2)).getMenu().findItem(R.id.download));

        // Download enqueues one DownloadManager request for the URL, saved under Movies/Photobooth
        // with the URL's file name.
        menu.getMenu().performIdentifierAction(R.id.download, 0);
        DownloadManager downloads = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(CLIP, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Movies/Photobooth/clip.mp4"));

        // Share starts a chooser whose wrapped intent carries the share link with the card's
        // permalink.
        menu.getMenu().performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://studio.example/app/share_snapcard?permalink=video", share.getStringExtra(Intent.EXTRA_TEXT));

        // Both actions post events to StubServices, which arrive later.
        waitFor(() -> events("video").contains("download") && events("video").contains("share"));
    }

    /**
     * Joins the names of locked events for one permalink, each followed by a space, e.g. "download
     * share ", so contains can find each name.
     */
    static String events(String permalink) throws Exception {
        StringBuilder names = new StringBuilder();
        for (JSONObject event : StubServices.events()) {
            if (permalink.equals(event.getString("permalink")) && "true".equals(event.getString("locked"))) {
                names.append(event.getString("event")).append(' ');
            }
        }
        return names.toString();
    }
}
