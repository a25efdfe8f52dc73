package com.talrinia.sdk.models;

import com.talrinia.sdk.utils.Utils;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * A user's content of a locked collection, as stored in the user_contents table.
 */
public class UserContent {
    /**
     * Newest updated_at first; the stored "yyyy-MM-dd HH:mm:ss" text sorts as the date does.
     */
    public static final Comparator<UserContent> BY_LAST_UPDATED = new Comparator<UserContent>() {
        @Override
        public int compare(UserContent a, UserContent b) {
            return String.valueOf(b.getUpdatedAt()).compareTo(String.valueOf(a.getUpdatedAt()));
        }
    };

    private String mPermalink;
    private String mVideoCode;
    private String mImageURL;
    private String mMediaURL;
    private String mCategory;
    private String mChannel;
    private boolean mViewed;
    private boolean mOwner;
    private String mUpdatedAt;
    private String mLastSeen;

    public UserContent() {
    }

    /**
     * Reads a recognised item's custom data; a scanned content is viewed, and seen now.
     */
    public UserContent(JSONObject data) {
        mPermalink = data.optString("vid_permalink");
        mVideoCode = data.optString("secure_code");
        mImageURL = data.optString("image_url");
        mMediaURL = data.optString("video");
        mCategory = data.optString("category");
        mChannel = data.optString("channel");
        mUpdatedAt = Utils.parseDateTime(data.optString("updated_at", Utils.getCurrentDatetime()));
        mLastSeen = Utils.getCurrentDatetime();
        mViewed = true;
    }

    public String getPermalink() {
        return mPermalink;
    }

    public void setPermalink(String permalink) {
        mPermalink = permalink;
    }

    public String getVideoCode() {
        return mVideoCode;
    }

    public void setVideoCode(String videoCode) {
        mVideoCode = videoCode;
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

    public boolean isViewed() {
        return mViewed;
    }

    public void setViewed(boolean viewed) {
        mViewed = viewed;
    }

    public boolean isOwner() {
        return mOwner;
    }

    public void setOwner(boolean owner) {
        mOwner = owner;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public String getLastSeen() {
        return mLastSeen;
    }

    public void setLastSeen(String lastSeen) {
        mLastSeen = lastSeen;
    }
}
