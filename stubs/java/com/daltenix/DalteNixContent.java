// Stand-in for the outside AR SDK (not ours): one AR content of an item, read from its JSON
// ("type", "hyperlink_url"). Drawing belongs to the renderer, which is not rebuilt: its hooks are
// empty, and a tap on the content arrives as setTouchEvent.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContent extends DalteNixContentBase {
    static {
        // The native renderer stand-in (stubs/native).
        System.loadLibrary("daltenixrenderer");
    }

    private static int sNextContentID = 1;

    public int mType;
    public String mHyperlinkUrl = "";
    protected long mNativeContentPtr;
    protected int mContentID = sNextContentID++;
    /** 3 loaded, 4 failed. */
    protected int mStatus;
    protected boolean isAppInBg = false;
    protected int mWrapMode;

    private DalteNixTouchEventInterface.OnContentClickListener mClickListener;

    public DalteNixContent() {
    }

    public DalteNixContent(JSONObject contentJSON) {
        mType = contentTypeFromJSON(contentJSON);
        mHyperlinkUrl = contentJSON.optString("hyperlink_url");
    }

    public static int contentTypeFromJSON(JSONObject contentJSON) {
        return contentJSON.optInt("type", -1);
    }

    @Override
    protected void finalize() {
    }

    protected void drawWithItemPose(float[] matrix, float[] projectionMatrix, int MVPHandle) {
    }

    protected void contentLoadFinalized(boolean success) {
        mStatus = success ? 3 : 4;
    }

    protected void cancelContentLoad() {
    }

    protected void updateContentAttributes() {
    }

    public void update() {
    }

    public void onAppResume() {
        isAppInBg = false;
    }

    public void onAppPause() {
        isAppInBg = true;
    }

    public void onAppFinish() {
    }

    /**
     * A tap on this content, handed to its click listener.
     */
    void setTouchEvent(int event) {
        if (mClickListener != null) {
            mClickListener.onClick(this);
        }
    }

    public void setContentClickListener(DalteNixTouchEventInterface.OnContentClickListener listener) {
        mClickListener = listener;
    }

    public void setWrapMode(int wrapMode) {
        mWrapMode = wrapMode;
        updateContentAttributes();
    }
}
