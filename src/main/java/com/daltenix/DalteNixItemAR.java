package com.daltenix;

import android.opengl.Matrix;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Derivate of DalteNixItem that handles loading/playing/stoping of AR contents, as well as the tracking info
 */
public class DalteNixItemAR extends DalteNixItem {
    private JSONObject mJSONContents;
    private ArrayList<DalteNixContentBase> mContents = new ArrayList<DalteNixContentBase>();

    private Quaternion mUserRotation = new Quaternion(0.0, 0.0, 0.0, 1.0);
    private Vector3 mUserTranslation = new Vector3(0.0, 0.0, 0.0);

    boolean mDrawsOffTracking = false;
    private PatternInfo mPatternInfo;

    private int mContentsVersion;

    class TrackingData {
        byte[] data;
        String publicKey;
    }

    /**
     * Create a DalteNixItemAR from DalteNixCollection and item (JSON)
     *
     * @param collection the containing collection
     * @param item       item JSON
     */
    public DalteNixItemAR(DalteNixCollection collection, JSONObject item) {
        // Tracking data comes from a local .ctf file when the collection has a local path.
        // Otherwise it is Base64-decoded from the "tracking" field. On either failure the
        // constructor returns early, leaving the tracking data, the contents JSON and the rotation
        // matrix null.
        super(collection, item);
        // mTrackingData is a field initializer, so it already exists here, right after super().
        mTrackingData.publicKey = collection.getPublicKey();

        String local_collection_path = collection.getLocalPath();
        if (local_collection_path != null) {
            try {
                String uuid = item.getString("uuid");
                CLog.d("Creating offline ARItem");
                String trackfile_name = local_collection_path + "/" + uuid + ".ctf";
                File tracking_file = new File(trackfile_name);
                byte[] _tracking_data = new byte[(int) tracking_file.length()];
                FileInputStream fis = new FileInputStream(trackfile_name);
                fis.read(_tracking_data);

                fis.close();
                mTrackingData.data = _tracking_data;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            byte[] _tracking_data;
            try {
                _tracking_data = Base64.decode(item.getString("tracking"), Base64.DEFAULT);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            mTrackingData.data = _tracking_data;
        }
        // Contents are instantiated later from this JSON description
        mContents = new ArrayList<DalteNixContentBase>();
        mJSONContents = item.optJSONObject("content");
        // The default rotation is the 4x4 identity.
        mRotationMatrix = new float[16];
        Matrix.setIdentityM(mRotationMatrix,0);
    }

    /*
        Tracking Data
    */

    /**
     * Instantiate contents in this item
     */
    public void instantiateContents() {
        // Does nothing when the item had no "content" object. A malformed description, such as one
        // without its contents list, is only logged.
        if (mJSONContents != null) {
            try {
                populateContents(mJSONContents);
            } catch (CraftARSDKException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the tracking data of this item
     *
     * @return tracking data of this item
     */
    public TrackingData getTrackingData() {
        return mTrackingData;
    }

    /**
     * Remove a content from this item
     *
     * @param content the content to be removed
     */
    public void removeContent(DalteNixContentBase content) {
        // Make sure the content has been stopped
        content.trackingLost();
        // Release content resources
        content.clearContentResources();
        // Content is stopped and released before removal, so no playback outlives its item.
        mContents.remove(content);
    }

    /**
     * Clear all of the contents
     */
    public void clearContents() {
        // Each content is stopped and its resources released before the list is emptied.
        synchronized (this) {
            for (DalteNixContentBase content : mContents) {
                content.trackingLost();
                content.clearContentResources();
            }
            mContents.clear();
        }
    }

    /**
     * Get all of the contents in this item
     *
     * @return all of the contents in this item
     */
    public synchronized ArrayList<DalteNixContentBase> getContents() {
        // A shallow copy, so callers can iterate while the item's list changes.
        return (ArrayList<DalteNixContentBase>) mContents.clone();
    }

    /**
     * Add a content
     *
     * @param content the content to be added
     */
    public void addContent(DalteNixContentBase content) {
        mContents.add(content);
    }

    /**
     * Check if this item is currently being tracked
     *
     * @return true if it's being tracked, false otherwise
     */
    public boolean isTracked() {
        // Only DETECTED or TRACKED count as tracked. No pattern info means not tracked.
        if (mPatternInfo == null) return false;

        return (mPatternInfo.getPatternStatus() == PatternInfo.PATTERN_STATUS.DETECTED || mPatternInfo.getPatternStatus() == PatternInfo.PATTERN_STATUS.TRACKED);
    }

    // User defined 4x4 rotation matrix
    private float[] mRotationMatrix;

    private TrackingData mTrackingData = new TrackingData();

    void setPatternInfo(PatternInfo patternInfo) {
        mPatternInfo = patternInfo;
    }

    PatternInfo getPatternInfo() {
        return mPatternInfo;
    }

    /**
     * Get the reference width of this item, the width of the tracked pattern
     */
    int getReferenceWidth() {
        // 0 until pattern info has been set.
        if (mPatternInfo != null) return mPatternInfo.getPatternWidth();
        else return 0;
    }

    /**
     * Get the reference height of this item, the height of the tracked pattern
     */
    int getReferenceHeight() {
        if (mPatternInfo != null) return mPatternInfo.getPatternHeight();
        else return 0;
    }

    /**
     * Sets a rotation matrix to be used while drawing off-tracking.
     * If there is any kind of special rotation for a 3D object, it can be specified with this
     * method.
     * @param matrix
     */
    public void setRotationMatrix(float[] matrix) {
        if (matrix.length != 16) {
            throw new RuntimeException(new Exception("The rotation matrix should be 4x4"));
        } else if (matrix[12] != 0 || matrix[13] != 0 || matrix[14] != 0 || matrix[15] != 1) {
            throw new RuntimeException(new Exception("The rotation matrix should be homogeneous"));
        } else {
            // The caller's array is kept by reference. The off-tracking rotation quaternion is
            // derived from it.
            mRotationMatrix = matrix;
            mUserRotation = new Quaternion(mRotationMatrix);
        }
    }
    public float[] getRotationMatrix(){
        return mRotationMatrix;
    }

    /**
     * Sets a translation for content to be drawn off-tracking.
     * @param x
     * @param y
     * @param z
     */
    public void setTranslation(float x, float y, float z){
        mUserTranslation = new Vector3(x, y, z);
    }
    public float[] getTranslation(){
        return mUserTranslation.toFloatArray();
    }

    /**
     * Get item rotation from tracking or off-tracking
     *
     * @return Quaternion of the rotation (from tracking or off-tracking)
     */
    Quaternion getItemRotation() {
        // Off-tracking and untracked items use the user pose. Otherwise the tracked pose is used,
        // which is null without pattern info.
        Quaternion ret = null;
        if (mDrawsOffTracking && !this.isTracked()) {
            ret = mUserRotation;
        } else {
            if (mPatternInfo != null) {
                ret = mPatternInfo.getRotationQuaternion();
            }
        }
        return ret;
    }

    /**
     * Get item translation from tracking or off-tracking
     *
     * @return Vector3 of the translation (from tracking or off-tracking)
     */
    Vector3 getItemTranslation() {
        Vector3 ret = null;
        if (mDrawsOffTracking && !this.isTracked()) {
            ret = mUserTranslation;
        } else {
            if (mPatternInfo != null) {
                ret = mPatternInfo.get3DPosition();
            }
        }
        return ret;
    }

    public boolean drawsOffTracking() {
        return mDrawsOffTracking;
    }

    public void setDrawOffTracking(boolean draw) {
        // Applied to contents present now. Contents added later keep their own setting.
        for (DalteNixContentBase content : mContents) {
            content.setDrawsOffTracking(draw);
        }
        mDrawsOffTracking = draw;
    }

    /**
     * Called when tracking is started for this item
     */
    protected void trackingStarted() {
        CLog.d("trackingStarted in item:" + this.getItemName());
        // The last tracked pose becomes the off-tracking pose, so off-tracking drawing starts
        // where tracking left off. Requires pattern info.
        mUserRotation = mPatternInfo.getRotationQuaternion();
        mUserTranslation = mPatternInfo.get3DPosition();
        // Iterates over a copy so callbacks may add or remove contents safely.
        for (DalteNixContentBase content : (ArrayList<DalteNixContentBase>) mContents.clone()) {
            content.trackingStarted();
        }
    }

    /**
     * Called when tracking is lost for this item
     */
    protected void trackingLost() {
        CLog.d("trackingLost in item:" + this.getItemName());
        // Marks the pattern NOT_FOUND, so isTracked() now returns false and off-tracking drawing
        // takes over.
        mPatternInfo.setPatternStatus(PatternInfo.PATTERN_STATUS.NOT_FOUND);
        for (DalteNixContentBase content : (ArrayList<DalteNixContentBase>) mContents.clone()) {
            content.trackingLost();
        }

    }

    private void populateContents(JSONObject contentDescription) throws CraftARSDKException {
        // A missing "version" reads as -1 and aborts population.
        mContentsVersion = contentDescription.optInt("version", -1);
        if (mContentsVersion == -1) {
            throw new CraftARSDKException(1, "Contents version missing");
        }

        // Unknown versions fall back to 2 with a warning. For example, version 3 reads
        // "contents_v2".
        switch (mContentsVersion) {
            case 1:
                CLog.w("Content version 1 will be deprecated soon. Update your contents to the new version");
                break;
            case 2:
                break;
            default:
                CLog.w("Content version mismatch.");
                mContentsVersion = 2;
        }
        JSONArray contentsList;
        if (mContentsVersion == 1) {
            contentsList = contentDescription.optJSONArray("contents");
        } else {
            contentsList = contentDescription.optJSONArray("contents_v" + mContentsVersion);
        }
        if (contentsList == null) {
            throw new CraftARSDKException(1, "Contents list missing");
        }

        // Each invalid entry is logged and skipped, so the remaining contents still load.
        for (int i = 0; i < contentsList.length(); i++) {
            try {
                DalteNixContentBase content_i = DalteNixContentFactoryBase.createContent(contentsList.optJSONObject(i));
                content_i.setContentVersion(mContentsVersion);
                mContents.add(content_i);
            } catch (CraftARSDKException e) {
                CLog.e("Invalid content for item " + getItemName() + ": " + e.getMessage());
            }
        }
    }

}
