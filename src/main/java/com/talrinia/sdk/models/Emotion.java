/*
 * Holds one recognised item's strings: its permalink, image and media URLs, category, channel and
 * the time it was last seen. It is filled either through its setters or from an item's custom
 * JSON. ListEmotion extends it with a video code, and UserContent extends that with viewed, owner
 * and update fields.
 */
package com.talrinia.sdk.models;

import com.talrinia.sdk.utils.Utils;

import org.json.JSONObject;

/**
 * A recognised item of an open collection, as stored in the emotions table; the base of the list
 * rows and user contents.
 */
public class Emotion {
    private String mPermalink;
    private String mImageURL;
    private String mMediaURL;
    private String mCategory;
    private String mChannel;
    private String mLastSeen;

    /**
     * Leaves every field null, while the JSON constructor gives empty strings for absent keys, so
     * a getter may return either.
     */
    public Emotion() {
    }

    /**
     * Reads a recognised item's custom data; it is seen now.
     */
    public Emotion(JSONObject data) {
        // The JSON keys differ from the field names: vid_permalink feeds the permalink, and video
        // feeds the media URL.
        mPermalink = data.optString("vid_permalink");
        mImageURL = data.optString("image_url");
        mMediaURL = data.optString("video");
        mCategory = data.optString("category");
        mChannel = data.optString("channel");
        // Stamped at parse time, not read from the data, so each new scan of a known item moves
        // its last-seen time later.
        mLastSeen = Utils.getCurrentDatetime();
    }

    public String getPermalink() {
        return mPermalink;
    }

    public void setPermalink(String permalink) {
        mPermalink = permalink;
    }

    public String getImageURL() {
        return mImageURL;
    }

    public void setImageURL(String imageURL) {
        mImageURL = imageURL;
    }

    public String getMediaURL() {
        return mMediaURL;
    }

    public void setMediaURL(String mediaURL) {
        mMediaURL = mediaURL;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public String getLastSeen() {
        return mLastSeen;
    }

    public void setLastSeen(String lastSeen) {
        mLastSeen = lastSeen;
    }
}
