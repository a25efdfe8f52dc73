/*
 * Checks how the camera screen starts, finds a first picture and closes, and how it refuses to run
 * without a collection extra or without a camera picture.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EmotionsARCameraTest extends AppTestBase {

    @Test(expected = IllegalArgumentException.class)
    public void noCollectionExtraIsRefused() {
        Robolectric.buildActivity(EmotionsARCamera.class).create();
    }

    @Test
    public void opensFindsThePictureAndCloses() throws Exception {
        // The picture is set before the activity starts, so its first frame already shows the
        // poster.
        pointCamera("collections/YOUR_PHOTO_COLLECTION_ID/poster.png");
        EmotionsARCamera camera = camera("YOUR_PHOTO_COLLECTION_ID", false).setup().get();

        // At start the frame pulses, refresh shows, the code box stays hidden for an open
        // collection, and the SDK holds this activity.
        ImageView frame = camera.findViewById(R.id.frame);
        assertNotNull(frame.getAnimation());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.code_input_wrapper).getVisibility());
        assertTrue(CraftARSDK.Instance().getActivity() == camera);

        nextFrame();
        waitFor(() -> !DalteNixTracking.Instance().getItems().isEmpty());
        assertEquals("item-poster", DalteNixTracking.Instance().getItems().get(0).getItemId());

        camera.findViewById(R.id.close).performClick();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void noCameraPictureFinishesTheScreen() {
        // freshProcess cleared the frame property and nothing set it again, so the camera has no
        // picture; idling the main looper lets the screen finish.
        EmotionsARCamera camera = camera("YOUR_PHOTO_COLLECTION_ID", false).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
    }
}
