// Stand-in for the outside AR SDK (not ours): the answer of a CRSConnect search.
package com.daltenix;

public interface NetworkCallback {
    void onResult(int status, String body);
}
