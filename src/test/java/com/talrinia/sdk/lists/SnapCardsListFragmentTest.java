/*
 * Hosts SnapCardsListFragment in a plain activity and checks the list's order, its divider lines,
 * the empty view, and pull-to-refresh syncing with StubServices. The helpers are shared with
 * EmotionsAdapterTest. rows reads the adapter's mEmotions by reflection, and pull calls the
 * layout's refresh listener by reflection after turning the spinner on.
 */
package com.talrinia.sdk.lists;

import static com.talrinia.sdk.async.AsyncFactoryTest.serveUserData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.R;
import com.talrinia.sdk.async.AsyncFactory;
import com.talrinia.sdk.database.DBHelper;
import com.talrinia.sdk.models.ListEmotion;
import com.talrinia.sdk.models.UserContent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The snap cards list. */
public class SnapCardsListFragmentTest extends AppTestBase {

    /** The fragment, hosted as a caller's activity hosts it. */
    static View showList() {
        // Sets AsyncFactory's collection and token before the fragment is added, for the syncs it
        // may run.
        AsyncFactory.setup("YOUR_PHOTO_COLLECTION_ID", "YOUR_SECURITY_TOKEN");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment right away, so its views exist when the root view is
        // returned.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, SnapCardsListFragment.instance()).commitNow();
        return host.findViewById(R.id.refresh_layout).getRootView();
    }

    /**
     * Adds an owned, unviewed card straight to the database with category Birthday and channel
     * Family.
     */
    static void created(String permalink, String code, String media, String updatedAt) {
        UserContent content = new UserContent();
        content.setPermalink(permalink);
        content.setVideoCode(code);
        content.setImageURL("https://api.service.example/media/poster.png");
        content.setMediaURL(media);
        content.setCategory("Birthday");
        content.setChannel("Family");
        content.setOwner(true);
        content.setUpdatedAt(updatedAt);
        DBHelper.instance(RuntimeEnvironment.getApplication()).addUserContent(content);
    }

    static RecyclerView.Adapter<?> adapter(View list) {
        return ((RecyclerView) list.findViewById(R.id.list)).getAdapter();
    }

    @SuppressWarnings("unchecked")
    static List<ListEmotion> rows(View list) throws Exception {
        // mEmotions is the adapter's private row list, read as it stands.
        Field rows = EmotionsAdapter.class.getDeclaredField("mEmotions");
        rows.setAccessible(true);
        return (List<ListEmotion>) rows.get(adapter(list));
    }

    /** Pulls the list down, as a user would: the spinner shows and the refresh starts. */
    static SwipeRefreshLayout pull(View list) throws Exception {
        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh_layout);
        // Turns the spinner on, then calls the private mListener directly, as the layout does
        // after a drag.
        refresh.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    @Test
    public void createdCardsAreListedNewestFirstAndPullToRefreshSyncsThem() throws Exception {
        created("older", "c1", "", "2026-01-01 00:00:00");
        created("newer", "c2", "", "2026-02-01 00:00:00");
        // card-video matches a permalink in the service's default data.
        created("card-video", "code-video", "", "2026-01-15 00:00:00");
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        float xdpi = screen.xdpi;
        // xdpi is 2.5 times larger only while the fragment is created, then restored. The divider
        // inset is still 84 dp times density, so it follows density, not xdpi.
        screen.xdpi = 2.5f * xdpi; // a screen denser than its density bucket
        View list;
        try {
            list = showList();
        } finally {
            screen.xdpi = xdpi;
        }
        assertEquals(View.GONE, list.findViewById(R.id.empty_info).getVisibility());
        assertEquals(3, adapter(list).getItemCount());
        assertEquals("newer", rows(list).get(0).getPermalink());
        RecyclerView shown = list.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle(); // laid out
        List<Rect> lines = new ArrayList<>();
        // A Canvas subclass records every rectangle the first item decoration draws.
        shown.getItemDecorationAt(0).onDrawOver(new Canvas() {
            @Override
            public void drawRect(Rect line, Paint paint) {
                lines.add(new Rect(line));
            }
        }, shown, new RecyclerView.State());
        // Three rows give two lines, none under the last row. Each line starts 84 dp past the
        // list's start padding.
        assertEquals(2, lines.size()); // under each row but the last
        assertTrue(lines.get(0).height() > 0);
        assertEquals(Math.round(84 * screen.density), lines.get(0).left - shown.getPaddingStart());

        // After the sync, the list holds just the server's two gift cards, card-audio first, and
        // the local-only cards are gone.
        SwipeRefreshLayout refresh = pull(list);

        waitFor(() -> !refresh.isRefreshing());
        assertEquals(2, adapter(list).getItemCount()); // the server's two gift cards
        assertEquals("card-audio", rows(list).get(0).getPermalink());
        assertEquals(View.GONE, list.findViewById(R.id.empty_info).getVisibility());
        // A second pull at once finds the spinner already off.
        assertFalse(pull(list).isRefreshing()); // a second pull within a second fetches nothing
    }

    @Test
    public void theEmptyViewShowsWithNoCardsAndAfterAnEmptySync() throws Exception {
        // With no cards, the empty view shows.
        View list = showList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_info).getVisibility());

        created("created", "c1", "", "2026-01-01 00:00:00");
        // A new fragment lists the added card. A pull after serving an empty list removes it,
        // shows the empty view and stops the spinner.
        list = showList();
        assertEquals(View.GONE, list.findViewById(R.id.empty_info).getVisibility());
        serveUserData("");
        SwipeRefreshLayout refresh = pull(list);
        // An effectively final copy so the lambda can use it.
        View shown = list;
        waitFor(() -> adapter(shown).getItemCount() == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_info).getVisibility());
        assertFalse(refresh.isRefreshing());
    }
}
