/*
 * Sets the SDK's version, codename and log tag once, when the class is first initialized; setup()
 * then installs the item and content factories that later build AR items and contents.
 */
package com.daltenix;

/*package-private*/ class BuildSetup {

    private static String[] S5BuildModels = new String[]{
        "SM-G900F",
        "SM-G900I",
        "SM-G900K",
        "SM-G900L",
        "SM-G900S",
        "SM-G900M",
        "SM-G900A",
        "SM-G900T",
        "SM-G900W8"
    };

    private static String[] ACE4BuildModels = new String[]{
        "SM-G313M",
        "SM-G310A",
        "SM-G310H",
        "SM-G357FZ"
    };

    static {
        Build.VERSION_MAJOR_CODE = 5;
        Build.SDK_CODENAME = "ARSDK";
        Build.SDK_VERSION = "ARSDK-5";
        Build.autoReleaseCameraBuffer = false;
        CLog.TAG = "DalteNix Augmented Reality SDK 5.1.0";
    }

    public static void setup(){
        // Calling setup() initializes the class first, so the version fields are set before these
        // factories are installed.
        DalteNixItemFactory.setFactory(new DalteNixItemARFactory());
        DalteNixContentFactoryBase.setFactory(new DalteNixContentFactory());
    }

}
