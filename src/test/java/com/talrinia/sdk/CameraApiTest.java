/*
 * Drives the camera activity under Robolectric to check code entry for a locked collection and the
 * app info dialog. lockedCamera starts the activity from intent extras, waits, and opens the code
 * box. targetCode reads the code kept in Prefs, which the tests compare with the text on screen.
 * Tests type a code, submit it with the check button or Enter, and wait with AppTestBase's waitFor
 * until the server's answer shows.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The locked collection's code, and the app info. */
public class CameraApiTest extends AppTestBase {

    /**
     * Starts the camera on a locked collection whose first code is firstCode, then opens the code
     * input. The two 450 ms sleeps let the activity start and the box open before the caller reads
     * its views.
     */
    static EmotionsARCamera lockedCamera(String firstCode) throws Exception {
        pointCamera("nothing.png");
        Intent intent = new Intent().putExtra(EmotionsARCamera.EXTRA_PHOTO_COLLECTION, "LOCKED_COLLECTION")
                .putExtra(EmotionsARCamera.EXTRA_LOCKED_COLLECTION, true)
                .putExtra(EmotionsARCamera.EXTRA_FIRST_CODE, firstCode);
        EmotionsARCamera camera = Robolectric.buildActivity(EmotionsARCamera.class, intent).setup().get();
        Thread.sleep(450);
        camera.findViewById(R.id.btn_show_hide_code_input).performClick();
        Thread.sleep(450); // typing
        return camera;
    }

    /**
     * Reads the code stored under TARGET_CODE, which is the code the camera keeps once one is
     * accepted. The refused-code test expects an empty string here when no code was accepted.
     */
    static String targetCode(Context context) {
        return Prefs.instance(context).getString(Prefs.keys.TARGET_CODE);
    }

    @Test
    public void anAcceptedCodeIsKeptShownAndHidesTheBox() throws Exception {
        EmotionsARCamera camera = lockedCamera("a-first-code-of-20ch");
        TextView current = camera.findViewById(R.id.current_code);
        // The 20-character first code is shown cut to its first 14 characters plus an ellipsis,
        // while the full code is stored.
        assertEquals("a-first-code-o\u2026", current.getText().toString());
        assertEquals("a-first-code-of-20ch", targetCode(camera));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.current_code_box).getVisibility());
        assertTrue(codeBoxShown(camera));

        EditText input = camera.findViewById(R.id.code_input);
        // The padded, upper-case input is expected back as "gift-2026", so it is trimmed and
        // lower-cased before it is checked and stored.
        input.setText(" GIFT-2026 ");
        camera.findViewById(R.id.check_code).performClick();
        // Right after the click, the progress dialog is up and the input is already cleared,
        // before any answer has come back.
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // checking...
        assertEquals("", input.getText().toString());

        // Once the server accepts, the stored code matches the shown code, the box hides and the
        // progress dialog closes.
        waitFor(() -> "gift-2026".equals(current.getText().toString()));
        assertEquals("gift-2026", targetCode(camera));
        assertFalse(codeBoxShown(camera));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRefusedCodeShowsTheServersMessage() throws Exception {
        EmotionsARCamera camera = lockedCamera("");
        EditText input = camera.findViewById(R.id.code_input);
        input.setText("nope");
        // An Enter key-up on the input submits it the same way the check button does.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        // The toast carries the server's refusal text. No code is stored and the box stays open.
        waitFor(() -> "The code nope is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", targetCode(camera));
        assertTrue(codeBoxShown(camera));
    }

    @Test
    public void anEmptyCodeIsIgnoredAndOfflineTellsOfTheConnection() throws Exception {
        EmotionsARCamera camera = lockedCamera("");
        EditText input = camera.findViewById(R.id.code_input);
        input.setText("   ");
        camera.findViewById(R.id.check_code).performClick();
        // A blank input shows neither a dialog nor a toast, so no check starts.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) camera.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check ends at the connection-error toast and no progress
        // dialog opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        input.setText("gift-2026");
        camera.findViewById(R.id.check_code).performClick();
        assertEquals(camera.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theAppInfoButtonShowsTheServersText() throws Exception {
        pointCamera("nothing.png");
        EmotionsARCamera camera = camera("YOUR_PHOTO_COLLECTION_ID", false).setup().get();
        View info = camera.findViewById(R.id.info);
        // The info button only becomes visible after a wait. Its dialog shows the text the API
        // serves, and button1, the positive button, closes it.
        waitFor(() -> info.getVisibility() == View.VISIBLE);

        info.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Point the camera at a poster to see it come alive.", message.getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> !dialog.isShowing());
    }
}
