// Stand-in for the outside AR SDK (not ours): answer to DalteNixCloudRecognition.setCollection.
package com.daltenix;

public interface SetCloudCollectionListener {
    void collectionReady();

    void setCollectionFailed(DalteNixError error);
}
