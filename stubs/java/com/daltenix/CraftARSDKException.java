// Stand-in for the outside AR SDK (not ours): the error its content and item parsing throws.
package com.daltenix;

public class CraftARSDKException extends Exception {
    public CraftARSDKException(int code, String message) {
        super(message);
    }
}
