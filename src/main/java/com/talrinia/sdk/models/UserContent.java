package com.talrinia.sdk.models;

import com.talrinia.sdk.utils.Utils;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * A user's content of a locked collection, as stored in the user_contents table.
 */
public class UserContent extends ListEmotion {
    /**
     * Newest updated_at first; the stored "yyyy-MM-dd HH:mm:ss" text sorts as the date does.
     */
    public static final Comparator<UserContent> BY_LAST_UPDATED = new Comparator<UserContent>() {
        @Override
        public int compare(UserContent a, UserContent b) {
            return String.valueOf(b.getUpdatedAt()).compareTo(String.valueOf(a.getUpdatedAt()));
        }
    };

    private boolean mViewed;
    private boolean mOwner;
    private String mUpdatedAt;

    public UserContent() {
    }

    /**
     * Reads a recognised item's custom data; a scanned content is viewed, and seen now.
     */
    public UserContent(JSONObject data) {
        super(data);
        mUpdatedAt = Utils.parseDateTime(data.optString("updated_at", Utils.getCurrentDatetime()));
        mViewed = true;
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
}
