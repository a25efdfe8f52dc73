/*
 * Runs a portrait camera screen that sends camera frames to cloud image recognition over one photo
 * collection, then overlays and tracks the matched AR item with clickable video and link contents.
 * onCreate reads the collection from the launch extras and configures the async helper.
 * onPostCreate builds the UI, initializes recognition and tracking, and starts scanning, while
 * onPreviewStarted sets the collection and starts the finder again once it is ready. searchResults
 * stores the match's custom JSON as an Emotion or UserContent row, may divert to a fullscreen
 * video or the browser, and otherwise wires click handlers on the item's contents before adding it
 * to tracking. Losing tracking, the refresh button and returning from the fullscreen player all
 * call scan, which pulses the frame and restarts the finder. In locked-collection mode a code
 * entry panel is shown, only one item is tracked at a time, and local broadcasts received between
 * onResume and onPause update the screen.
 */
package com.talrinia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltenix.CLog;
import com.daltenix.CacheContentFactory;
import com.daltenix.CloudCRSConnect;
import com.daltenix.DalteNixActivityCompat;
import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.DalteNixContent;
import com.daltenix.DalteNixContentBase;
import com.daltenix.DalteNixContentFactory;
import com.daltenix.DalteNixContentVideo;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixItem;
import com.daltenix.DalteNixItemAR;
import com.daltenix.DalteNixResult;
import com.daltenix.CraftARSDK;
import com.daltenix.DalteNixSearchResponseHandler;
import com.daltenix.DalteNixTouchEventInterface;
import com.daltenix.DalteNixTracking;
import com.daltenix.SetCloudCollectionListener;
import com.talrinia.sdk.async.AsyncFactory;
import com.talrinia.sdk.database.DBHelper;
import com.talrinia.sdk.models.Emotion;
import com.talrinia.sdk.models.UserContent;
import com.talrinia.sdk.utils.Broadcasts;
import com.talrinia.sdk.utils.PathUtils;
import com.talrinia.sdk.utils.Prefs;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Our main camera activity
 */
public class EmotionsARCamera extends DalteNixActivityCompat implements DalteNixSearchResponseHandler
{
    private static final String TAG = EmotionsARCamera.class.getSimpleName();

    /**
     * Required intent extra naming the collection; onCreate throws IllegalArgumentException when
     * it is absent or empty.
     */
    public static final String EXTRA_PHOTO_COLLECTION = "EXTRA_PHOTO_COLLECTION";
    /**
     * Optional boolean extra, false by default, that switches on the code panel, single-item
     * tracking and UserContent storage instead of Emotion storage.
     */
    public static final String EXTRA_LOCKED_COLLECTION = "EXTRA_LOCKED_COLLECTION";
    /**
     * Optional code shown on start in locked mode and saved under Prefs TARGET_CODE until
     * onDestroy removes it.
     */
    public static final String EXTRA_FIRST_CODE = "EXTRA_FIRST_CODE";

    /**
     * Shared by AsyncFactory.setup and the CloudCRSConnect used for recognition.
     */
    private static final String SECURITY_TOKEN = "YOUR_SECURITY_TOKEN";

    /**
     * Code panel slide time in ms, and also the minimum gap between accepted show/hide clicks.
     */
    private static final int ANIM_DURATION = 400;
    /**
     * Used as both the duration and the start delay of the arrow flip, so the flip runs in the
     * second half of the 400 ms slide.
     */
    private static final int SHORT_ANIM_DURATION = 200;
    /**
     * Length in ms of one half-cycle of the frame pulse.
     */
    private static final int LONG_ANIM_DURATION = 500;

    /**
     * Request code that lets onActivityResult recognise a return from FullScreenVideoActivity.
     */
    private static final int FULLSCREEN_INTENT = 53425;

    /**
     * Degrees added to the arrow's X rotation on each toggle, so two toggles bring it back to its
     * starting angle.
     */
    private static final int ROTATION_ANIM_VALUE = 180;
    /**
     * Fraction of the code panel's height it slides down when hidden; for example, a 200 px panel
     * moves 126 px, so part of it stays visible.
     */
    private static final float TRANSLATION_ANIM_VALUE = 0.63f;

    /**
     * Longest code shown unshortened in the current code view.
     */
    private static final int CODE_MAX_LENGTH = 15;

    private Context mContext;
    private Prefs mPrefs;
    private boolean mLockedCollection = false;
    private String mPhotoCollection;
    private CraftARSDK mCraftARSDK;
    private DalteNixCloudRecognition mCloudRecognition;
    private DalteNixTracking mDalteNixTracking;
    /**
     * Id of the item last added to tracking; searchResults skips a result with this id, and
     * clearTracking resets it.
     */
    private String mLastItemID = null;

    private ImageView mCameraFrame;
    private Animation mFrameAnimation;
    private View mShowHideCodeInput;
    /**
     * Starts true because the panel is visible on launch; it is flipped only in the show/hide
     * click listener, and the other paths go through that listener with callOnClick.
     */
    private boolean mShowingTargetCodeBox = true;

    private TextView mCurrentCodeView;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // we don't need the action bar
        getTheme().applyStyle(R.style.NoActionBar, true);

        // force portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The assignment inside the condition fills mPhotoCollection; a missing bundle, an empty
        // bundle, or a missing or empty value all fail before any SDK set-up.
        if(extras == null || extras.isEmpty() || TextUtils.isEmpty(mPhotoCollection = extras.getString(EXTRA_PHOTO_COLLECTION, "")))
        {
            throw new IllegalArgumentException("must provide at least EmotionsARCamera.EXTRA_PHOTO_COLLECTION with a valid value");
        }

        // Read only after the collection check passes; an absent extra means unlocked mode.
        mLockedCollection = extras.getBoolean(EXTRA_LOCKED_COLLECTION, false);

        // Runs before any other AsyncFactory call made by this activity, so those calls see this
        // collection and token.
        AsyncFactory.setup(mPhotoCollection, SECURITY_TOKEN);

        mContext = this;

        mPrefs = Prefs.instance(mContext);

        // Silences the recognition library's CLog output at every level; this class's own
        // android.util.Log calls are unaffected.
        CLog.showInfoLogs = false;
        CLog.showWarningLogs = false;
        CLog.showErrorLogs = false;
        CLog.showWTFLogs = false;
    }

    @Override
    public void onPostCreate()
    {
        // The layout is inflated here rather than in onCreate, so every findViewById below depends
        // on this line coming first.
        setContentView(R.layout.sdk_camera);

        // The receiver set up in onResume reacts to SHOW_APP_INFO by revealing the info button.
        AsyncFactory.getAppInfo(this);

        mCameraFrame = findViewById(R.id.frame);

        View closeButton = findViewById(R.id.close);
        View refreshButton = findViewById(R.id.refresh);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            // Debounce state is kept per listener; starting at 0 means the first click is
            // accepted.
            private long mLastRefreshMillis = 0;
            private static final int REFRESH_TIMEOUT = 2000;

            @Override
            public void onClick(View view) {
                long currentTimeMillis = System.currentTimeMillis();
                // A click within 2 s of the last accepted one is dropped; for example, clicks at
                // 10000 and 11500 ms differ by 1500, so the second is ignored.
                if(Math.abs(currentTimeMillis - mLastRefreshMillis) > REFRESH_TIMEOUT)
                {
                    mLastRefreshMillis = currentTimeMillis;
                    // Clearing first drops the tracked item and mLastItemID, so the new scan can
                    // find and track the same target again.
                    clearTracking();
                    scan();
                }
            }
        });

        // Only locked mode assigns mCurrentCodeView and mShowHideCodeInput and makes the code
        // boxes visible.
        if(mLockedCollection)
        {
            mCurrentCodeView = findViewById(R.id.current_code);

            mShowHideCodeInput = findViewById(R.id.btn_show_hide_code_input);

            final View codeInputWrapper = findViewById(R.id.code_input_wrapper);

            Bundle extras = getIntent().getExtras();
            if(extras != null)
            {
                String firstCode = extras.getString(EXTRA_FIRST_CODE, "");
                if(!TextUtils.isEmpty(firstCode))
                {
                    setCurrentCode(firstCode);

                    // The saved code is removed again in onDestroy.
                    mPrefs.put(Prefs.keys.TARGET_CODE, firstCode);
                }
            }

            final EditText codeInput = findViewById(R.id.code_input);
            codeInput.setSingleLine(true);

            final View checkCode = findViewById(R.id.check_code);
            checkCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Codes are lowercased and trimmed before the check, so " AbC " is sent as
                    // "abc"; a blank entry sends nothing but still hides the keyboard.
                    String code = codeInput.getText().toString().toLowerCase().trim();
                    if(!TextUtils.isEmpty(code))
                    {
                        // This only starts the check; the shown code changes when
                        // CHECK_CODE_SUCCESS reaches the receiver registered in onResume.
                        AsyncFactory.checkVideoCode(mContext, code);

                        codeInput.setText(null);

                        clearTracking();
                    }

                    // hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if(imm != null)
                    {
                        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                    }
                }
            });

            codeInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Enter is acted on at key-up only, so one press triggers one check; returning
                    // false lets the EditText handle the key as usual.
                    if(keyEvent.getAction() == KeyEvent.ACTION_UP)
                    {
                        if(keyCode == KeyEvent.KEYCODE_ENTER)
                        {
                            checkCode.callOnClick();
                        }
                    }

                    return false;
                }
            });

            mShowHideCodeInput.setOnClickListener(new View.OnClickListener() {
                private long mLastClickMillis = 0;

                @Override
                public void onClick(View view) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Clicks during the 400 ms slide are ignored so that the flag and the running
                    // animations stay in step.
                    if(Math.abs(currentTimeMillis - mLastClickMillis) > ANIM_DURATION)
                    {
                        if (mShowingTargetCodeBox)
                        {
                            hideCodeInput();
                        }
                        else
                        {
                            showCodeInput();
                        }

                        // The flag flips only when a click is accepted, so it names the state the
                        // panel is animating towards.
                        mShowingTargetCodeBox = !mShowingTargetCodeBox;

                        mLastClickMillis = currentTimeMillis;
                    }
                }

                private void hideCodeInput()
                {
                    // translationY is absolute, so repeating a hide leaves the panel at the same
                    // offset, and translationY(0) in showCodeInput restores it exactly.
                    codeInputWrapper.animate()
                                    .setDuration(ANIM_DURATION)
                                    .translationY(codeInputWrapper.getHeight() * TRANSLATION_ANIM_VALUE);

                    // rotationXBy adds to the current angle, and the 200 ms delay makes the arrow
                    // turn in the second half of the slide.
                    mShowHideCodeInput.animate()
                                      .setDuration(SHORT_ANIM_DURATION)
                                      .setStartDelay(SHORT_ANIM_DURATION)
                                      .rotationXBy(ROTATION_ANIM_VALUE);

                }

                private void showCodeInput()
                {
                    codeInputWrapper.animate()
                                    .setDuration(ANIM_DURATION)
                                    .translationY(0);

                    mShowHideCodeInput.animate()
                                      .setDuration(SHORT_ANIM_DURATION)
                                      .setStartDelay(SHORT_ANIM_DURATION)
                                      .rotationXBy(ROTATION_ANIM_VALUE);
                }
            });

            findViewById(R.id.current_code_box).setVisibility(View.VISIBLE);

            codeInputWrapper.setVisibility(View.VISIBLE);

            // simulate the animation on starting since normally we start with the code input shown
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The panel starts visible, so this posted click runs the hide animation and
                    // sets mShowingTargetCodeBox to false on a later pass of the main thread's
                    // message queue.
                    mShowHideCodeInput.callOnClick();
                }
            });
        }

        // Recognition set-up must come before scan, which calls startFinder on mCraftARSDK.
        initializeCloudRecognition();

        scan();
    }

    private void initializeCloudRecognition()
    {
        // Set-up order is SDK init, content factory, cloud recognition with its connection and
        // this activity as result handler, camera capture, search controller, and then tracking.
        mCraftARSDK = CraftARSDK.Instance();
        mCraftARSDK.init(mContext);

        // Contents of recognised items are created through CacheContentFactory.
        DalteNixContentFactory.setFactory(new CacheContentFactory());

        mCloudRecognition = DalteNixCloudRecognition.Instance();
        CloudCRSConnect crsConnect = new CloudCRSConnect(mContext, SECURITY_TOKEN);
        mCloudRecognition.setCRSConnect(crsConnect);
        mCloudRecognition.setDalteNixSearchResponseHandler(this);

        mCraftARSDK.startCapture(this);

        mCraftARSDK.setSearchController(mCloudRecognition.getSearchController());

        mDalteNixTracking = DalteNixTracking.Instance();

        if(mLockedCollection)
        {
            mDalteNixTracking.setMaxItemsTrackedSimultaneously(1);
        }

        mDalteNixTracking.setTrackingEventsHandler(new DalteNixTracking.TrackingEventsHandler()
        {
            @Override
            public void trackingLost(DalteNixItemAR itemAR)
            {
                // Every video content of the lost item is paused; other content types are left as
                // they are.
                for (DalteNixContentBase content : itemAR.getContents())
                {
                    DalteNixContent c = (DalteNixContent) content;

                    switch (c.mType)
                    {
                        case 1: // video content
                        {
                            DalteNixContentVideo video = (DalteNixContentVideo) c;
                            video.pause();
                        }
                        break;

                        default:
                            break;
                    }
                }

                // start scanning again
                scan();
            }

            @Override
            public void trackingStarted(DalteNixItemAR itemAR)
            {
                // Stops the pulsing started by scan and tints the frame green to show a lock.
                mCameraFrame.clearAnimation();
                mCameraFrame.setColorFilter(ContextCompat.getColor(mContext, R.color.sdk_green));

                // Hides the code panel on a match only while it is showing, so a match never
                // reopens it.
                if(mLockedCollection && mShowingTargetCodeBox)
                {
                    mShowHideCodeInput.callOnClick(); // hide code input since we have a match
                }
            }

            @Override
            public void trackingTimeoutOver()
            {
            }
        });

        // Start tracking by default
        mDalteNixTracking.startTracking();
    }

    /**
     * Removes every tracked item and forgets the last added item id, so the next search may add
     * the same item again; it leaves tracking untouched while it is not yet set up.
     */
    private void clearTracking()
    {
        if(mDalteNixTracking != null)
        {
            mDalteNixTracking.removeAllItems();
        }

        if(!TextUtils.isEmpty(mLastItemID))
        {
            mLastItemID = null;
        }
    }

    private void scan()
    {
        // initialize the frame animation if it doesn't exist
        if(mFrameAnimation == null)
        {
            // Built once and reused by later scan calls.
            mFrameAnimation = new Animation() {
                private static final int MARGIN = -50;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The margin runs linearly from 0 to -50 and back; at interpolatedTime 0.5 it
                    // is round(-25) = -25, so the frame spreads 25 px past its bounds on each
                    // side.
                    int newMargin = Math.round(MARGIN * interpolatedTime);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCameraFrame.getLayoutParams();

                    params.setMargins(newMargin, newMargin, newMargin, newMargin);

                    mCameraFrame.setLayoutParams(params);
                }
            };
            mFrameAnimation.setInterpolator(new LinearInterpolator());
            mFrameAnimation.setDuration(LONG_ANIM_DURATION);
            mFrameAnimation.restrictDuration(LONG_ANIM_DURATION);
            // Repeats forever, reversing each time, so the frame swells and shrinks until
            // clearAnimation in trackingStarted.
            mFrameAnimation.setRepeatCount(Animation.INFINITE);
            mFrameAnimation.setRepeatMode(Animation.REVERSE);
        }

        // make sure we clear the color filter
        mCameraFrame.clearColorFilter();

        mCameraFrame.startAnimation(mFrameAnimation);

        mCraftARSDK.startFinder();
    }

    /**
     * Codes over 15 characters are cut to 14 plus an ellipsis, which keeps 15 characters; for
     * example, a 20-character code shows its first 14 characters and then "…".
     */
    private void setCurrentCode(String code)
    {
        String text = code.length() > CODE_MAX_LENGTH ? code.substring(0, CODE_MAX_LENGTH - 1) + "\u2026" : code;

        mCurrentCodeView.setText(text);
    }

    //Activity callback when there is a result from the search
    @Override
    public void searchResults(ArrayList<DalteNixResult> resultList, long searchTimeMs, int requestId)
    {
        // Only the first result is used. The finder stops for an AR item, and starts again if its
        // custom data cannot be read or tracking rejects it.
        if (resultList.size() > 0)
        {
            DalteNixResult result = resultList.get(0);
            DalteNixItem actualItem = result.getItem();

            // Results whose item is missing or not AR are ignored, and the finder keeps running.
            if (null != actualItem && actualItem.isAR())
            {
                // the search was successful so we can stop the finder
                mCraftARSDK.stopFinder();

                JSONObject data;
                try
                {
                    // Everything below reads keys from this object with optString, which gives ""
                    // for a missing key.
                    data = new JSONObject(actualItem.getCustom());

                    Log.i(TAG, "data: " + data.toString());
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Could not parse fields item custom data into JSON", e);
                    // Scanning goes on, as for a result that is not an AR item.
                    mCraftARSDK.startFinder();
                    return;
                }

                final DBHelper db = DBHelper.instance(mContext);

                // Assigned exactly once on each branch so the click listeners below can capture
                // it; null means no row was stored, and events are then sent without a permalink.
                final String permalink;

                if(!mLockedCollection)
                {
                    // Only the value "true", after lowercasing and trimming, marks multi-content
                    // data, which is not stored as an Emotion.
                    String multicontent = data.optString("multicontent").toLowerCase().trim();
                    if(!multicontent.equals("true"))
                    {
                        Emotion emotion = new Emotion(data);

                        permalink = emotion.getPermalink();

                        // Upserts by permalink: an existing row is updated, otherwise a new one is
                        // added.
                        if (db.emotionExists(permalink))
                        {
                            db.updateEmotion(emotion);
                        }
                        else
                        {
                            db.addEmotion(emotion);
                        }
                    }
                    else
                    {
                        permalink = null;
                    }
                }
                else
                {
                    UserContent uc = new UserContent(data);

                    // Content without a video code, including the literal text "null", is not
                    // stored and gets a null permalink.
                    if(!TextUtils.isEmpty(uc.getVideoCode()) && !uc.getVideoCode().equals("null"))
                    {
                        permalink = uc.getPermalink();
                        if(db.userContentExists(permalink))
                        {
                            db.updateUserContent(uc);
                        }
                        else
                        {
                            db.addUserContent(uc);
                        }
                    }
                    else
                    {
                        permalink = null;
                    }
                }

                // Flags are matched as lowercase substrings, so "FullScreen,BrowserLink" sets
                // both; fullscreen is tried first, and browserlink runs only if the video path is
                // empty or not a video.
                String extrainfo = data.optString("extrainfo").toLowerCase();

                if(extrainfo.contains("fullscreen"))
                {
                    String videoFilePath = data.optString("video");

                    if(!TextUtils.isEmpty(videoFilePath) && PathUtils.isVideo(videoFilePath))
                    {
                        // Returns with the finder stopped and nothing tracked; onActivityResult
                        // restarts scanning when the player closes.
                        fullScreenIntent(videoFilePath);

                        return;
                    }
                }

                if(extrainfo.contains("browserlink"))
                {
                    String url = data.optString("browser_link_url");

                    if(!TextUtils.isEmpty(url))
                    {
                        // Returns with the finder stopped and the item not added to tracking.
                        openBrowser(url);

                        return;
                    }
                }

                // The cast relies on the isAR check above.
                final DalteNixItemAR item = (DalteNixItemAR) actualItem;

                // A repeat of the item already added to tracking is dropped, so its existing
                // contents and listeners stay in place.
                if(!TextUtils.isEmpty(mLastItemID) && mLastItemID.equals(item.getItemId()))
                {
                    return;
                }

                // Holds the most recent video content seen in the loop; a PLAY_PAUSE link controls
                // the video listed before it.
                DalteNixContentVideo tmpVideoContent = null;

                for(DalteNixContentBase content:item.getContents())
                {
                    DalteNixContent c = (DalteNixContent) content;
                    switch (c.mType)
                    {
                        case 3: // hyperlink content
                            // The "BANNER_" prefix only changes the event name; for example,
                            // "BANNER_CALL=123" gives isBanner true, clickUrl "CALL=123" and a
                            // "banner_call" event.
                            final boolean isBanner = c.mHyperlinkUrl.startsWith("BANNER_");

                            final String clickUrl = c.mHyperlinkUrl.replace("BANNER_", "");
                            // The action prefix picks the click handler; a clickUrl that matches
                            // none of them gets no listener.
                            if(clickUrl.startsWith("WEBINFO="))
                            {
                                c.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                    @Override
                                    public void onClick(DalteNixContent dalteNixContent) {
                                        // A click with an empty or invalid URL does nothing and
                                        // sends no event.
                                        String webUrl = clickUrl.replace("WEBINFO=", "");
                                        if (!TextUtils.isEmpty(webUrl) && PathUtils.isValidURL(webUrl))
                                        {
                                            openBrowser(webUrl);
                                            sendInteractEvent(permalink, isBanner, "webinfo");
                                        }
                                    }
                                });
                            }
                            else if(clickUrl.startsWith("EMAIL="))
                            {
                                c.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                    @Override
                                    public void onClick(DalteNixContent dalteNixContent) {
                                        String to = clickUrl.replace("EMAIL=", "");
                                        // Recipients that fail the Android email pattern are
                                        // ignored, and no event is sent.
                                        if (Patterns.EMAIL_ADDRESS.matcher(to).matches())
                                        {
                                            sendEmail(to);
                                            sendInteractEvent(permalink, isBanner, "email");
                                        }
                                    }
                                });
                            }
                            else if(clickUrl.startsWith("CALL="))
                            {
                                c.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                    @Override
                                    public void onClick(DalteNixContent dalteNixContent) {
                                        String phoneNr = clickUrl.replace("CALL=", "");
                                        // The number is checked with isGlobalPhoneNumber before
                                        // the dialer is opened; a failing number sends no event.
                                        if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNr))
                                        {
                                            callPhone(phoneNr);
                                            sendInteractEvent(permalink, isBanner, "call");
                                        }
                                    }
                                });
                            }
                            else if(clickUrl.startsWith("VIDEO="))
                            {
                                c.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                    @Override
                                    public void onClick(DalteNixContent dalteNixContent) {
                                        String filePath = clickUrl.replace("VIDEO=", "");

                                        // The path must be non-empty and recognised as a video by
                                        // PathUtils.isVideo.
                                        if(!TextUtils.isEmpty(filePath) && PathUtils.isVideo(filePath))
                                        {
                                            fullScreenIntent(filePath);
                                            sendInteractEvent(permalink, isBanner, "video");
                                        }
                                    }
                                });
                            }
                            else if(clickUrl.startsWith("PLAY_PAUSE="))
                            {
                                // Applies only when a video content came earlier in the list; that
                                // video is set to start paused and play once, and this link
                                // toggles it.
                                if(tmpVideoContent != null)
                                {
                                    tmpVideoContent.setAutoPlay(false);
                                    tmpVideoContent.setLooping(false);

                                    final DalteNixContentVideo finalTmpVideoContent = tmpVideoContent;
                                    c.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener()
                                    {
                                        // Starts false because autoplay is turned off; the flag
                                        // counts clicks rather than reading the player's real
                                        // state.
                                        private boolean mPlaying = false;
                                        @Override
                                        public void onClick(DalteNixContent dalteNixContent) {
                                            if (mPlaying)
                                            {
                                                finalTmpVideoContent.pause();
                                            }
                                            else
                                            {
                                                finalTmpVideoContent.play();
                                            }

                                            mPlaying = !mPlaying;
                                        }
                                    });
                                }
                            }

                            break;
                        case 1: // video content
                            // Stored before the video check, so a later PLAY_PAUSE link binds to
                            // this video even if its URI fails isVideo.
                            tmpVideoContent = (DalteNixContentVideo) c;
                            if (PathUtils.isVideo(tmpVideoContent.mVideoUri))
                            {
                                tmpVideoContent.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                    @Override
                                    public void onClick(DalteNixContent dalteNixContent) {
                                        try
                                        {
                                            DalteNixContentVideo thisContent = (DalteNixContentVideo) dalteNixContent;
                                            // Opens the player at the current playback position;
                                            // any failure is logged and the tap is ignored.
                                            fullScreenIntent(thisContent.mVideoUri, thisContent.getPositionMS());
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e(TAG, "Could not launch fullscreen on content click", e);
                                        }
                                    }
                                });

                                // handle video wrap mode
                                String wrapType = data.optString("video_wrap_mode").trim();
                                // Maps the JSON wrap mode name to the integer taken by
                                // setWrapMode; a missing or other value leaves the wrap mode
                                // unchanged.
                                switch (wrapType)
                                {
                                    case "scale_fill":
                                        tmpVideoContent.setWrapMode(1);
                                        break;

                                    case "aspect_fit":
                                        tmpVideoContent.setWrapMode(2);
                                        break;

                                    case "aspect_fill":
                                        tmpVideoContent.setWrapMode(3);
                                        break;
                                }
                            }
                            break;
                    }
                }

                // Listeners are set before the item is added; a null error means tracking accepted
                // the item.
                DalteNixError error = mDalteNixTracking.addItem(item);

                if(error == null)
                {
                    // Recorded only on success, so the restarted finder can offer a rejected item
                    // again.
                    mLastItemID = item.getItemId();
                }
                else
                {
                    Log.e(TAG, "Could not add item to tracking: " + error.getErrorMessage());
                    mCraftARSDK.startFinder();
                }
            }
        }
    }

    /**
     * After the preview is started, set up the things related to search and tracking
     */
    @Override
    public void onPreviewStarted(int width, int height)
    {
        // Set the specific collection in order to search only inside that one; the Activity's
        // callback searchResults is executed when something is found
        mCloudRecognition.setCollection(mPhotoCollection, new SetCloudCollectionListener()
        {
            @Override
            public void collectionReady()
            {
                Log.i(TAG, "Collection ready: " + mPhotoCollection);

                // start the search
                mCraftARSDK.startFinder();
            }

            @Override
            public void setCollectionFailed(DalteNixError error)
            {
                Log.e(TAG, "Set collection failed: " + error.getErrorMessage());
            }
        });
    }

    //Finder failed the search
    @Override
    public void searchFailed(DalteNixError error, int requestId)
    {
    }

    private void fullScreenIntent(String videoFilePath)
    {
        // A fresh start plays from 0 ms.
        fullScreenIntent(videoFilePath, 0);
    }

    private void fullScreenIntent(String videoFilePath, int resumeTime)
    {
        // Empty paths are ignored, so no activity starts and no result comes back.
        if(!TextUtils.isEmpty(videoFilePath))
        {
            Intent intent = new Intent(mContext, FullScreenVideoActivity.class);
            intent.putExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH, videoFilePath);
            intent.putExtra(FullScreenVideoActivity.EXTRA_RESUME_TIME, resumeTime);

            // Started for a result so that onActivityResult can restart scanning when the player
            // returns.
            startActivityForResult(intent, FULLSCREEN_INTENT);
        }
    }

    private void callPhone(String phoneNumber)
    {
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        startActivity(intent);
    }

    private void sendEmail(String to)
    {
        // A mailto intent with the recipient and the app name as subject, offered through a
        // chooser titled with send_using.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        startActivity(Intent.createChooser(intent, getString(R.string.send_using)));
    }

    private void openBrowser(String url)
    {
        // Links that point to a video play in the fullscreen player instead of a browser.
        if(PathUtils.isVideo(url))
        {
            fullScreenIntent(url);

            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private void sendInteractEvent(String permalink, boolean isBanner, String type)
    {
        // Type names get a "banner_" or "interact_" prefix; for example, a non-banner email tap
        // sends "interact_email".
        String newType = (isBanner ? "banner_" : "interact_") + type;

        AsyncFactory.sendEvent(mContext, permalink, mLockedCollection, newType);
    }

    @Override
    public void onCameraOpenFailed()
    {
        // The activity ends without retrying the camera.
        Log.e(TAG, "Failed to open camera");
        finish();
    }

    /**
     * Any result code counts, so closing the player by any means restarts the frame pulse and the
     * finder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // handle coming back from the full screen video activity
        if(requestCode == FULLSCREEN_INTENT)
        {
            // restart the scanning
            scan();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Created once and reused, so each onResume registration and each onPause unregistration
        // handle the same instance.
        if(mBroadcastReceiver == null)
        {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if(action == null)
                    {
                        return;
                    }

                    switch (action)
                    {
                        case Broadcasts.CHECK_CODE_SUCCESS:
                            // A non-empty code replaces the shown code and closes the panel if it
                            // is open.
                            String code = intent.getStringExtra(Broadcasts.EXTRA_DATA);
                            if(!TextUtils.isEmpty(code))
                            {
                                setCurrentCode(code);

                                // if the code view is open, hide it automatically
                                if(mShowingTargetCodeBox)
                                {
                                    mShowHideCodeInput.callOnClick();
                                }
                            }
                            break;

                        case Broadcasts.SHOW_APP_INFO:
                            final String message = intent.getStringExtra(Broadcasts.EXTRA_DATA);
                            // An empty message leaves the info button as it was.
                            if(!TextUtils.isEmpty(message))
                            {
                                View infoView = findViewById(R.id.info);
                                infoView.setVisibility(View.VISIBLE);
                                infoView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The dialog shows the message with a single close button.
                                        new AlertDialog.Builder(view.getContext())
                                                .setMessage(message)
                                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }).show();
                                    }
                                });
                            }
                            break;
                    }
                }
            };
        }

        // The anonymous IntentFilter subclass adds both actions in its initializer block.
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mBroadcastReceiver, new IntentFilter(){
                    {
                        addAction(Broadcasts.CHECK_CODE_SUCCESS);
                        addAction(Broadcasts.SHOW_APP_INFO);
                    }
                });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with the registration in onResume, so no broadcasts reach this screen while it is
        // paused.
        if(mBroadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(mContext)
                    .unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops searching and tracking and drops the tracked items as the activity is destroyed.
        mCraftARSDK.stopFinder();
        mDalteNixTracking.stopTracking();
        mDalteNixTracking.removeAllItems();

        // Clears the code stored from EXTRA_FIRST_CODE so that it does not outlive this screen.
        mPrefs.remove(Prefs.keys.TARGET_CODE);
    }
}
