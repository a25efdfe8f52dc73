// Stand-in for the outside AR SDK (not ours): where the finder sends camera frames.
package com.daltenix;

public interface DalteNixSearchController {
    void search(byte[] frame);
}
