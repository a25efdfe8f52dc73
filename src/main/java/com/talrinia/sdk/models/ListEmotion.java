package com.talrinia.sdk.models;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * One row of the lists: an emotion, or a user content with its video code.
 */
public class ListEmotion extends Emotion {
    /**
     * Newest last_seen first; the stored "yyyy-MM-dd HH:mm:ss" text sorts as the date does.
     */
    public static final Comparator<ListEmotion> BY_LAST_SEEN = new Comparator<ListEmotion>() {
        @Override
        public int compare(ListEmotion a, ListEmotion b) {
            return String.valueOf(b.getLastSeen()).compareTo(String.valueOf(a.getLastSeen()));
        }
    };

    private String mVideoCode;

    public ListEmotion() {
    }

    ListEmotion(JSONObject data) {
        super(data);
        mVideoCode = data.optString("secure_code");
    }

    public String getVideoCode() {
        return mVideoCode;
    }

    public void setVideoCode(String videoCode) {
        mVideoCode = videoCode;
    }
}
