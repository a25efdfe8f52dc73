/*
 * Decides whether the camera can open at launch. Below API level M it goes straight on; otherwise
 * it checks camera and external-storage write access and requests whatever is missing, with the
 * answer arriving in onRequestPermissionsResult. Once access is in place, intent() builds the
 * EmotionsARCamera intent, and a Timer starts it after half a second and closes this screen. If
 * any requested permission is refused, a toast is shown and the activity finishes without opening
 * the camera.
 */
package com.talrinia.photobooth5;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Launch screen. It requests camera and storage access if needed, then always hands over to
 * the camera, EmotionsARCamera, through intent().
 */
public class SplashScreenActivity extends AppCompatActivity
{
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult matches it to tell
     * this request apart from others, which go to super.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1234;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

        // Check if we have write & camera permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            intent();
        } else {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_ID_MULTIPLE_PERMISSIONS);
            } else {
                intent();
            }
        }
	}

    /**
     * Returns false at the first permission not yet granted, and true only when every one is
     * granted (also true for an empty list).
     */
    private boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                // An empty grantResults array means the request was interrupted; then nothing
                // happens, so the activity neither finishes nor moves on.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        // A single refusal is enough: with CAMERA granted and storage denied, the
                        // toast is shown and the screen closes.
                        if(result != PackageManager.PERMISSION_GRANTED) {
                            Utils.showToast(this, R.string.permissions_needed);
                            finish();
                            return;
                        }
                    }
                    //permissions has been granted, continue
                    intent();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void intent() {
        final Intent intent = new Intent( this, EmotionsARCamera.class );
        intent.putExtra(EmotionsARCamera.EXTRA_PHOTO_COLLECTION, "YOUR_PHOTO_COLLECTION_ID");
        intent.putExtra(EmotionsARCamera.EXTRA_LOCKED_COLLECTION, false);

        // The 500 ms delay keeps the splash layout visible briefly; run() executes on the Timer's
        // own background thread, not the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
                // Its only task has run, so the timer's thread ends.
                timer.cancel();
            }
        }, 500);
    }
}
