// Stand-in for the outside AR SDK (not ours): makes an item's contents with the installed factory.
package com.daltenix;

import org.json.JSONObject;

public abstract class DalteNixContentFactoryBase {
    private static DalteNixContentFactoryBase sFactory;

    public static void setFactory(DalteNixContentFactoryBase factory) {
        sFactory = factory;
    }

    public static DalteNixContentBase createContent(JSONObject contentDescriptor) throws CraftARSDKException {
        return sFactory.contentFromJSONObject(contentDescriptor);
    }

    protected abstract DalteNixContentBase contentFromJSONObject(JSONObject contentDescriptor) throws CraftARSDKException;
}
