/*
 * A RecyclerView adapter that shows ListEmotion items, all in one row layout, in one of two modes
 * picked by its factory methods. In the viewed mode each row uses EmotionsHolder; in the created
 * mode it uses UserContentHolder, which changes the share link and the delete target and removes
 * the delete menu entry. Each bind loads a circular thumbnail with Picasso and fills the optional
 * labels. It sends image taps to the enlarge dialog and the play button to the audio dialog or the
 * fullscreen video activity, and it builds an options popup for download, share and delete. The
 * adapter edits the caller's list in place, both on update and on delete.
 */
package com.talrinia.sdk.lists;

import android.app.ActivityOptions;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talrinia.sdk.FullScreenVideoActivity;
import com.talrinia.sdk.R;
import com.talrinia.sdk.async.AsyncFactory;
import com.talrinia.sdk.database.DBHelper;
import com.talrinia.sdk.models.ListEmotion;
import com.talrinia.sdk.provider.VideoCacheManager;
import com.talrinia.sdk.utils.Animations;
import com.talrinia.sdk.utils.PathUtils;
import com.talrinia.sdk.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

class EmotionsAdapter extends RecyclerView.Adapter<EmotionsAdapter.EmotionsHolder> {
    private static final String TAG = EmotionsAdapter.class.getSimpleName();
    /**
     * The mode is fixed at construction and read only in onCreateViewHolder; the viewType argument
     * is ignored, so every row of one adapter uses the same holder class.
     */
    private static final int TYPE_VIEWED = 0;
    private static final int TYPE_CREATED = 1;

    /**
     * Fired only by the delete menu action when it removes the last row; updateItems reports
     * emptiness through its return value instead.
     */
    public interface OnListClearedListener {
        void onListCleared();
    }

    private Context mContext;
    /**
     * The same list object the caller passed to the factory, so clearing, refilling and removing
     * rows here also changes the caller's list.
     */
    private List<ListEmotion> mEmotions;
    private int mType;
    private OnListClearedListener mListener;

    static EmotionsAdapter forViewed(Context context, List<ListEmotion> items) {
        return new EmotionsAdapter(context, items, TYPE_VIEWED);
    }

    static EmotionsAdapter forCreated(Context context, List<ListEmotion> items) {
        return new EmotionsAdapter(context, items, TYPE_CREATED);
    }

    private EmotionsAdapter(Context context, List<ListEmotion> emotions, int type) {
        mContext = context;
        mEmotions = emotions;
        mType = type;
    }

    @Override
    @NonNull
    public EmotionsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sdk_adapter_item,
                parent, false);
        if (mType != TYPE_CREATED) {
            return new EmotionsHolder(view);
        } else {
            return new UserContentHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EmotionsHolder holder, int position) {
        holder.bind(mEmotions.get(position));
    }

    @Override
    public int getItemCount() {
        return mEmotions.size();
    }

    void setOnListClearedListener(OnListClearedListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the contents in place and redraws every row, then returns whether the list is now
     * empty; for example, passing an empty list returns true, which SnapCardsListFragment uses to
     * show its empty-state view.
     */
    boolean updateItems(List<ListEmotion> items) {
        mEmotions.clear();
        mEmotions.addAll(items);
        notifyDataSetChanged();
        return getItemCount() <= 0;
    }

    class EmotionsHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView mImage;
        private AppCompatTextView mCategory;
        private AppCompatTextView mChannel;
        private AppCompatTextView mCode;
        private AppCompatImageView mPlay;
        private AppCompatImageView mOptions;

        EmotionsHolder(View view) {
            super(view);
            mImage = view.findViewById(R.id.image);
            mCategory = view.findViewById(R.id.category);
            mChannel = view.findViewById(R.id.channel);
            mCode = view.findViewById(R.id.code);
            mPlay = view.findViewById(R.id.play);
            mOptions = view.findViewById(R.id.options);
        }

        /**
         * Runs again each time a recycled holder gets a new item, so all listeners and the popup
         * menu are rebuilt and replace those of the previous item; subclasses that override it
         * must call super.
         */
        @CallSuper
        void bind(final ListEmotion emotion) {
            Picasso.get()
                    .load(emotion.getImageURL())
                    .error(R.drawable.ic_broken_image)
                    .placeholder(R.drawable.ic_broken_image)
                    .resizeDimen(R.dimen.sdk_adapter_item_image, R.dimen.sdk_adapter_item_image)
                    .noFade()
                    .centerCrop()
                    .into(mImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // If bitmap was loaded to image view, make it a rounded bitmap
                            Bitmap bitmap = ((BitmapDrawable) mImage.getDrawable()).getBitmap();
                            RoundedBitmapDrawable drawable = roundBitmap(mContext, bitmap);
                            if (drawable != null) {
                                mImage.setImageDrawable(drawable);
                            }
                        }

                        // Returns null for a null bitmap so the caller keeps Picasso's drawable;
                        // mipmapping helps the circle draw smoothly when scaled down.
                        private RoundedBitmapDrawable roundBitmap(Context context, Bitmap bitmap) {
                            if (bitmap != null) {
                                RoundedBitmapDrawable roundedBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(),
                                                bitmap);
                                roundedBitmapDrawable.setCircular(true);
                                roundedBitmapDrawable.setMipMap(true);
                                return roundedBitmapDrawable;
                            } else {
                                return null;
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // The error drawable set on the request is already shown, so the
                            // failure is only logged.
                            Log.e(TAG, "Could not set image with Picasso", e);
                        }
                    });
            // Category, channel and code each get a visibility set on every bind, so a recycled
            // row never keeps the previous item's text; an empty or null value hides its label.
            String category = emotion.getCategory();
            if (!TextUtils.isEmpty(category)) {
                mCategory.setText(mContext.getString(R.string.category_label, category));
                mCategory.setVisibility(View.VISIBLE);
            } else {
                mCategory.setVisibility(View.GONE);
            }
            String channel = emotion.getChannel();
            if (!TextUtils.isEmpty(channel)) {
                mChannel.setText(mContext.getString(R.string.channel_label, channel));
                mChannel.setVisibility(View.VISIBLE);
            } else {
                mChannel.setVisibility(View.GONE);
            }
            // An item counts as locked when it has a video code, and that flag is sent with the
            // download and share events.
            final boolean isLocked = !TextUtils.isEmpty(emotion.getVideoCode());
            if (isLocked) {
                mCode.setText(mContext.getString(R.string.code_label, emotion.getVideoCode()));
                mCode.setVisibility(View.VISIBLE);
            } else {
                mCode.setVisibility(View.GONE);
            }
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialogs.enlargeImage(mContext, emotion.getImageURL());
                    mImage.startAnimation(Animations.bounce(mContext));
                }
            });
            // The play button appears only when there is a media URL; PathUtils.isAudio decides
            // between the in-place audio dialog and the fullscreen video activity.
            final String mediaURL = emotion.getMediaURL();
            if (!TextUtils.isEmpty(mediaURL)) {
                View.OnClickListener listener;
                if (PathUtils.isAudio(mediaURL)) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The broad catch covers the IOException from an unreadable source as
                            // well as any other failure while building the player, and shows the
                            // same toast for all of them.
                            try {
                                Dialogs.playAudio(mContext, mediaURL);
                            } catch (Exception e) {
                                Utils.showToast(mContext, R.string.could_not_play_audio);
                                Log.e(TAG, "Could not play audio file", e);
                            }
                        }
                    };
                } else {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Open video on a fullscreen activity.
                            Utils.showToast(mContext, R.string.loading);
                            Intent intent = new Intent(mContext, FullScreenVideoActivity.class);
                            intent.putExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH, mediaURL);
                            // Starts the activity with a fade-in enter animation and no exit
                            // animation.
                            mContext.startActivity(intent, ActivityOptions.makeCustomAnimation(
                                    mContext, android.R.anim.fade_in, 0).toBundle());
                        }
                    };
                }
                mPlay.setOnClickListener(listener);
                mPlay.setVisibility(View.VISIBLE);
            } else {
                mPlay.setVisibility(View.GONE);
            }

            final PopupMenu menu = new PopupMenu(mContext, mOptions);
            menu.inflate(R.menu.sdk_adapter_item);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.download) {
                        // The event is sent before the download is queued. The file goes to the
                        // public Movies directory under a folder named after the app, keeps the
                        // URL's base name, may use Wi-Fi or mobile data, and shows a notification
                        // when complete.
                        AsyncFactory.sendEvent(mContext, emotion.getPermalink(), isLocked, "download");
                        // Download to the Movies dir.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaURL))
                                .setMimeType(PathUtils.getMimeType(mediaURL))
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, mContext.getString(R.string.app_name) + "/" + PathUtils.base(mediaURL));
                        request.allowScanningByMediaScanner();
                        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                        manager.enqueue(request);
                    } else if (id == R.id.share) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, getShareURL(emotion));
                        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_using)));
                        AsyncFactory.sendEvent(mContext, emotion.getPermalink(), isLocked, "share");
                    } else if (id == R.id.delete) {
                        // Deletes through the overridable delete() first, then reads the row's
                        // current adapter position at click time and removes that entry from the
                        // shared list, so the rows after it move up.
                        delete(emotion.getPermalink());
                        int pos = getAdapterPosition();
                        mEmotions.remove(pos);
                        notifyItemRemoved(pos);
                        notifyItemRangeChanged(pos, mEmotions.size());
                        // The cleared callback fires only when a listener is set and this removal
                        // emptied the list.
                        if (mEmotions.isEmpty() && mListener != null) {
                            mListener.onListCleared();
                        }
                        // Delete the cached media file, if any.
                        File previewFile = VideoCacheManager.fileFromPath(emotion.getMediaURL());
                        if (previewFile != null) {
                            Log.i(TAG, "Emotion video removed? " + previewFile.delete());
                        }
                    }
                    // Returns false for every item, including unhandled ones.
                    return false;
                }
            });

            // Removing the download entry after the listener is set affects only this bind's menu,
            // because a new menu is built on every bind.
            if (TextUtils.isEmpty(mediaURL)) {
                // Don't show download option if there isn't any media attached.
                menu.getMenu().removeItem(R.id.download);
            }

            // Runs after the optional download removal, so subclasses see the menu as it will be
            // shown.
            customizeMenu(menu);

            mOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.show();
                }
            });
        }

        /**
         * Shares the media URL when there is one, and falls back to the image URL otherwise.
         */
        protected String getShareURL(ListEmotion emotion) {
            if (!TextUtils.isEmpty(emotion.getMediaURL())) {
                return emotion.getMediaURL();
            } else {
                return emotion.getImageURL();
            }
        }

        protected void delete(String permalink) {
            DBHelper.instance(mContext).deleteEmotion(permalink);
        }

        /**
         * With this no-op, the viewed mode keeps share and delete, and keeps download whenever
         * media exists.
         */
        protected void customizeMenu(PopupMenu menu) {
            // Empty.
        }
    }

    /**
     * Holder for the created mode: it shares a link built from the permalink, deletes through a
     * different DBHelper call and removes the delete entry from the menu.
     */
    class UserContentHolder extends EmotionsHolder {
        /**
         * The permalink is appended directly to this prefix to form the share link.
         */
        private static final String SHARE_SNAP_URL =
                "https://studio.example/app/share_snapcard?permalink=";

        UserContentHolder(View view) {
            super(view);
        }

        @Override
        protected void customizeMenu(PopupMenu menu) {
            menu.getMenu().removeItem(R.id.delete);
        }

        @Override
        protected String getShareURL(ListEmotion emotion) {
            return SHARE_SNAP_URL + emotion.getPermalink();
        }

        @Override
        protected void delete(String permalink) {
            // Targets the viewed user-content records instead of the emotions deleted by the base
            // class.
            DBHelper.instance(mContext).deleteViewedUserContent(permalink);
        }
    }
}
