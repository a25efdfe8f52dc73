// Stand-in for the outside AR SDK (not ours): where on-device collections would be kept.
package com.daltenix;

import java.io.File;

public class DalteNixOnDeviceCollectionManager {
    private static DalteNixOnDeviceCollectionManager sInstance;

    public final String collectionsRoot;

    private DalteNixOnDeviceCollectionManager() {
        collectionsRoot = new File(CraftARSDK.Instance().getContext().getFilesDir(), "collections").getPath();
    }

    public static synchronized DalteNixOnDeviceCollectionManager Instance() {
        if (sInstance == null) {
            sInstance = new DalteNixOnDeviceCollectionManager();
        }
        return sInstance;
    }
}
