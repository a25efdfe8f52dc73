// Stand-in for the outside AR SDK (not ours): one result of a cloud search.
package com.daltenix;

public class DalteNixResult {
    private final DalteNixItem mItem;

    public DalteNixResult(DalteNixItem item) {
        mItem = item;
    }

    public DalteNixItem getItem() {
        return mItem;
    }
}
