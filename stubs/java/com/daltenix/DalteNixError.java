// Stand-in for the outside AR SDK (not ours): an error handed to the app's listeners.
package com.daltenix;

public class DalteNixError {
    private final String mMessage;

    public DalteNixError(String message) {
        mMessage = message;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
