package com.talrinia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.talrinia.sdk.EmotionsARCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubservices.StubServices;

/**
 * Runs the app under Robolectric against the stand-in services, with a fresh process each test:
 * the app's singletons are dropped, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final File DATA = new File(System.getProperty("stub.data", "stubs/data"));
    private static final String[][] SINGLETONS = {
            {"com.talrinia.sdk.database.DBHelper", "sDbHelper"},
            {"com.talrinia.sdk.utils.Prefs", "sPrefs"},
            {"com.talrinia.sdk.async.AsyncTaskManager", "sPhotoCollection"},
            {"com.talrinia.sdk.async.AsyncTaskManager", "sSecurityToken"},
            {"com.daltenix.CraftARSDK", "sInstance"},
            {"com.daltenix.DalteNixCloudRecognition", "sInstance"},
            {"com.daltenix.DalteNixTracking", "sInstance"},
            {"com.squareup.picasso.Picasso", "singleton"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
    };

    @Before
    public void freshProcess() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
        StubServices.start(DATA);
        System.clearProperty("daltenix.camera.frame");
    }

    /** Points the camera stand-in at a picture of the data folder. */
    public static void pointCamera(String picture) {
        System.setProperty("daltenix.camera.frame", new File(DATA, picture).getPath());
    }

    /**
     * Lets the main thread run what background threads posted, and the camera take its frames,
     * until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the camera take one more frame. */
    public static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Whether the camera's code box shows (its own flag; the box slides). */
    public static boolean codeBoxShown(EmotionsARCamera camera) throws Exception {
        Field shown = EmotionsARCamera.class.getDeclaredField("mShowingTargetCodeBox");
        shown.setAccessible(true);
        return shown.getBoolean(camera);
    }

    public static ActivityController<EmotionsARCamera> camera(String collection, boolean locked) {
        Intent intent = new Intent().putExtra(EmotionsARCamera.EXTRA_PHOTO_COLLECTION, collection)
                .putExtra(EmotionsARCamera.EXTRA_LOCKED_COLLECTION, locked);
        return Robolectric.buildActivity(EmotionsARCamera.class, intent);
    }
}
