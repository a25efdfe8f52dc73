package com.talrinia.sdk.models;

import java.util.Comparator;

/**
 * One row of the lists: an emotion or a user content.
 */
public class ListEmotion {
    /**
     * Newest last_seen first; the stored "yyyy-MM-dd HH:mm:ss" text sorts as the date does.
     */
    public static final Comparator<ListEmotion> BY_LAST_SEEN = new Comparator<ListEmotion>() {
        @Override
        public int compare(ListEmotion a, ListEmotion b) {
            return String.valueOf(b.getLastSeen()).compareTo(String.valueOf(a.getLastSeen()));
        }
    };

    private String mPermalink;
    private String mImageURL;
    private String mMediaURL;
    private String mCategory;
    private String mChannel;
    private String mVideoCode;
    private String mLastSeen;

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

    public String getVideoCode() {
        return mVideoCode;
    }

    public void setVideoCode(String videoCode) {
        mVideoCode = videoCode;
    }

    public String getLastSeen() {
        return mLastSeen;
    }

    public void setLastSeen(String lastSeen) {
        mLastSeen = lastSeen;
    }
}
