/*
 * Checks the splash screen's two outcomes after it asks for camera and storage permission with
 * request code 1234. When both are granted it opens the camera on the open collection after a
 * delay. When either is denied it shows a toast and finishes without opening anything.
 */
package com.talrinia.photobooth5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talrinia.AppTestBase;
import com.talrinia.sdk.EmotionsARCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashScreenActivityTest extends AppTestBase {
    /**
     * Same order as the grant arrays passed to onRequestPermissionsResult.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void grantedPermissionsOpenTheCameraAfterHalfASecond() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull(shadowOf(splash).getContentView());
        assertEquals(1234, shadowOf(splash).getLastRequestedPermission().requestCode);
        shadowOf(splash).getNextStartedActivity(); // the permission dialog

        splash.onRequestPermissionsResult(1234, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Nothing starts right after the grant; the camera opens only after half a second, so the
        // test waits 700 ms.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        Thread.sleep(700);

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(EmotionsARCamera.class.getName(), started.getComponent().getClassName());
        assertEquals("YOUR_PHOTO_COLLECTION_ID", started.getStringExtra(EmotionsARCamera.EXTRA_PHOTO_COLLECTION));
        // With a default of true, this passes only when the extra is present and set to false.
        assertFalse(started.getBooleanExtra(EmotionsARCamera.EXTRA_LOCKED_COLLECTION, true));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void oneDeniedPermissionShowsTheToastAndFinishes() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(splash).getNextStartedActivity(); // the permission dialog
        splash.onRequestPermissionsResult(1234, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(splash.getString(R.string.permissions_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // The permission dialog was already popped, so null here means the splash started nothing
        // after the denial.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
