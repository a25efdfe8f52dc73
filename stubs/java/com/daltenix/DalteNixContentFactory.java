// Stand-in for the outside AR SDK (not ours): type 1 is a video, any other type a plain content.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentFactory extends DalteNixContentFactoryBase {
    @Override
    protected DalteNixContent contentFromJSONObject(JSONObject contentDescriptor) throws CraftARSDKException {
        if (DalteNixContent.contentTypeFromJSON(contentDescriptor) == 1) {
            return new DalteNixContentVideo(contentDescriptor);
        }
        return new DalteNixContent(contentDescriptor);
    }
}
