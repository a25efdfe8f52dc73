// Stand-in for the outside AR SDK (not ours): taps on AR contents.
package com.daltenix;

public interface DalteNixTouchEventInterface {
    interface OnContentClickListener {
        void onClick(DalteNixContent content);
    }
}
