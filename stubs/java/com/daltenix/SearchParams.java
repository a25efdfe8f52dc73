// Stand-in for the outside AR SDK (not ours): what one cloud search asks for.
package com.daltenix;

public class SearchParams {
    public byte[] image;
    public String token;
    public String appID;
    public String sdkVersion;
    public boolean requestBoundingBoxes;
    public boolean embedCustom;
    public boolean embedTrackingData;
}
