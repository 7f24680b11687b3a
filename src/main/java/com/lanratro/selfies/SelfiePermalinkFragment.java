/*
 * Shows one selfie thread as a list header, with the likes of the current card listed below it.
 * onCreate reads the arguments built by createFromIntent or create. onActivityCreated then loads
 * the selfie from the local Datastore and falls back to the API; both paths end in setupSelfie,
 * which rebuilds the header, the adapter and the like list. The SelfieView reports card changes,
 * deletes, likes and navigation back through mActivityDelegate, which keeps mSelfieId, mReacting
 * and mDeletedPermalink current so later reloads rebuild the same card. Likes are fetched per
 * selfie id and cached in mLikeCache for the fragment's lifetime.
 */
package com.lanratro.selfies;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Liker;
import com.lanratro.selfies.stream.SelfiePosition;
import com.lanratro.selfies.stream.SelfiePositionSaver;
import com.lanratro.selfies.stream.SelfieReactions;
import com.lanratro.selfies.stream.SelfieView;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.CircleTransformation;
import com.lanratro.selfies.util.PicassoTools;
import com.lanratro.selfies.util.PreferenceUtil;
import com.lanratro.selfies.util.SelfieNotificationBuilder;
import com.lanratro.selfies.util.TimeSince;
import com.lanratro.selfies.widget.UndoBarController;
import com.squareup.picasso.RequestCreator;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A fragment that shows a single selfie plus all likes
 */
public class SelfiePermalinkFragment extends Fragment {
    /**
     * Log tag used when a like cannot be added.
     */
    public static final String TAG = "Selfies";

    /**
     * If passed, needs to be the same as the user_id of the selfie or its thread, or should fail
     */
    public static final String SELFIE_ARG_USER_ID = "user_id";
    public static final String SELFIE_ARG_SELFIE_ID = "selfie_id";

    /**
     * How the selfie should be displayed
     */
    public static final String SELFIE_ARG_VIEW = "view";
    /**
     * Values for SELFIE_ARG_VIEW: onCreate cancels the posted notification for any value other
     * than permalink, and react opens the reply card with no like list loaded.
     */
    public static final String SELFIE_VIEW_NOTIFICATION = "notification";
    public static final String SELFIE_VIEW_PERMALINK = "permalink";
    public static final String SELFIE_VIEW_REACT = "notification_react";


    /**
     * Null until setupSelfie runs; LikeAdapter.getCount reports no rows while it is null.
     */
    private SelfieView mSelfieView = null;
    private View mSelfieLayout;
    private ListView mList;
    private ProgressBar mProgress;
    /**
     * Id of the card being shown; card changes and undo update it so datastore reloads return to
     * that card.
     */
    private Integer mSelfieId;
    /**
     * Null when the link carries no user; otherwise setupSelfie rejects a thread unless the thread
     * author or the current card's author matches it.
     */
    private Integer mUserId = null;
    /**
     * True while the reply card is showing; like lists are then cleared instead of shown.
     */
    private boolean mReacting = false;
    /**
     * Set once the thread's original selfie is deleted; the header then becomes the deleted layout
     * and the like list shows no rows.
     */
    private boolean mDeletedPermalink = false;
    /**
     * Set when the permalink was due to leave while not resumed.
     */
    private boolean mLeaveOnResume = false;
    private String mAction;

    private LikeAdapter mAdapter;

    /**
     * Likes keyed by selfie id, filled from updateLikerList's API answers and kept for the
     * fragment's lifetime.
     */
    private SparseArray<ArrayList<Liker>> mLikeCache = new SparseArray<>();
    private UndoBarController mUndoBarController;

    /**
     * A data URI is decoded from its last path segment into selfie and user ids and always opens
     * as a permalink. Otherwise the selfie id and view come from extras, with the view defaulting
     * to permalink. An id of zero or less, such as a missing extra read as 0, gives null instead
     * of a fragment.
     */
    static public SelfiePermalinkFragment createFromIntent(Intent intent) {
        String action = null;
        Integer userId = null;
        Integer selfieId = null;
        Uri data = intent.getData();
        if (data != null) {
            selfieId = StreamSelfie.getSelfieFromEncoding(data.getLastPathSegment());
            userId = StreamSelfie.getUserFromEncoding(data.getLastPathSegment());
            action = SelfiePermalinkFragment.SELFIE_VIEW_PERMALINK;
        } else {
            selfieId = intent.getIntExtra(SelfiePermalinkFragment.SELFIE_ARG_SELFIE_ID, 0);
            action = intent.getStringExtra(SelfiePermalinkFragment.SELFIE_ARG_VIEW);
            if (action == null) {
                action = SelfiePermalinkFragment.SELFIE_VIEW_PERMALINK;
            }
        }
        if (selfieId > 0) {
            return SelfiePermalinkFragment.create(selfieId, action, userId);
        }
        return null;
    }

    /**
     * Packs the arguments onCreate reads; the user id key is left out when null, so onCreate keeps
     * mUserId null.
     */
    static public SelfiePermalinkFragment create(Integer selfieId, String action, Integer userId) {
        Bundle bundle = new Bundle();
        bundle.putInt(SelfiePermalinkFragment.SELFIE_ARG_SELFIE_ID, selfieId);
        bundle.putString(SelfiePermalinkFragment.SELFIE_ARG_VIEW, action);
        if (userId != null) {
            bundle.putInt(SelfiePermalinkFragment.SELFIE_ARG_USER_ID, userId);
        }
        SelfiePermalinkFragment permalink = new SelfiePermalinkFragment();
        permalink.setArguments(bundle);
        return permalink;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mAction = args.getString(SelfiePermalinkFragment.SELFIE_ARG_VIEW);
        mSelfieId = args.getInt(SelfiePermalinkFragment.SELFIE_ARG_SELFIE_ID);
        if (args.containsKey(SelfiePermalinkFragment.SELFIE_ARG_USER_ID)) {
            mUserId = args.getInt(SelfiePermalinkFragment.SELFIE_ARG_USER_ID);
        }
        // Opening from a notification or from its react action dismisses the posted notification.
        if (!mAction.equals(SelfiePermalinkFragment.SELFIE_VIEW_PERMALINK)) {
            cancelNotification();
        }

        // Registered here and unregistered in onDestroy, so new-selfie broadcasts reload this view
        // for the fragment's whole lifetime, even while it is paused.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(this.mNewSelfie,
                new IntentFilter(Api.ACTION_NEW_SELFIE));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar stays hidden while this fragment is resumed and is shown again in
        // onPause.
        ActionBar act = getActivity().getActionBar();
        act.hide();
        // Completes a leave() that was requested while the fragment was not resumed.
        if (mLeaveOnResume) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onPause() {
        ActionBar act = getActivity().getActionBar();
        act.show();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(mNewSelfie);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selfie_permalink, container, false);
        mList = (ListView) view.findViewById(R.id.likeList);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);

        mUndoBarController = new UndoBarController(view.findViewById(R.id.undobar));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The local copy is tried first; on any failure the selfie is fetched and the answer goes
        // to mStreamListener or mErrorListener.
        if (!loadSelfieFromDatastore(mSelfieId)) {
            loadSelfieFromAPI();
        }
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted under SelfieNotificationBuilder's id.
        notificationManager.cancel(SelfieNotificationBuilder.NOTIFICATION_ID);
    }

    private void loadSelfieFromAPI() {
        Api api = Api.getInstance();
        api.getSelfie(mSelfieId, mStreamListener, mErrorListener);
    }

    private boolean loadSelfieFromDatastore(Integer selfieId) {
        Datastore datastore = Datastore.getInstance();
        try {
            // Looks up the card by its id, then the thread it belongs to by the card's parent id.
            // Any exception in the lookups or in setupSelfie counts as not found and returns
            // false, so the caller falls back to the API.
            StreamSelfie currentSelfie = datastore.findFirst(StreamSelfie.class, "selfieImageId=?", new String[]{selfieId.toString()}, "");
            StreamSelfie parentSelfie = datastore.findFirst(StreamSelfie.class, "selfieImageId=?", new String[]{currentSelfie.getParentId().toString()}, "");
            // fails here, before any view changes, when the parent selfie is not stored
            parentSelfie.getCaptions();
            setupSelfie(parentSelfie, currentSelfie);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void setupSelfie(StreamSelfie selfie, StreamSelfie currentSelfie) {
        // The link's user is the author of the thread or of the selfie the link names.
        if (mUserId != null && !mUserId.equals(selfie.getUserId())
                && (currentSelfie == null || !mUserId.equals(currentSelfie.getUserId()))) {
            // Example: with mUserId 7, a thread author of 3 and a card author of 7, the check
            // passes; with a card author of 5 it shows the error and leaves.
            showError();
        } else {
            // On a reload the old header and adapter are removed first, so the list never holds
            // two headers.
            if (mSelfieView != null) {
                mList.removeHeaderView(mSelfieLayout);
                mList.setAdapter(null);
                mSelfieView = null;
            }

            // With no current card the first caption is shown; otherwise the view is positioned on
            // that card.
            SelfiePosition selfieToShow;
            if (currentSelfie == null) {
                selfieToShow = new SelfiePosition(selfie.getCaptions(), 0);
            } else {
                selfieToShow = new SelfiePosition(selfie.getCaptions(), currentSelfie);
            }


            mReacting = false;
            // React mode opens on the reply card and leaves the like list below unloaded.
            if (mAction.equals(SelfiePermalinkFragment.SELFIE_VIEW_REACT)) {
                selfieToShow.setReaction();
                mReacting = true;
            }

            Datastore datastore = Datastore.getInstance();
            mSelfieView = new SelfieView(selfie, getActivity(), new SelfiePositionSaver(datastore), new SelfieReactions(selfie));
            mSelfieView.setPosition(selfieToShow);
            mSelfieView.setActivityDelegate(this.mActivityDelegate);
            mAdapter = new LikeAdapter(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // A deleted original gets the placeholder layout, and getCount then returns 0, so no
            // like rows appear under it.
            if (mDeletedPermalink) {
                mSelfieLayout = inflater.inflate(R.layout.selfie_permalink_deleted, null, false);
            } else {
                mSelfieLayout = mSelfieView.createLayout(inflater, getActivity(), null);
            }
            // The header goes in before setAdapter, the order older ListView versions require.
            mList.addHeaderView(mSelfieLayout);
            mList.setAdapter(mAdapter);
            mProgress.setVisibility(View.GONE);

            // A thread with no captions clears the list; in react mode the fresh adapter simply
            // stays empty.
            if (selfie.getCaptions().isEmpty()) {
                clearLikeList();
            } else if (!mReacting) {
                // Likes belong to the current card, or to the first caption when no card was
                // named.
                updateLikerList(currentSelfie == null ? selfie.getCaptions().get(0) : currentSelfie);
            }
        }
    }

    private final Response.Listener<StreamSelfie> mStreamListener = new Response.Listener<StreamSelfie>() {
        public void onResponse(StreamSelfie selfie) {
            // The API returns the parent selfie, and the caption matching mSelfieId is picked from
            // it as the current card. An answer after the fragment has left is dropped.
            if (!isAdded()) {
                return;
            }
            setupSelfie(selfie, selfie.getCaption(mSelfieId));
        }
    };

    private void updateLikerList(final StreamSelfie selfie) {
        // A cached list is shown at once; otherwise a shadowed empty list shows while the API call
        // runs.
        ArrayList<Liker> likeList = mLikeCache.get(selfie.getId());
        if (likeList == null) {
            showLikerList(true);
            Api api = Api.getInstance();
            api.getLikes(selfie.getId(), new Response.Listener<ArrayList<Liker>>() {
                public void onResponse(ArrayList<Liker> likes) {
                    // The answer is cached before the isAdded check, so it is kept even when the
                    // fragment has already left.
                    mLikeCache.put(selfie.getId(), likes);
                    if (!isAdded()) {
                        return;
                    }
                    showLikerList(likes, !mReacting);
                }
            });
        } else {
            showLikerList(likeList, !mReacting);
        }
    }

    private void clearLikeList() {
        showLikerList(false);
    }

    private void showLikerList(boolean shadow) {
        showLikerList(new ArrayList<Liker>(0), shadow);
    }

    /**
     * Row 0 gets a shadow only outside react mode. Example: with mReacting true and shadow true,
     * the call becomes one with an empty list and shadow false, which passes this check and blanks
     * the list.
     */
    private void showLikerList(ArrayList<Liker> likes, boolean shadow) {
        if (mReacting && shadow) {
            clearLikeList();
            return;
        }
        mAdapter.setShadow(shadow);
        // The adapter holds this same list object, so later addLike and removeLike calls also
        // change the copy held in mLikeCache.
        mAdapter.setData(likes);
        mAdapter.notifyDataSetChanged();
    }

    private void showError() {
        Toast.makeText(getActivity(), getString(R.string.get_selfie_failed), Toast.LENGTH_LONG).show();
        // On failure the fragment leaves.
        leave();
    }

    /**
     * Leaves by popping the back stack, at once if resumed, else when it is resumed again.
     */
    private void leave() {
        if (isResumed()) {
            getActivity().getFragmentManager().popBackStack();
        } else {
            mLeaveOnResume = true;
        }
    }

    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError error) {
            // Errors that arrive after the fragment has left are ignored, since showError needs
            // the activity.
            if (isAdded()) {
                showError();
            }
        }
    };

    /**
     * Any ACTION_NEW_SELFIE broadcast fetches the selfie again by mSelfieId, and the answer
     * rebuilds the view through mStreamListener.
     */
    private BroadcastReceiver mNewSelfie = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //reload the single selfie from the API
            loadSelfieFromAPI();
        }
    };

    /**
     * Callbacks from mSelfieView; they keep mSelfieId, mReacting and mDeletedPermalink in step
     * with the card on screen.
     */
    private final SelfieView.SelfieActivityDelegate mActivityDelegate = new SelfieView.SelfieActivityDelegate() {
        // The view is refreshed at once, but the deletion is confirmed only when the undo bar
        // finishes; the selfie travels as the undo token.
        public void onSelfieDelete(final StreamSelfie selfie, final SelfieView.DeleteListener deleteListener) {
            UndoBarController.UndoListener undoListener = new UndoBarController.UndoListener() {
                @Override
                public void onDone(Serializable token) {
                    StreamSelfie tokenSelfie = (StreamSelfie) token;
                    deleteListener.onDeleted(tokenSelfie);
                    // Once the original is gone for good, the whole thread is left.
                    if (tokenSelfie.isOriginal()) {
                        leave();
                    }
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
                    // Tells other listeners that a selfie was deleted.
                    broadcastManager.sendBroadcast(new Intent("com.lanratro.selfies.api.ACTION_STREAM_LOAD_MORE_DELETED"));
                }

                @Override
                public void onUndo(Serializable token) {
                    StreamSelfie tokenSelfie = (StreamSelfie) token;
                    // Restores mSelfieId and clears the deleted flag before reloading, so the
                    // normal header and the likes come back.
                    mSelfieId = tokenSelfie.getId();
                    mDeletedPermalink = false;
                    deleteListener.onUndeleted(tokenSelfie);
                    if (tokenSelfie.isOriginal()) {
                        mSelfieId++;
                    }
                    onSelfieUpdate();
                }
            };
            mUndoBarController.showUndoBar(
                    true,
                    getResources().getString(R.string.selfie_deleted),
                    undoListener,
                    selfie);
            // Deleting the original switches the header to the deleted layout on the reload below.
            if (selfie.isOriginal()) {
                mDeletedPermalink = true;
            }
            onSelfieUpdate();
        }

        // The boolean result is ignored; if the datastore lookup fails, the current view stays as
        // it is.
        public void onSelfieUpdate() {
            // reload the locally cached selfie
            loadSelfieFromDatastore(mSelfieId);
            mAdapter.notifyDataSetChanged();
        }

        // Tracked so later datastore reloads land on this card; a deleted thread keeps an empty
        // list.
        public void onCardChanged(StreamSelfie selfie, int newPosition) {
            mReacting = false;
            mSelfieId = selfie.getId();

            if (mDeletedPermalink) {
                clearLikeList();
            } else {
                updateLikerList(selfie);
            }
        }

        public void onReactCard() {
            // Entering the reply card hides the likes.
            mReacting = true;
            clearLikeList();
        }

        public void onChangeChannel(Channel channel) {
            // Added to the back stack, so Back returns to this permalink.
            getFragmentManager().beginTransaction().replace(R.id.content, ChannelFragment.fragmentForChannel(channel)).addToBackStack(null).commit();
        }

        public void onSelectUser(Integer userId) {
            getFragmentManager().beginTransaction().replace(R.id.content, UserFragment.fragmentForUserId(String.valueOf(userId))).addToBackStack(null).commit();
        }

        public void onStatusChange(StreamSelfie selfie) {
            loadSelfieFromDatastore(mSelfieId);
            mAdapter.notifyDataSetChanged();
        }

        // Adjusts the shown list locally rather than fetching it again: a like puts the user's row
        // first, and an unlike takes it out.
        public void onLike(StreamSelfie selfie) {
            if (selfie.isLiked()) {
                mAdapter.addLike();
            } else {
                mAdapter.removeLike();
            }
            mAdapter.notifyDataSetChanged();
        }

        // Always false for this view.
        public boolean isBeingScrolled() {
            return false;
        }

        public void onDisplayStatus(StreamSelfie selfie) {

        }
    };

    /**
     * View lookups for one like row, stored in the row's tag so recycled rows skip findViewById.
     */
    static private class LikeHolder {
        ImageView selfieImage;
        TextView timeSince;
        TextView tagline;
        View shadow;
    }

    /**
     * Rows for the likes under the header. setData replaces the list whole, and addLike and
     * removeLike edit it in place; callers then call notifyDataSetChanged.
     */
    private class LikeAdapter extends BaseAdapter {

        private final LayoutInflater mInflater = getActivity().getLayoutInflater();
        private final Context mContext;
        private ArrayList<Liker> mLikes = new ArrayList<>(0);
        private boolean mShadow = false;

        public LikeAdapter(Context context) {
            mContext = context;
        }

        public void setData(ArrayList<Liker> likes) {
            mLikes = likes;
        }

        public void setShadow(boolean showShadow) {
            mShadow = showShadow;
        }

        @Override
        public int getCount() {
            if (mSelfieView == null || mDeletedPermalink) {
                return 0;
            }
            // An empty list still shows one blank row, so the shadow at position 0 can appear.
            // Example: 3 likes give 3 rows, and none gives 1.
            return mLikes.isEmpty() ? 1 : mLikes.size();
        }

        @Override
        public Liker getItem(int i) {
            return i == 0 ? new Liker() : mLikes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View row, ViewGroup viewGroup) {
            if (row == null)
                row = mInflater.inflate(R.layout.selfie_like_list, viewGroup, false);

            LikeHolder holder = getViewDetails(row);

            // The blank placeholder row hides the image and clears both texts.
            if (mLikes.isEmpty()) {
                clearRow(holder);
            } else {
                Liker like = mLikes.get(i);
                setupLikeRow(holder, like);
            }

            showShadow(holder, i);
            return row;
        }

        private void showShadow(LikeHolder holder, int i) {
            // Only the first row carries the shadow, and only when the last setShadow call asked
            // for it.
            if (i == 0 && mShadow) {
                holder.shadow.setVisibility(View.VISIBLE);
            } else {
                holder.shadow.setVisibility(View.INVISIBLE);
            }
        }

        private LikeHolder getViewDetails(View row) {
            if (row.getTag() == null) {
                LikeHolder h = new LikeHolder();
                h.selfieImage = (ImageView) row.findViewById(R.id.selfie_image);
                h.timeSince = (TextView) row.findViewById(R.id.timeSince);
                h.tagline = (TextView) row.findViewById(R.id.tagline);
                h.shadow = row.findViewById(R.id.shadow);
                row.setTag(h);
            }
            return (LikeHolder) row.getTag();
        }

        private void clearRow(LikeHolder holder) {
            holder.tagline.setText("");
            holder.timeSince.setText("");
            holder.selfieImage.setVisibility(View.INVISIBLE);
        }

        private void setupLikeRow(LikeHolder holder, Liker like) {
            // The image is requested at the width set in the row layout and shown as a circle,
            // with a placeholder while loading and another drawable on error.
            int width = holder.selfieImage.getLayoutParams().width;

            RequestCreator creator = PicassoTools.getPicasso(mContext).load(like.getImageUrl(width));
            creator.placeholder(R.drawable.ic_avatar)
                    .error(R.drawable.ic_disconnected);
            creator.transform(new CircleTransformation());
            creator.into(holder.selfieImage);

            holder.selfieImage.setVisibility(View.VISIBLE);
            setTagline(holder.tagline, like);
            holder.timeSince.setText(TimeSince.get(mContext, like.getTime()));
        }

        private void setTagline(TextView textView, Liker like) {
            String userName = like.getDisplayName();
            // A null or empty name falls back to the string resource.
            if ((userName == null) || (userName.isEmpty())) {
                userName = getString(R.string.display_name_empty);
            }

            String tag;
            String userId = PreferenceUtil.getUserId(mContext);
            // One format string is used when the liker's id equals the stored user id and the
            // other for everyone else; a missing stored id always takes the second.
            if ((userId != null) && like.getUserId().equals(Integer.parseInt(PreferenceUtil.getUserId(mContext)))) {
                tag = String.format(mContext.getString(R.string.tagline_like_your_selfie), userName);
            } else {
                tag = String.format(mContext.getString(R.string.tagline_like_other_selfie), userName);
            }

            // The format strings may hold markup, which Html.fromHtml renders.
            textView.setText(Html.fromHtml(tag), TextView.BufferType.SPANNABLE);
        }

        public int getItemViewType(int i) {
            // Row 0 has its own view type, so recycled rows for the first position are kept apart;
            // this must stay in step with getViewTypeCount.
            return (i == 0) ? 0 : 1;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public boolean isEmpty() {
            // Reports on the data, so it is true even while getCount shows the one blank row.
            return this.mLikes.isEmpty();
        }

        /**
         * The user's own like goes in at position 0. If the stored user id is not numeric, this
         * logs and adds nothing.
         */
        public void addLike() {
            try {
                Liker l = new Liker();
                l.setUserId(Integer.parseInt(PreferenceUtil.getUserId(mContext)));
                l.setDisplayName(PreferenceUtil.getUserDisplayName(mContext));
                this.mLikes.add(0, l);
            } catch (NumberFormatException nfe) {
                Log.e(SelfiePermalinkFragment.TAG, "Could not perform like", nfe);
            }
        }

        public void removeLike() {
            // Takes out the user's own row wherever the server listed it. A list that has not
            // loaded yet is empty and has none.
            String userId = PreferenceUtil.getUserId(mContext);
            for (int i = 0; i < this.mLikes.size(); i++) {
                // Ids are compared as strings against the stored value, and only the first match
                // is removed.
                if (String.valueOf(this.mLikes.get(i).getUserId()).equals(userId)) {
                    this.mLikes.remove(i);
                    return;
                }
            }
        }
    }
}
