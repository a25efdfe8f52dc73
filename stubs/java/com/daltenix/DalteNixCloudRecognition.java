// Stand-in for the outside AR SDK (not ours): the cloud recognition client. A frame's search goes
// through the app's CRSConnect on a background thread, one request at a time; the answer
// {"results":[{"score":..,"item":{..}}]} comes back to the handler on the main thread.
package com.daltenix;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches one frame at a time: a frame is dropped while a search is pending or before both a
 * collection and a CRSConnect are set. The request runs on a new thread and its answer is posted
 * to the main thread, which clears the busy flag, then reports a non-200 status or unparsable body
 * as searchFailed, else builds one result per entry through the item factory. Request ids count up
 * from 1.
 */
public class DalteNixCloudRecognition {
    private static DalteNixCloudRecognition sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CRSConnect mCRSConnect;
    private DalteNixSearchResponseHandler mResponseHandler;
    private DalteNixCollection mCollection;
    private boolean mSearching;
    private int mRequestId;

    private final DalteNixSearchController mSearchController = new DalteNixSearchController() {
        @Override
        public void search(byte[] frame) {
            searchFrame(frame);
        }
    };

    public static synchronized DalteNixCloudRecognition Instance() {
        if (sInstance == null) {
            sInstance = new DalteNixCloudRecognition();
        }
        return sInstance;
    }

    public void setCRSConnect(CRSConnect crsConnect) {
        mCRSConnect = crsConnect;
    }

    public void setDalteNixSearchResponseHandler(DalteNixSearchResponseHandler handler) {
        mResponseHandler = handler;
    }

    public DalteNixSearchController getSearchController() {
        return mSearchController;
    }

    public void setCollection(final String token, final SetCloudCollectionListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token)) {
                    listener.setCollectionFailed(new DalteNixError("No collection token"));
                } else {
                    mCollection = new DalteNixCollection(token);
                    listener.collectionReady();
                }
            }
        });
    }

    private void searchFrame(byte[] frame) {
        if (mSearching || mCollection == null || mCRSConnect == null) {
            return;
        }
        mSearching = true;
        final int requestId = ++mRequestId;
        final DalteNixCollection collection = mCollection;
        final CRSConnect connect = mCRSConnect;
        final SearchParams params = new SearchParams();
        params.image = frame;
        params.token = collection.getToken();
        params.appID = CraftARSDK.Instance().getContext().getPackageName();
        params.sdkVersion = Build.SDK_VERSION;
        params.embedCustom = true;
        params.embedTrackingData = true;
        final long start = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connect.search(params, new NetworkCallback() {
                        @Override
                        public void onResult(int status, String body) {
                            answer(collection, status, body, System.currentTimeMillis() - start, requestId);
                        }
                    });
                } catch (IOException e) {
                    answer(collection, -1, e.toString(), 0, requestId);
                }
            }
        }).start();
    }

    private void answer(final DalteNixCollection collection, final int status, final String body,
                        final long searchTimeMs, final int requestId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mSearching = false;
                if (mResponseHandler == null) {
                    return;
                }
                if (status != 200) {
                    mResponseHandler.searchFailed(new DalteNixError(status + ": " + body), requestId);
                    return;
                }
                ArrayList<DalteNixResult> results = new ArrayList<>();
                try {
                    JSONArray list = new JSONObject(body).getJSONArray("results");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i).getJSONObject("item");
                        results.add(new DalteNixResult(DalteNixItemFactory.create(collection, item)));
                    }
                } catch (Exception e) {
                    mResponseHandler.searchFailed(new DalteNixError("Bad answer: " + e.getMessage()), requestId);
                    return;
                }
                mResponseHandler.searchResults(results, searchTimeMs, requestId);
            }
        });
    }
}
