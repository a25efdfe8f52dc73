// Stand-in for the outside AR SDK (not ours): the connection a cloud search goes through.
package com.daltenix;

import java.io.IOException;

public abstract class CRSConnect {
    public abstract void search(SearchParams params, NetworkCallback callback) throws IOException;
}
