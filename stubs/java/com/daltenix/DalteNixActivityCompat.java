// Stand-in for the outside AR SDK (not ours): the camera activity's base. It calls onPostCreate()
// once created and passes pause, resume and destroy on to the tracked items' contents.
package com.daltenix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the no-argument onPostCreate after the platform's; pause, resume and destroy reach each
 * tracked item's contents, and destroy first stops this activity's capture.
 */
public abstract class DalteNixActivityCompat extends AppCompatActivity {

    public abstract void onPostCreate();

    public abstract void onPreviewStarted(int width, int height);

    public abstract void onCameraOpenFailed();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onPostCreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (DalteNixContent content : trackedContents()) {
            content.onAppPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (DalteNixContent content : trackedContents()) {
            content.onAppResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CraftARSDK.Instance().stopCapture(this);
        for (DalteNixContent content : trackedContents()) {
            content.onAppFinish();
        }
    }

    private List<DalteNixContent> trackedContents() {
        List<DalteNixContent> contents = new ArrayList<>();
        for (DalteNixItemAR item : DalteNixTracking.Instance().getItems()) {
            for (DalteNixContentBase content : item.getContents()) {
                contents.add((DalteNixContent) content);
            }
        }
        return contents;
    }
}
