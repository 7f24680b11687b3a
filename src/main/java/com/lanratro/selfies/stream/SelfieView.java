/*
 * Drives one stream row: a horizontally scrolling strip showing a selfie and its reactions
 * (SelfieScroller), plus a page indicator (CardPager). Taps and scrolls from either widget go
 * through showCard. showCard shows the full card, moves the pager against the saved last-read
 * position and tells the activity delegate. The current position (mCurrentSelfie) and the
 * react-card flag (mShowingReact) are state shared by every path. createLayout must run before
 * update, showFullSelfie or refreshPager, since those use the scroller and pager it builds. The
 * class also receives the scroller's card actions: like, share, recaption, reselfie, the delete
 * and block menu, and channel or user selection.
 */
package com.lanratro.selfies.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.lanratro.selfies.CameraActivity;
import com.lanratro.selfies.LikeService;
import com.lanratro.selfies.MainActivity;
import com.lanratro.selfies.R;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.util.CustomSharer;
import com.lanratro.selfies.util.PreferenceUtil;
import com.lanratro.selfies.widget.CardPager;

import org.json.JSONObject;

public class SelfieView implements SelfieContainer.CardListener {

    private static final String TAG = "Selfies";
    /**
     * Screen width in pixels, shared by all instances; -1 means it has not been measured yet, and
     * getImageWidth fills it on first use.
     */
    private static int sImageWidth = -1;
    private final Activity mActivity;

    /**
     * The selfie this row is built around; it is handed to the scroller and used as the key for
     * getLastRead.
     */
    private StreamSelfie mSelfie;
    /**
     * Position of the card now shown; the constructor starts it from the saved position and every
     * show call replaces it.
     */
    private SelfiePosition mCurrentSelfie;
    private SelfieReactions mReactions;

    private SelfieScroller mSelfieScroller = null;
    private CardPager mCardPager;
    private Context mContext;
    /**
     * True while the react card is the shown card; showCard and signalCardChange set it, update
     * clears it, and showFullSelfie uses it to force the react card.
     */
    private boolean mShowingReact = false;
    /**
     * Stores per-selfie current and read positions; its last-read value is passed to the pager
     * every time the pager position is set.
     */
    private final SelfiePositionSaver mSelfiePositionsSaver;
    private SelfieActivityDelegate mActivityDelegate = null;

    /**
     * Success callback for the server delete; it only logs the returned JSON.
     */
    private final Response.Listener<JSONObject> mDeleteResponseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject selfieJson) {
            Log.d(TAG, "Delete result " + selfieJson);
        }
    };

    /**
     * Failure callback for the server delete: shows a short toast and logs the Volley error
     * message.
     */
    private final Response.ErrorListener mDeleteErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(mContext, R.string.error_unable_to_delete, Toast.LENGTH_SHORT).show();
            VolleyLog.e("Failed to delete selfie: ", error.getMessage());
        }
    };

    /**
     * Passed to the activity delegate by deleteSelfie. onDeleted sends the server delete;
     * onUndeleted flips the local deleted flag back and saves that selfie as the parent's current
     * position.
     */
    private final DeleteListener mDeleteListener = new DeleteListener() {
        @Override
        public void onDeleted(StreamSelfie selfie) {
            Log.d(TAG, "called onDeleted for " + selfie.getId());
            Api.getInstance().deleteSelfie(selfie.getId(), mDeleteResponseListener, mDeleteErrorListener);
        }

        @Override
        public void onUndeleted(StreamSelfie selfie) {
            Log.d(TAG, "called onUndeleted for " + selfie.getId());
            toggleDelete(selfie);
            mSelfiePositionsSaver.setCurrentPosition(selfie.getParentId(), selfie.getId());
        }
    };

    /**
     * Pager callbacks: a tapped page index is turned into a position within mReactions and sent
     * through the same showCard path as scroller changes.
     */
    private final CardPager.CardPagerDelegate mCardPagerDelegate = new CardPager.CardPagerDelegate() {

        @Override
        public void onCardChanged(int position) {
            // user clicked on a selfie
            SelfiePosition selfie = new SelfiePosition(mReactions, position);
            showCard(selfie);
        }

        @Override
        public void onSurprise(int position) {
            // TODO: implement a surprise control
        }

        // the pager asks the activity whether a scroll is still in progress
        @Override
        public boolean isBeingScrolled() {
            // Without a delegate this reports false, so the pager treats the row as not scrolling.
            return (mActivityDelegate != null) && mActivityDelegate.isBeingScrolled();
        }
    };

    /**
     * Scroller callbacks. On a card change the pager's total is set from the scroller's count
     * before the card is shown and marked read.
     */
    private final SelfieScroller.SelfieScrollerDelegate mSelfieScrollerDelegate = new SelfieScroller.SelfieScrollerDelegate() {
        @Override
        public void onCardChanged(SelfiePosition selfie, int total) {
            // scroll or tap scrolled us to new selfie
            mCardPager.setTotal(total);
            showCard(selfie);
            saveReadPosition(selfie);
        }

        @Override
        public void onCardScroll(float percent) {
            mCardPager.scrollToPercent(percent);
        }

        @Override
        public void onCardClicked(int position) {
            // Indices at or past the end of mReactions are ignored, so no details open for them.
            if (position < mReactions.size()) {
                // user clicked on a selfie
                StreamSelfie selfie = mReactions.get(position);
                SelfieView.this.onShowDetails(selfie);
            }
        }

        @Override
        public void onCardDoubleClicked(int position) {
            // TODO: implement double-tap controls
        }
    };

    /**
     * Implemented by the hosting activity and set through setActivityDelegate; several calls in
     * this class skip it when it is null.
     */
    public interface SelfieActivityDelegate {
        public void onLike(StreamSelfie selfie);
        public void onSelfieDelete(StreamSelfie selfie, DeleteListener deleteListener);
        public void onDisplayStatus(StreamSelfie selfie);
        public void onChangeChannel(Channel channel);
        public void onCardChanged(StreamSelfie selfie, int position);
        public void onStatusChange(StreamSelfie selfie);
        public void onReactCard();
        public void onSelectUser(Integer userId);
        public boolean isBeingScrolled();
    }

    /**
     * Reports how a delete started through onSelfieDelete ended; see mDeleteListener.
     */
    public interface DeleteListener {
        public void onDeleted(StreamSelfie selfie);
        public void onUndeleted(StreamSelfie selfie);
    }

    /**
     * Only replaces the stored position; the scroller and pager are not touched until the next
     * refreshPager or show call.
     */
    public void setPosition(SelfiePosition position) {
        mCurrentSelfie = position;
    }

    /**
     * The saved position is read before any field is set. The scroller does not exist yet, so
     * setReactions only stores the data here.
     */
    public SelfieView(StreamSelfie selfie, Activity activity, SelfiePositionSaver positionSaver, SelfieReactions reactions) {
        mCurrentSelfie = positionSaver.getCurrentPosition(reactions, selfie);
        mActivity = activity;
        mSelfiePositionsSaver = positionSaver;
        setReactions(selfie, reactions);
    }

    public void setActivityDelegate(SelfieActivityDelegate activityDelegate) {
        mActivityDelegate = activityDelegate;
    }

    /**
     * Reads the stored position, not the mShowingReact flag.
     */
    public boolean isShowingReactCard() {
        return mCurrentSelfie.isReaction();
    }

    /**
     * Measures the default display's width once; later calls return the cached value. Example: on
     * a 1080-pixel-wide screen every call returns 1080.
     */
    public static int getImageWidth(Context context) {
        if (sImageWidth == -1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            sImageWidth = displayMetrics.widthPixels;
        }
        return sImageWidth;
    }

    /**
     * Pushes the new data into the scroller only once createLayout has built it; before that the
     * fields are just stored.
     */
    private void setReactions(StreamSelfie selfie, SelfieReactions reactions) {
        mSelfie = selfie;
        mReactions = reactions;
        if (mSelfieScroller != null) {
            mSelfieScroller.setReactions(selfie, reactions);
        }
    }

    /**
     * Compares with SelfieReactions.equals; returns true when the given reactions differ from the
     * ones held.
     */
    public boolean hasChanged(SelfieReactions reactions) {
        return !reactions.equals(mReactions);
    }

    /**
     * Inflates the row and wires both widgets. Both must exist before showQuickSelfie, because
     * setCurrentSelfie moves the pager. The full-size image is skipped while the activity reports
     * scrolling.
     */
    public View createLayout(LayoutInflater inflater, Context context, ViewGroup container) {
        View view = inflater.inflate(R.layout.stream_list_item, container, false);

        mContext = context;

        mSelfieScroller = new SelfieScroller(
                view.findViewById(R.id.horizontalScrollView),
                view.findViewById(R.id.horizScrollContainer),
                context,
                mSelfie,
                mReactions
        );
        mSelfieScroller.setScrollListener(mSelfieScrollerDelegate);
        mSelfieScroller.setCardListener(this);

        mCardPager = new CardPager(
                (HorizontalScrollView) view.findViewById(R.id.pagingScroller),
                (LinearLayout) view.findViewById(R.id.paging),
                context,
                mReactions.size()
        );
        mCardPager.setDelegate(mCardPagerDelegate);

        // show a low-res image first so we don't see a blank screen, then load the full-size image
        showQuickSelfie(mCurrentSelfie);

        // While scrolling only the quick card is shown; showFullSelfie is public so it can be
        // called later for the full image.
        if ((mActivityDelegate == null) || !mActivityDelegate.isBeingScrolled()) {
            showFullSelfie(mCurrentSelfie);
        }

        return view;
    }

    /**
     * Does nothing when there are no reactions or when the position is the react card. Otherwise
     * it marks as read the entry at the position's save index.
     */
    private void saveReadPosition (SelfiePosition selfie) {
        if (mReactions.isEmpty()) {
            return;
        }

        if (!selfie.isReaction()) {
            mSelfiePositionsSaver.markAsRead(mReactions.get(selfie.getSavePosition()));
        }
    }

    /**
     * Stores the position, moves the pager to its index together with the saver's last-read value,
     * then marks the card read.
     */
    private void setCurrentSelfie(SelfiePosition selfie) {
        mCurrentSelfie = selfie;
        mCardPager.setPosition(
                selfie.getPosition(),
                mSelfiePositionsSaver.getLastRead(mSelfie, mReactions)
        );
        saveReadPosition(selfie);
    }

    /**
     * Same bookkeeping as showFullSelfie, but the scroller shows the low-res card.
     */
    private void showQuickSelfie(SelfiePosition selfie) {
        mSelfieScroller.showQuickCard(selfie);
        setCurrentSelfie(selfie);
    }

    /**
     * When the react card was last shown, the given position object is itself switched to the
     * react card, so the caller's object changes too.
     */
    public void showFullSelfie(SelfiePosition selfie) {
        // Force react-selfie card
        if (mShowingReact) {
            selfie.setReaction();
        }
        mSelfieScroller.showFullCard(selfie);
        setCurrentSelfie(selfie);
    }

    /**
     * Leaves the pager alone while the react card is shown.
     */
    public void refreshPager() {
        if (!mCurrentSelfie.isReaction()) {
            mCardPager.setPosition(
                    mCurrentSelfie.getPosition(),
                    mSelfiePositionsSaver.getLastRead(mSelfie, mReactions)
            );
        }
    }

    /**
     * Rebinds the row to new data. The flag is cleared after the quick card and before the full
     * card, so the full card is not forced to the react card. Example: with the react card
     * showing, update with position 2 ends with card 2 shown.
     */
    public void update(StreamSelfie selfie, SelfieReactions reactions, SelfiePosition position) {
        setReactions(selfie, reactions);
        mCardPager.setTotal(reactions.size());
        showQuickSelfie(position);
        mShowingReact = false;

        if ((mActivityDelegate == null) || !mActivityDelegate.isBeingScrolled()) {
            showFullSelfie(position);
        }
    }

    /**
     * A react position calls onReactCard and sets the flag. Any other position passes the reaction
     * at that index and the index itself. Without a delegate nothing happens and the flag is
     * unchanged.
     */
    private void signalCardChange(SelfiePosition selfie) {
        if (mActivityDelegate != null) {
            if (selfie.isReaction()) {
                mActivityDelegate.onReactCard();
                mShowingReact = true;
            } else {
                mShowingReact = false;
                mActivityDelegate.onCardChanged(mReactions.get(selfie.getPosition()), selfie.getPosition());
            }
        }
    }

    /**
     * Allowed only when the user owns the selfie or its parent. Position 0 swaps in the row's own
     * selfie. Only non-original selfies lose their card, and that happens before the delegate gets
     * the delete listener.
     */
    private void deleteSelfie(StreamSelfie selfie, StreamSelfie parentSelfie) {
        int userId = Integer.parseInt(PreferenceUtil.getUserId(mContext));
        if (selfie.isOwner(userId) || parentSelfie.isOwner(userId)) {
            SelfiePosition pos = new SelfiePosition(mReactions, selfie);
            if (pos.getPosition() == 0) {
                selfie = mSelfie;
            }
            toggleDelete(selfie);
            if (!selfie.isOriginal()) {
                // only a non-original selfie loses its card
                mSelfieScroller.removeCard(pos);
            }
            mActivityDelegate.onSelfieDelete(selfie, mDeleteListener);
        } else {
            Toast.makeText(mContext, R.string.error_no_permissions, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A user cannot block their own selfie and gets a toast instead. Otherwise the relation is set
     * to blocked only if it is not blocked already; it is then sent through the Api and the
     * delegate is told the status changed.
     */
    private void blockSelfie(StreamSelfie selfie) {
        int userId = Integer.parseInt(PreferenceUtil.getUserId(mContext));
        if (selfie.isOwner(userId)) {
            Toast.makeText(mContext, R.string.error_no_permissions, Toast.LENGTH_SHORT).show();
        } else {
            SelfieRelation selfieRelation = SelfieRelation.getStatusForUser(selfie.getUserId());
            if (!selfieRelation.isBlocked()) {
                selfieRelation.setBlocked();
                Api api = Api.getInstance();
                api.setRelationship(selfieRelation);
                if (mActivityDelegate != null) {
                    mActivityDelegate.onStatusChange(selfie);
                }
            }
        }
    }

    /**
     * Mirror of blockSelfie: the relation is cleared to no relation only when it is currently
     * blocked.
     */
    private void unblockSelfie(StreamSelfie selfie) {
        int userId = Integer.parseInt(PreferenceUtil.getUserId(mContext));
        if (selfie.isOwner(userId)) {
            Toast.makeText(mContext, R.string.error_no_permissions, Toast.LENGTH_SHORT).show();
        } else {
            SelfieRelation selfieRelation = SelfieRelation.getStatusForUser(selfie.getUserId());
            if (selfieRelation.isBlocked()) {
                selfieRelation.setNoRelation();
                Api api = Api.getInstance();
                api.setRelationship(selfieRelation);
                if (mActivityDelegate != null) {
                    mActivityDelegate.onStatusChange(selfie);
                }
            }
        }
    }

    /**
     * Flips the deleted flag, saves the selfie, then empties the shared StreamSelfie cache.
     * Calling this twice restores the flag, which is how onUndeleted reverts a delete.
     */
    private void toggleDelete(StreamSelfie selfie) {
        selfie.toggleDeleted();
        selfie.save();
        StreamSelfie.clearCache();
    }

    // CardListener methods
    // --------------------

    @Override
    public void onLike(StreamSelfie selfie, LikeService.LikeListener likeListener) {
        // The like request goes to LikeService with the card's listener, and the delegate is then
        // notified.
        LikeService.likeSelfie(selfie, likeListener);
        if (mActivityDelegate != null) {
            mActivityDelegate.onLike(selfie);
        }
    }

    @Override
    public void onShare(final StreamSelfie selfie, final String urlForSelfie, View view) {
        // The popup is anchored to the tapped view. share_url shares the selfie;
        // share_selfie_image shares the image at the given URL. The click handler always returns
        // false.
        final CustomSharer sharer = new CustomSharer(mContext);
        // first we create a PopupMenu just like we do with the Actions menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.share, popup.getMenu());

        // then we define its click listener so the items do the right thing
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.share_url:
                        sharer.shareUrl(selfie);
                        break;
                    case R.id.share_selfie_image:
                        sharer.shareImage(selfie, urlForSelfie);
                        break;
                }
                return false;
            }
        });
        popup.show();

    }

    @Override
    public void onRecaption(StreamSelfie selfie) {
        Log.d(TAG, "onRecaption; item Id: " + selfie.getId() + " | row Id: " + selfie.getRowId() + " | parent Id: " + selfie.getParentId());
        // Opens the camera in recaption mode with this selfie as the parent.
        uploadSelfie(selfie, CameraActivity.RECAPTION_PHOTO_REQUEST_ACTION);
    }

    @Override
    public void onReselfie(StreamSelfie selfie) {
        Log.d(TAG, "onReselfie; item Id: " + selfie.getId() + " | row Id: " + selfie.getRowId() + " | parent Id: " + selfie.getParentId());
        // Opens the camera in reselfie mode with this selfie as the parent.
        uploadSelfie(selfie, CameraActivity.RESELFIE_PHOTO_REQUEST_ACTION);
    }

    /**
     * Starts CameraActivity for a result under MainActivity's request code, so the result comes
     * back to the hosting activity. The selfie's id is sent as the parent id, and the channel name
     * is added only when the selfie has a channel.
     */
    private void uploadSelfie(StreamSelfie selfie, String actionType) {
        Intent cameraIntent = new Intent(mActivity, CameraActivity.class);
        cameraIntent.setAction(actionType);
        cameraIntent.putExtra(CameraActivity.PARENT_ID_EXTRA, selfie.getId());
        Channel channel = selfie.getChannel();
        if (channel != null) {
            cameraIntent.putExtra(CameraActivity.ACTIVE_CHANNEL_EXTRA, channel.getName());
        }
        mActivity.startActivityForResult(cameraIntent, MainActivity.CAMERA_REQUEST_CODE);
    }

    @Override
    public void onShowDetails(StreamSelfie selfie) {
        if (mActivityDelegate != null) {
            mActivityDelegate.onDisplayStatus(selfie);
        }
    }

    /**
     * Inflates the full owner menu, then hides items. Delete is hidden unless the user owns the
     * selfie or its parent. Block and unblock are both hidden on the user's own selfie; otherwise
     * exactly one of them shows, based on the current relation.
     */
    @Override
    public void onShowActions(final StreamSelfie selfie, final StreamSelfie parentSelfie, View view) {
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.stream_selfie_actions_owner, popup.getMenu());

        Menu menu = popup.getMenu();

        // -1 is used as the user id when the stored preference is not a number.
        int userId = -1;
        try {
            userId = Integer.parseInt(PreferenceUtil.getUserId(mContext));
        } catch (NumberFormatException e) {
            // userId isn't set; keep -1
        }

        if (!selfie.isOwner(userId) && !parentSelfie.isOwner(userId)) {
            MenuItem item = menu.findItem(R.id.delete_selfie);
            item.setVisible(false);
        }

        SelfieRelation selfieRelation = SelfieRelation.getStatusForUser(selfie.getUserId());

        if (selfie.isOwner(userId)) {
            menu.findItem(R.id.unblock_selfie).setVisible(false);
            menu.findItem(R.id.block_selfie).setVisible(false);
        } else if (selfieRelation.isBlocked()) {
            menu.findItem(R.id.unblock_selfie).setVisible(true);
            menu.findItem(R.id.block_selfie).setVisible(false);
        } else {
            menu.findItem(R.id.unblock_selfie).setVisible(false);
            menu.findItem(R.id.block_selfie).setVisible(true);
        }


        // then we define its click listener so the items do the right thing
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returns true for the delete, block and unblock ids, and false for any other
                // item.
                boolean processed = true;
                switch (menuItem.getItemId()) {
                    case R.id.delete_selfie:
                        deleteSelfie(selfie, parentSelfie);
                        break;
                    case R.id.block_selfie:
                        blockSelfie(selfie);
                        break;
                    case R.id.unblock_selfie:
                        unblockSelfie(selfie);
                        break;
                    default:
                        processed = false;
                        break;
                }
                return processed;
            }
        });

        popup.show();
    }

    /**
     * Skipped when the selfie has no channel or the channel name is empty. Otherwise it finds or
     * creates the local channel by name, stamps its update time, saves it, switches the delegate
     * to it, and broadcasts CHANNELS_UPDATED locally.
     */
    @Override
    public void onChannel(StreamSelfie selfie) {
        Channel selfieChannel = selfie.getChannel();
        if (selfieChannel != null && !selfieChannel.getName().isEmpty()) {
            Datastore store = Datastore.getInstance();
            Channel channel = store.findOrCreate(Channel.class, "channelName", selfieChannel.getName());
            channel.setName(selfieChannel.getName());
            channel.setUpdatedAtToNow();
            channel.save();
            mActivityDelegate.onChangeChannel(channel);
            Intent loadChannelsIntent = new Intent(Channel.CHANNELS_UPDATED);
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mContext);
            bm.sendBroadcast(loadChannelsIntent);
        }
    }

    @Override
    public void onSelectUser(Integer userId, StreamSelfie selfie) {
        mActivityDelegate.onSelectUser(userId);
    }

    /**
     * Shared path for pager and scroller changes. The flag is set before showFullSelfie so a react
     * position keeps the react card. The delegate is notified last.
     */
    private void showCard(SelfiePosition selfie) {
        // remember whether the react card is the one being shown
        mShowingReact = selfie.isReaction();
        showFullSelfie(selfie);
        mCardPager.setPosition(
                selfie.getPosition(),
                mSelfiePositionsSaver.getLastRead(mSelfie, mReactions)
        );
        signalCardChange(selfie);
    }
}
