// Stand-in for the outside AR SDK (not ours): makes a DalteNixItemAR for an item with AR content.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixItemARFactory extends DalteNixItemFactory {
    @Override
    protected DalteNixItem itemFromJSON(DalteNixCollection collection, JSONObject item) {
        if (item.optJSONObject("content") != null) {
            return new DalteNixItemAR(collection, item);
        }
        return super.itemFromJSON(collection, item);
    }
}
