// Stand-in for the outside AR SDK (not ours): receives the cloud search answers on the main thread.
package com.daltenix;

import java.util.ArrayList;

public interface DalteNixSearchResponseHandler {
    void searchResults(ArrayList<DalteNixResult> results, long searchTimeMs, int requestId);

    void searchFailed(DalteNixError error, int requestId);
}
