// Stand-in for the outside AR SDK (not ours): a recognised item.
package com.daltenix;

import org.json.JSONObject;

/**
 * Reads uuid, name and custom from the JSON, ignoring the collection.
 */
public class DalteNixItem {
    private final String mItemId;
    private final String mItemName;
    private final String mCustom;

    public DalteNixItem(DalteNixCollection collection, JSONObject item) {
        mItemId = item.optString("uuid");
        mItemName = item.optString("name");
        mCustom = item.optString("custom");
    }

    public String getItemId() {
        return mItemId;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getCustom() {
        return mCustom;
    }

    public boolean isAR() {
        return this instanceof DalteNixItemAR;
    }
}
