/*
 * Plays SONG through Dialogs.playAudio in a bare host activity and follows the dialog's
 * MediaPlayer from prepare to release. The player is read by reflection from the field val$mp
 * captured by the seek bar's listener. The threads alive before and after preparing are compared
 * to find those the dialog started, and the test checks that they end after dismiss.
 */
package com.talrinia.sdk.lists;

import static com.talrinia.sdk.lists.EmotionsAdapterTest.SONG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.R;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio player dialog. */
public class DialogsTest extends AppTestBase {

    @Test
    public void theAudioPlaysTogglesSeeksAndIsReleasedOnClose() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Registers the URL with ShadowMediaPlayer as 90 s of media so it can be prepared. An
        // unregistered URL cannot be opened, as EmotionsAdapterTest shows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(90000, 0));
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Dialogs.playAudio(host, SONG);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seek_bar);
        ImageView playPause = dialog.findViewById(R.id.playPause);
        // Seeking stays disabled until the player is prepared.
        assertFalse(seekBar.isEnabled());

        // Idling delivers the prepare. Threads that are new since before playAudio are taken as
        // the dialog's.
        shadowOf(Looper.getMainLooper()).idle(); // prepared
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seekBar).getOnSeekBarChangeListener();
        Field player = seeking.getClass().getDeclaredField("val$mp");
        player.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) player.get(seeking);
        assertTrue(mp.isPlaying());
        assertTrue(seekBar.isEnabled());
        // The seek bar's maximum equals the media's duration of 90000 ms.
        assertEquals(90000, seekBar.getMax());
        assertEquals(View.GONE, dialog.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, playPause.getVisibility());

        // Each tap toggles playback and swaps the icon: ic_play while paused, ic_pause while
        // playing.
        playPause.performClick();
        assertFalse(mp.isPlaying());
        assertEquals(R.drawable.ic_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(mp.isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // A user's drag is played through the listener's three calls. The seek to 30000 lands once
        // the looper idles, and the bar then follows the player's position.
        seeking.onStartTrackingTouch(seekBar);
        seeking.onProgressChanged(seekBar, 30000, true);
        seeking.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, mp.getCurrentPosition());
        waitFor(() -> seekBar.getProgress() >= 30000); // follows the player

        // Dismissing releases the player to state END, and the new threads stop.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        waitFor(() -> started.stream().noneMatch(Thread::isAlive)); // the position poller ends too
    }
}
