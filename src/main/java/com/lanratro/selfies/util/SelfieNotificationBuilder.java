/*
 * Turns a like or reaction event for one selfie into a notification builder with the selfie image
 * as its large icon. A caller sets a listener and calls one of the three public build methods.
 * Each records the notice type and the url, then posts a Picasso load to the main thread with this
 * object as the target. When the bitmap arrives, the type chooses between a plain notice that
 * opens the selfie and a reaction notice with react and like or unlike actions. The listener then
 * receives the builder, or a failure.
 */
package com.lanratro.selfies.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.lanratro.selfies.LikeService;
import com.lanratro.selfies.MainActivity;
import com.lanratro.selfies.R;
import com.lanratro.selfies.SelfiePermalinkFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads a selfie image with Picasso and reports back a notification builder once it has been loaded.
 */
public class SelfieNotificationBuilder implements Target {
    private static final String TAG = "Selfies.Notifications";
    private final Context mContext;
    private SelfieNotificationListener mListener = null;
    private final int mSelfieId;
    private final String mTitle;
    private final String mContent;

    private static final String LIKE_TYPE           = "like";
    private static final String REACT_TYPE          = "react";
    private static final String REACT_UNLIKE_TYPE   = "react_unlike";

    /**
     * Distinct request codes keep the PendingIntents apart: the view and react intents differ only
     * in extras, which Android ignores when matching PendingIntents, so a shared code would merge
     * them.
     */
    private static final int INTENT_VIEW = 1;
    private static final int INTENT_RECAPTION = 2;
    private static final int INTENT_LIKE = 4;

    public static final int NOTIFICATION_ID = 1;

    /**
     * Picasso holds its Targets weakly, so each builder is held here (on the main thread) from
     * into() until its callback; otherwise a garbage collection drops the notification.
     */
    private static final Set<SelfieNotificationBuilder> sLoading = new HashSet<SelfieNotificationBuilder>();

    private String mType;
    private String mUrl;

    public interface SelfieNotificationListener {
        void onSuccess(NotificationCompat.Builder builder);
        void onFail();
    }

    public SelfieNotificationBuilder(Context context, int selfieId, String title, String text) {
        mContext = context;
        mSelfieId = selfieId;
        mTitle = title;
        mContent = text;
    }

    public void setNotificationListener(SelfieNotificationListener listener) {
        mListener = listener;
    }

    /**
     * Opens MainActivity on the selfie with the given view name; CLEAR_TOP with SINGLE_TOP lets an
     * existing activity receive it instead of stacking a new one. FLAG_UPDATE_CURRENT replaces the
     * extras of an existing PendingIntent with the same code with this selfie's.
     */
    private PendingIntent getPendingIntent(String action, int intentCode) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra(SelfiePermalinkFragment.SELFIE_ARG_SELFIE_ID, mSelfieId);
        intent.putExtra(SelfiePermalinkFragment.SELFIE_ARG_VIEW, action);
        return PendingIntent.getActivity(
            mContext,
            intentCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends the like to LikeService along with the url, title and text; mUrl is already set
     * because build assigns it before any load starts.
     */
    private PendingIntent getLikeIntent(int intentCode) {
        Intent intent = new Intent(mContext, LikeService.class);
        intent.putExtra(LikeService.LIKE_SELFIE_ID, mSelfieId);
        intent.putExtra(LikeService.LIKE_IMAGE_URL, mUrl);
        intent.putExtra(LikeService.LIKE_TITLE, mTitle);
        intent.putExtra(LikeService.LIKE_CONTENT, mContent);
        return PendingIntent.getService(
            mContext,
            intentCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Builder buildNotice(Bitmap bitmap) {
        PendingIntent clickIntent = getPendingIntent(SelfiePermalinkFragment.SELFIE_VIEW_NOTIFICATION, INTENT_VIEW);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_reaction);
        builder.setLargeIcon(bitmap);
        builder.setContentText(mContent);
        builder.setContentTitle(mTitle);
        builder.setContentIntent(clickIntent);
        return builder;
    }

    private NotificationCompat.Builder buildLikeNotice(Bitmap bitmap) {
        return buildNotice(bitmap);
    }

    private NotificationCompat.Builder buildReactionNotice(Bitmap bitmap) {
        PendingIntent shoutoutIntent = getLikeIntent(INTENT_LIKE);
        PendingIntent reactIntent = getPendingIntent(SelfiePermalinkFragment.SELFIE_VIEW_REACT, INTENT_RECAPTION);

        Resources res = mContext.getResources();
        NotificationCompat.Builder builder = buildNotice(bitmap);

        builder.addAction(
            R.drawable.ic_stat_react_action,
            res.getString(R.string.status_react_label), reactIntent);

        // Both branches attach the same like intent and differ only in the label: like for a plain
        // reaction, unlike for react_unlike.
        if (mType.equals(REACT_TYPE)) {
            builder.addAction(
                R.drawable.ic_stat_like_action,
                res.getString(R.string.status_like_label), shoutoutIntent);
        } else {
            builder.addAction(
                R.drawable.ic_stat_like_action,
                res.getString(R.string.status_unlike_label), shoutoutIntent);
        }

        return builder;
    }

    public void buildLikeNotice(String url) {
        mType = LIKE_TYPE;
        build(url);
    }

    public void buildReactNotice(String url) {
        mType = REACT_TYPE;
        build(url);
    }

    public void buildReactNoticeUnlike(String url) {
        mType = REACT_UNLIKE_TYPE;
        build(url);
    }

    /**
     * Sizes the load to the platform's large notification icon, so Picasso scales the bitmap
     * before it reaches the builder.
     */
    private void build(final String url) {
        Resources res = mContext.getResources();
        final int iconWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        final int iconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        mUrl = url;

        // Start the image load from the main looper.
        Handler mainHandler = new Handler(mContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Held in sLoading before the load starts and released in either callback; adding
                // and removing both happen on the main thread, where Picasso delivers target
                // results.
                sLoading.add(SelfieNotificationBuilder.this);
                PicassoTools
                        .getPicasso(mContext)
                        .load(url)
                        .resize(iconWidth, iconHeight)
                        .into(SelfieNotificationBuilder.this);
            }
        };
        // Posted rather than run directly because Picasso requires into() with a Target to be
        // called on the main thread, and build may be called from another thread.
        mainHandler.post(myRunnable);
    }


    @Override
    public void onPrepareLoad(Drawable placeholder) {
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        sLoading.remove(this);
        if (mListener != null) {
            mListener.onFail();
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        sLoading.remove(this);
        final NotificationCompat.Builder builder;
        // mType is always set here, because a load only starts through the three public build
        // methods; any type other than the two reaction types gets the plain notice.
        if (mType.equals(REACT_TYPE) || mType.equals(REACT_UNLIKE_TYPE)) {
            builder = buildReactionNotice(bitmap);

        } else {
            builder = buildLikeNotice(bitmap);
        }

        if (mListener != null) {
            mListener.onSuccess(builder);
        }
    }
}
