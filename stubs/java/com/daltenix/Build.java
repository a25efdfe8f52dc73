// Stand-in for the outside AR SDK (not ours): its build constants, filled in by BuildSetup.
package com.daltenix;

public class Build {
    public static int VERSION_MAJOR_CODE;
    public static String SDK_CODENAME;
    public static String SDK_VERSION;
    public static boolean autoReleaseCameraBuffer = true;

    private Build() {
    }
}
