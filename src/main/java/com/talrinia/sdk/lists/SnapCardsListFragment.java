/*
 * A fragment that lists the user's created content from the database, using EmotionsAdapter in
 * created mode, and shows an empty-state view when there is none. A swipe to refresh asks
 * AsyncFactory for user data. The list is reloaded only when the local broadcast
 * UPDATE_SNAPCARDS_LIST arrives, and the receiver is registered only between onStart and onStop.
 * That receiver also stops the refresh spinner. onAttach must store mContext before onViewCreated
 * and onStart use it.
 */
package com.talrinia.sdk.lists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrinia.sdk.R;
import com.talrinia.sdk.async.AsyncFactory;
import com.talrinia.sdk.database.DBHelper;
import com.talrinia.sdk.models.ListEmotion;
import com.talrinia.sdk.utils.Broadcasts;
import com.talrinia.sdk.utils.Utils;

import java.util.List;

public class SnapCardsListFragment extends Fragment {
    private DBHelper mDbHelper;
    private View mEmptyInfo;
    private Context mContext;
    private EmotionsAdapter mAdapter;
    private BroadcastReceiver mBroadcastReceiver;
    private SwipeRefreshLayout mRefreshLayout;

    public static SnapCardsListFragment instance() {
        return new SnapCardsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = DBHelper.instance(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sdk_fragment_snapcards_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mEmptyInfo = view.findViewById(R.id.empty_info);
        List<ListEmotion> emotions = mDbHelper.getAllCreatedUserContents();
        // The empty-state view is only made visible here; hiding it later is left to updateList.
        if (emotions.isEmpty()) {
            mEmptyInfo.setVisibility(View.VISIBLE);
        }
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setColorSchemeColors(Utils.getAccentColor(mContext));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            private long mLastRefreshMillis = 0;
            @Override
            public void onRefresh() {
                final long currentMillis = System.currentTimeMillis();
                // Refreshes within one second of the last accepted one are dropped. For example,
                // after a refresh at 10,000 ms, one at 10,600 ms (a 600 ms gap) stops the spinner
                // and returns, while one at 11,200 ms (a 1,200 ms gap) is accepted and becomes the
                // new reference. The first refresh always passes because the stored time starts at
                // 0.
                if (Math.abs(mLastRefreshMillis - currentMillis) < 1000) {
                    // Avoid getting user data on consecutive refresh user actions (within a 1-second range).
                    mRefreshLayout.setRefreshing(false);
                    return;
                } else {
                    mLastRefreshMillis = currentMillis;
                }
                // The spinner keeps running until the broadcast handler's updateList turns it off.
                AsyncFactory.getUserData(getContext(), false);
            }
        });

        RecyclerView list = view.findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.addItemDecoration(new ListDivider(view.getContext()));
        // The adapter keeps this same list, so later updates through updateItems change it in
        // place.
        mAdapter = EmotionsAdapter.forCreated(view.getContext(), emotions);
        list.setAdapter(mAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is built once and re-registered on every start, and the same instance is
        // unregistered in onStop.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The timer checks every 250 ms for 2 seconds and updates the list at most
                    // once, as soon as both fields are set; if they are still null when it ends,
                    // that broadcast causes no update.
                    if (mAdapter == null || mDbHelper == null) {
                        /*
                        If adapter or DB helper is still null, keep checking for up to 2 seconds
                        and update the list once both are available.
                         */
                        CountDownTimer timer = new CountDownTimer(2000, 250) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (mAdapter != null && mDbHelper != null) {
                                    updateList();
                                    cancel();
                                }
                            }

                            @Override
                            public void onFinish() {
                                // Empty.
                            }
                        };
                        timer.start();
                    } else {
                        updateList();
                    }
                }

                // Reloads from the database, shows or hides the empty view from updateItems'
                // result, and ends any running refresh, since a refresh's results come back
                // through this broadcast.
                private void updateList() {
                    List<ListEmotion> emotions = mDbHelper.getAllCreatedUserContents();
                    boolean isEmpty = mAdapter.updateItems(emotions);
                    mEmptyInfo.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    if (mRefreshLayout != null && mRefreshLayout.isRefreshing()) {
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            };
        }
        // This registration is paired with the unregister in onStop, so broadcasts are handled
        // only while the fragment is started.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver,
                new IntentFilter(Broadcasts.UPDATE_SNAPCARDS_LIST));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        }
    }
}
