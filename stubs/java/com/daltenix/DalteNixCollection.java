// Stand-in for the outside AR SDK (not ours): a cloud collection, known by its token.
package com.daltenix;

public class DalteNixCollection {
    private final String mToken;

    public DalteNixCollection(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * A cloud collection is keyed by its token.
     */
    public String getPublicKey() {
        return mToken;
    }

    /**
     * Only an on-device collection has a local folder.
     */
    public String getLocalPath() {
        return null;
    }
}
