/*
 * Runs the app's start from end to end and prints what each screen does, instead of asserting. It
 * covers a splash with both permissions granted that opens the camera, the camera on a picture, a
 * splash with storage refused, and a camera screen with no picture. It extends AppTestBase, so
 * each run starts with cleared singletons and StubServices started on DATA.
 */
package com.daltenix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.talrinia.AppTestBase;
import com.talrinia.photobooth5.SplashScreenActivity;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;
import com.talrinia.sdk.database.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, as the README runs it: mvn -q test -Dtest=StartApp. Not part of the test suite.
 * The camera looks at the picture named by -Dframe (default: the sample poster).
 */
public class StartApp extends AppTestBase {
    /**
     * Same order as the grant arrays below: camera first, storage second.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void start() throws Exception {
        System.out.println("== Launch, both permissions granted");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        System.out.println("splash layout shown: " + (shadowOf(splash).getContentView() != null));
        System.out.println("asked for: " + String.join(", ", shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        // Pops the permission request, so the next started activity read is the one the splash
        // opens itself.
        shadowOf(splash).getNextStartedActivity();
        splash.onRequestPermissionsResult(1234, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The splash waits half a second after the grant before it opens the camera, so 700 ms
        // leaves a margin.
        Thread.sleep(700);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash opened " + intent.getComponent().getShortClassName() + " with " + intent.getExtras()
                + "; splash finished: " + splash.isFinishing());

        // -Dframe overrides the picture; either way the path goes into the property the camera
        // reads, as pointCamera does.
        String frame = System.getProperty("frame", new java.io.File(DATA, "collections/YOUR_PHOTO_COLLECTION_ID/poster.png").getPath());
        System.setProperty("daltenix.camera.frame", frame);
        System.out.println("camera looks at " + frame);
        // Built from the splash's own intent, so the camera gets the collection extras the splash
        // set.
        EmotionsARCamera camera = Robolectric.buildActivity(EmotionsARCamera.class, intent).setup().get();
        System.out.println("sdk_camera shown: " + (camera.findViewById(R.id.frame) != null) + ", frame pulsing: "
                + (camera.findViewById(R.id.frame).getAnimation() != null));
        // Four rounds of two frames with a pause between them, letting recognition threads run and
        // post back.
        for (int i = 0; i < 4; i++) {
            nextFrame();
            waitFor(() -> true);
            Thread.sleep(300);
            nextFrame();
        }
        for (DalteNixItemAR item : DalteNixTracking.Instance().getItems()) {
            System.out.println("recognised and tracking: " + item.getItemName() + " (" + item.getItemId() + ") with "
                    + item.getContents().size() + " contents, tracked now: " + item.isTracked());
        }
        // A colour filter on the frame marks a tracked picture.
        System.out.println("frame green: " + (((ImageView) camera.findViewById(R.id.frame)).getColorFilter() != null));
        System.out.println("seen so far (DB): " + DBHelper.instance(camera).getAllViewed().size() + " item(s)");

        System.out.println("== Launch, storage refused");
        SplashScreenActivity refused = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The second result is denied, which shows the permissions toast and finishes the splash.
        refused.onRequestPermissionsResult(1234, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "; splash finished: " + refused.isFinishing());

        System.out.println("== Camera screen with no camera picture");
        // With the property cleared, the camera has no picture and finishes at once.
        System.clearProperty("daltenix.camera.frame");
        EmotionsARCamera noCamera = Robolectric.buildActivity(EmotionsARCamera.class, intent).setup().get();
        System.out.println("camera screen finished: " + noCamera.isFinishing());
    }
}
