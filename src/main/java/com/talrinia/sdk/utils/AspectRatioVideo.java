/*
 * Sizes a video view to its video's width-to-height ratio. Setting a URI reads the video's pixel
 * size at once through a metadata retriever, from metadata or else from the first frame. The size
 * is marked loaded only when both sides are positive. Measuring then fits that ratio inside the
 * space the parent offers, and uses the stock measurement while no size is known.
 */
package com.talrinia.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link VideoView} that measures itself to the video's aspect ratio.
 */
public class AspectRatioVideo extends VideoView {

    private static final String TAG = "AspectRatioVideo";

    /**
     * Pixel size of the current video, -1 until read; it is only used while mMetadataLoaded is
     * true.
     */
    private int mVideoWidth = -1;
    private int mVideoHeight = -1;

    private boolean mMetadataLoaded = false;

    public AspectRatioVideo(Context context) {
        this(context, null);
    }

    public AspectRatioVideo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        super.setVideoURI(uri, headers);
        // Reads the size synchronously on the calling thread, after the URI is handed to the base
        // view.
        fetchVideoSize(uri, headers);
    }

    @SuppressWarnings("ConstantConditions")
    private void fetchVideoSize(Uri uri, @Nullable Map<String, String> headers) {
        MediaMetadataRetriever retriever = null;
        // A new video starts with no size, so an earlier video's size is not kept.
        mVideoWidth = -1;
        mVideoHeight = -1;
        mMetadataLoaded = false;
        try {

            String scheme = uri.getScheme();
            // A switch on a null string would throw, so a URI without a scheme is mapped to the
            // empty string and lands in the default branch.
            if (scheme == null) scheme = "";

            retriever = new MediaMetadataRetriever();
            // Network URIs pass the request headers, or an empty map if there are none. File and
            // content URIs are opened through the context, and any other URI is treated as a path
            // string.
            switch (scheme) {
                case "http":
                case "https":
                    retriever.setDataSource(uri.toString(),
                            headers == null ? new HashMap<String, String>(0) : headers);
                    break;
                case "file":
                case "content":
                    retriever.setDataSource(getContext(), uri);
                    break;
                default:
                    retriever.setDataSource(uri.toString());
                    break;
            }

            // parseInt throws NumberFormatException for a null or non-numeric value. The fields
            // it does not reach stay -1, and the frame fallback below decides.
            try {

                mVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            } catch (NumberFormatException ignored) {
            }

            // Fall back to the first frame when metadata is missing
            if (mVideoWidth <= 0 || mVideoHeight <= 0) {
                Bitmap bitmap = retriever.getFrameAtTime();
                if (bitmap != null) {
                    mVideoWidth = bitmap.getWidth();
                    mVideoHeight = bitmap.getHeight();
                }
            }

            if (mVideoWidth > 0 && mVideoHeight > 0) {
                mMetadataLoaded = true;
            }
        } catch (Exception ex) {
            // A retrieval failure is only logged; the view then measures like a plain video view.
            Log.e(TAG, "Could not retrieve video metadata", ex);
        } finally {
            if (retriever != null) {
                // Newer SDKs declare release() as throwing IOException.
                try {
                    retriever.release();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMetadataLoaded) {
            // getDefaultSize takes the spec's size unless the spec is unspecified, in which case
            // the video's own size is used.
            int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
            int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
            // Cross-multiplying compares the box's height-to-width ratio with the video's without
            // dividing. For a 1920x1080 video in a 1080x1920 box, 1920*1920 exceeds 1080*1080, so
            // height becomes 1080*1080/1920 = 607 in integer math.
            if (mVideoWidth * height > width * mVideoHeight) {
                // too tall, shrink height
                height = width * mVideoHeight / mVideoWidth;
            } else if (mVideoWidth * height < width * mVideoHeight) {
                // too wide, shrink width
                width = height * mVideoWidth / mVideoHeight;
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
