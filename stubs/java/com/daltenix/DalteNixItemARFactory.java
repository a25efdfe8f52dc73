// Stand-in for the outside AR SDK (not ours): makes a DalteNixItemAR for an item with AR content,
// with its contents, so that a search result's contents can be set up before it is tracked.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixItemARFactory extends DalteNixItemFactory {
    @Override
    protected DalteNixItem itemFromJSON(DalteNixCollection collection, JSONObject item) {
        if (item.optJSONObject("content") != null) {
            DalteNixItemAR itemAR = new DalteNixItemAR(collection, item);
            itemAR.instantiateContents();
            return itemAR;
        }
        return super.itemFromJSON(collection, item);
    }
}
