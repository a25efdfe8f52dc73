/*
 * Before delegating to the parent factory, the video URL in a video content descriptor is swapped
 * for a cached local file if one exists; otherwise caching of the remote URL is started.
 */
package com.daltenix;

import android.text.TextUtils;

import com.talrinia.sdk.provider.VideoCacheManager;
import com.talrinia.sdk.utils.PathUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheContentFactory extends DalteNixContentFactory{

    @Override
    protected DalteNixContent contentFromJSONObject(JSONObject contentDescriptor) throws CraftARSDKException {
        // Content type 1 is video
        boolean shouldCache = DalteNixContent.contentTypeFromJSON(contentDescriptor) == 1;
        if(shouldCache){
            String videoUrl = contentDescriptor.optString("video_url").trim();
            // Empty URLs and URLs that are not videos pass through unchanged.
            if (!TextUtils.isEmpty(videoUrl) && PathUtils.isVideo(videoUrl)) {
                File cachedVideo = VideoCacheManager.fileFromPath(videoUrl);
                if (cachedVideo != null) {
                    try {
                        // The descriptor is edited in place, so the parent factory builds the
                        // content from the local path; if the put fails, the remote URL stays.
                        contentDescriptor.putOpt("video_url", cachedVideo.getAbsolutePath());
                    } catch (JSONException e) {}
                } else {
                    // This content is still built with the remote URL.
                    VideoCacheManager.save(videoUrl);
                }
            }
        }
        return super.contentFromJSONObject(contentDescriptor);
    }

}
