// Stand-in for the outside AR SDK (not ours): makes the items of search results.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixItemFactory {
    private static DalteNixItemFactory sFactory = new DalteNixItemFactory();

    public static void setFactory(DalteNixItemFactory factory) {
        sFactory = factory;
    }

    public static DalteNixItem create(DalteNixCollection collection, JSONObject item) {
        return sFactory.itemFromJSON(collection, item);
    }

    protected DalteNixItem itemFromJSON(DalteNixCollection collection, JSONObject item) {
        return new DalteNixItem(collection, item);
    }
}
