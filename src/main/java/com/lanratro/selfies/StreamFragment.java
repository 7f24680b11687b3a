/*
 * A ListFragment base that shows one selfie stream. A subclass supplies a Provider, which names
 * the stream, queries its stored selfies and builds the network requests that reload or page it.
 * Network work is started through Api, and results come back as local broadcasts that are
 * registered in onResume and dropped in onPause. Most of these broadcasts end in loadStream, which
 * forces the loader to query again and swap a new cursor into StreamAdapter. StreamAdapter builds
 * one SelfieView per row and decides, row by row, whether to rebuild, update or keep it, using
 * flags set by scrolling, status changes and resume. Around the list sit a pull-to-refresh header,
 * a load-more footer, a sliding new-selfies prompt, a network failure banner, an undo bar and a
 * five-minute refresh timer, and read counts gathered while resumed are sent on pause.
 */
package com.lanratro.selfies;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.api.StreamParser;
import com.lanratro.selfies.api.StreamReloadParser;
import com.lanratro.selfies.api.StreamRequest;
import com.lanratro.selfies.api.StreamResult;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.ModelCursor;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.stream.SelfiePersona;
import com.lanratro.selfies.stream.SelfiePositionSaver;
import com.lanratro.selfies.stream.SelfiePreloader;
import com.lanratro.selfies.stream.SelfieReactions;
import com.lanratro.selfies.stream.SelfieView;
import com.lanratro.selfies.stream.StreamCache;
import com.lanratro.selfies.stream.StreamLoader;
import com.lanratro.selfies.stream.StreamProvider;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.stream.StreamStatus;
import com.lanratro.selfies.stream.UploadSelfieQueue;
import com.lanratro.selfies.util.PicassoTools;
import com.lanratro.selfies.util.StreamHeaderTransformer;
import com.lanratro.selfies.widget.LoadMoreButton;
import com.lanratro.selfies.widget.NetworkFailed;
import com.lanratro.selfies.widget.UndoBarController;
import com.ixlevex.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * T lets each subclass pick its own Provider subtype, which getStreamProvider then returns typed.
 * The fragment is its own loader callback, pull-to-refresh listener, upload listener and read
 * listener.
 */
public abstract class StreamFragment<T extends com.lanratro.selfies.StreamFragment.Provider> extends ListFragment
        implements LoaderManager.LoaderCallbacks<ModelCursor<StreamSelfie>>,
                   OnRefreshListener,
                   UploadSelfieQueue.UploadSelfieListener,
                   SelfiePositionSaver.OnReadListener {
    public final static String TAG = "Selfies.StreamFragment";

    /**
     * Number of later rebuilds of same-selfie rows forced after a status change; getView counts
     * mForceClear down from it.
     */
    private static int     STATUS_CHANGE_CLEAR_COUNT = 5;
    /**
     * Period of the background refresh in seconds: 300 gives a first refresh five minutes after
     * startRefreshTimer and another every five minutes after that.
     */
    private static long    TIMER_SECONDS             = 300;
    /**
     * Marker values that ReadCounts stores; only the sizes of its maps are ever read, so these
     * values do not affect the counts sent.
     */
    private static int     SELFIE_TYPE               = 1;
    private static int     REACTION_TYPE             = 2;

    private PullToRefreshLayout mPullToRefreshLayout;
    private StreamAdapter       mAdapter;
    private LoadMoreButton      mLoadMoreButton;
    private NewSelfiesPrompt    mNewPrompt;
    private NetworkFailed       mNetworkFailed;
    private UndoBarController   mUndoBarController;
    private FloatingActionButton mFab;
    private StreamStatus         mStreamStatus;
    private ScheduledThreadPoolExecutor mTimer;

    /**
     * Last scroll state the list reported; isBeingScrolled treats every state except idle as
     * scrolling.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * First visible position at the previous scroll state change, compared with the new one to set
     * mIsScrollingUp; an unchanged position keeps the previous direction.
     */
    private int mLastFirstVisibleItem = 0;
    private boolean mIsScrollingUp = false;

    private Datastore mDatastore;

    /**
     * Every receiver registered through addReceiver, so that removeReceivers can unregister them
     * in onPause; each onResume adds seven.
     */
    private List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>(7);
    /**
     * Set in onPause and reset in onCreate, so only a resume that follows a pause of this instance
     * asks Api for a refresh.
     */
    private boolean mRefreshOnResume = false;
    /**
     * Set on resume. getView clears it at the first reused row it keeps unchanged, so at most that
     * one row has its pager refreshed.
     */
    private boolean mRefreshPaging = false;
    /**
     * True from onSelfieUploading until the upload succeeds or fails; while it is set, a stream
     * failure disables refreshing instead of showing the failure banner.
     */
    private boolean mUploading = false;

    private T mStreamProvider;
    /**
     * Rebuilt on each resume and reported on the next pause, so the counts cover one resumed
     * period.
     */
    private ReadCounts mCounts;

    /**
     * Takes both the title and the bar color from the provider, so each stream subclass restyles
     * the shared action bar when it resumes.
     */
    private void updateActionBar(Context context, ActionBar actionBar) {
        actionBar.setTitle(getStreamProvider().getTitle(context));
        int color = getStreamProvider().getHighlightColor(context);
        ColorDrawable drawable = new ColorDrawable(color);
        actionBar.setBackgroundDrawable(drawable);
    }

    /**
     * Called once, from getStreamProvider, with the datastore obtained in onAttach.
     */
    abstract T buildStreamProvider(Datastore datastore);

    /**
     * Built lazily on first use and kept. Because it is built from getDatastore, the first call
     * has to come after onAttach, which sets the datastore the provider is built with.
     */
    public T getStreamProvider() {
        if (mStreamProvider == null) {
            mStreamProvider = buildStreamProvider(getDatastore());
        }
        return mStreamProvider;
    }

    public Intent buildCameraIntent() {
        return new Intent(getActivity(), CameraActivity.class);
    }

    /**
     * The result is delivered to the activity, not to this fragment, under
     * MainActivity.CAMERA_REQUEST_CODE; nothing starts while the fragment is detached.
     */
    public void startCamera() {
        if (isAdded()) {
            getActivity().startActivityForResult(buildCameraIntent(), MainActivity.CAMERA_REQUEST_CODE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRefreshOnResume = false;
    }

    /**
     * Pull-to-refresh callback: asks Api for a full reload of this stream and hides the
     * new-selfies prompt.
     */
    public void onRefreshStarted(View view) {
        Api.getInstance().reloadStream(getStreamProvider());
        dismissNewSelfiesPrompt();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stream_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.layout_ptr);

        // Only the list and its empty view can start a pull, the custom header transformer draws
        // the refresh header, and this fragment receives onRefreshStarted.
        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                                .headerTransformer(new StreamHeaderTransformer())
                                .build())
                .theseChildrenArePullable(new int[] { android.R.id.list, android.R.id.empty })
                .listener(this)
                .setup(mPullToRefreshLayout);

        // The retry button is optional in the layout; when present, it triggers the same full
        // reload as a pull.
        View retryButton = view.findViewById(R.id.retry);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Api.getInstance().reloadStream(getStreamProvider());
                }
            });
        }

        mUndoBarController = new UndoBarController(view.findViewById(R.id.undobar));
        // The failure banner is inflated from a stub and reports failure and recovery through
        // mNetworkListener, which disables and re-enables refreshing.
        mNetworkFailed = new NetworkFailed((ViewStub) view.findViewById(R.id.stream_network_error_stub), getStreamProvider());
        mNetworkFailed.setListener(mNetworkListener);
        // The footer is created here, but prepareButton is called only in onActivityCreated,
        // before the adapter is set on the list.
        mLoadMoreButton = new LoadMoreButton(getActivity());
        mStreamStatus = new StreamStatus(view.findViewById(R.id.stream_empty), view.findViewById(R.id.stream_loading));

        mFab = (FloatingActionButton)view.findViewById(R.id.fabbutton);
        mFab.setColor(getResources().getColor(R.color.salmon));
        mFab.setDrawable(getResources().getDrawable(R.drawable.ic_fab));
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCamera();
            }
        });

        // The salmon color set above is replaced by the provider's highlight color, which stays
        // salmon unless a subclass overrides getHighlightColor.
        updateFABColor();

        mNewPrompt = new NewSelfiesPrompt(view.findViewById(R.id.load_new));

        ListView list = getListView();
        if (list != null) {
            list.setOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    if (isAdded()) {
                        // Starting a touch scroll dismisses the new-selfies prompt.
                        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            dismissNewSelfiesPrompt();
                        }

                        mScrollState = scrollState;
                        int currentFirstVisibleItem = getListView().getFirstVisiblePosition();

                        // Direction is worked out only at state changes: the first visible row
                        // moving from 3 to 5 sets mIsScrollingUp to false, and moving from 5 to 3
                        // sets it to true.
                        if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                            mIsScrollingUp = false;
                        } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                            mIsScrollingUp = true;
                        }

                        mLastFirstVisibleItem = currentFirstVisibleItem;

                        // When scrolling stops, the adapter redraws without clearing its stream
                        // cache, so kept rows can now show their full selfie; garbage collection
                        // is then requested.
                        if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                            mAdapter.notifyScrollStopped();
                            System.gc();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Starts the footer's load once the first visible row passes totalItemCount
                    // minus one minus visibleItemCount. With 20 rows and 5 visible, that is any
                    // first row above 14. It is called on every scroll callback for as long as
                    // this holds.
                    if (mLoadMoreButton != null && firstVisibleItem > totalItemCount - 1 - visibleItemCount) {
                        mLoadMoreButton.onClick(null);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement DatastoreFragment.DatastoreProvider; otherwise
        // attaching fails with a ClassCastException that names the activity.
        try {
            DatastoreFragment.DatastoreProvider provider = (DatastoreFragment.DatastoreProvider) activity;
            mDatastore = provider.getDatastore();
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement DatastoreProvider");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here because its field initialisers read getActivity and
        // mDatastore, which exist only once attached; prepareButton gets the list before the
        // adapter is set on it.
        mAdapter = new StreamAdapter();
        mLoadMoreButton.prepareButton(LayoutInflater.from(getActivity()), getListView());

        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        updateActionBar(activity, activity.getActionBar());

        // Paging asks for the page older than the adapter's last row timestamp, and the loader
        // queries again when the page finishes. The listener is set here and cleared in onPause,
        // so the footer holds no callback while paused.
        mLoadMoreButton.setListener(new LoadMoreButton.LoadMoreListener() {
            public void onStartLoad() {
                Api.getInstance().requestStreamAfter(
                        getStreamProvider(),
                        mAdapter.getLastTimestamp());
            }

            public void onFinishLoad() {
                loadStream();
            }
        });
        mLoadMoreButton.registerReceivers();

        // Asks Api to reload if it judges that needed, starts the periodic refresh, then queries
        // local data so that stored selfies show right away.
        requestStreamIfNeeded();
        startRefreshTimer();
        loadStream();

        // Receivers are registered after the first loadStream and are all removed together in
        // onPause.
        addReceiver(mStreamReloaded, new IntentFilter(Api.ACTION_STREAM_RELOADED));
        addReceiver(mStreamFailed,   new IntentFilter(Api.ACTION_STREAM_FAILED));
        addReceiver(mStreamLoading,  new IntentFilter(Api.ACTION_STREAM_LOADING));
        addReceiver(mStreamNewContent, new IntentFilter(Api.ACTION_STREAM_NEW_CONTENT));
        addReceiver(mUserUpdated,    new IntentFilter(Api.ACTION_USER_UPDATED));
        addReceiver(mStreamUpdated, new IntentFilter(Api.ACTION_STREAM_UPDATED));
        // The deletion after load-more is matched by a literal action string; like the others, it
        // makes the loader query again.
        addReceiver(mStreamDeleted, new IntentFilter("com.lanratro.selfies.api.ACTION_STREAM_LOAD_MORE_DELETED"));

        // Allows the next kept row to refresh its pager, then redraws so the flag is acted on.
        mRefreshPaging = true;
        mAdapter.notifyDataSetChanged();
        if (mRefreshOnResume) {
            Api.getInstance().refreshStream(getStreamProvider());
        }

        mCounts = new ReadCounts();
    }

    @Override
    public void onDestroy() {
        // The prompt's layout listener reads this fragment's view height, so it is removed before
        // the fragment is destroyed.
        mNewPrompt.destroy();
        super.onDestroy();
    }

    @Override
    public void onReadSelfie(StreamSelfie sf) {
        mCounts.countSelfie(sf);
    }

    public Datastore getDatastore () {
        return mDatastore;
    }

    private void requestStreamIfNeeded() {
        Api.getInstance().reloadStreamIfNeeded(getStreamProvider());
    }

    private void startRefreshTimer() {
        // A new executor is built each time because shutdownNow in stopRefreshTimer leaves the old
        // one unusable. A running timer is stopped first, so only one ever runs. The task runs on
        // the executor thread, not the main thread.
        stopRefreshTimer();
        mTimer = new ScheduledThreadPoolExecutor(1);

        mTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Api.getInstance().refreshStream(getStreamProvider());
            }
        }, TIMER_SECONDS, TIMER_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Does nothing before the first startRefreshTimer; shutdownNow cancels the pending periodic
     * refresh.
     */
    private void stopRefreshTimer() {
        if (mTimer != null) {
            mTimer.shutdownNow();
        }
    }

    @Override
    public void onPause() {
        // Marks that the next onResume must ask for a refresh, since the timer and the receivers
        // stop here.
        mRefreshOnResume  = true;

        // Image caches, preloaded selfies and the persona store are all cleared while the fragment
        // is out of view.
        PicassoTools.clearCache();
        stopRefreshTimer();
        mLoadMoreButton.setListener(null);
        mLoadMoreButton.unregisterReceivers();

        removeReceivers();

        SelfiePreloader loader = SelfiePreloader.getInstance();
        loader.clearAll();

        SelfiePersona persona = SelfiePersona.getInstance(getActivity());
        persona.clear();

        // Sends the number of distinct selfie and reaction ids read since onResume; mCounts is
        // replaced on the next resume.
        Api.getInstance().sendReadCounts(mCounts.getSelfieCount(), mCounts.getReactionCount());
        super.onPause();
    }

    public Loader<ModelCursor<StreamSelfie>> onCreateLoader(int id, Bundle args) {
        // Loader id 0 is the only one used, and it reads from this fragment's provider.
        return new StreamLoader(getActivity(), getStreamProvider());
    }

    public void onLoadFinished(Loader<ModelCursor<StreamSelfie>> cursorLoader, ModelCursor<StreamSelfie> data) {
        // Every loader result ends the refresh spinner; an empty result also shows the no-stream
        // status on top of what swapCursor set.
        mPullToRefreshLayout.setRefreshComplete();
        mAdapter.swapCursor(data);

        if (mAdapter.getCount() == 0) {
            mStreamStatus.showNoStreamIfEmpty();
        }
    }

    public void onLoaderReset(Loader<ModelCursor<StreamSelfie>> cursorLoader) {
        // Drops the cursor when the loader resets, so the adapter and StreamCache stop reading the
        // old one.
        mAdapter.swapCursor(null);
    }

    public void onSelectUser(Integer userId) {
        // The user id is passed to UserFragment as a string.
        UserFragment fragment = UserFragment.fragmentForUserId(String.valueOf(userId));
        displayFragment(fragment);
    }

    public void onSelectChannel(Channel channel) {
        ChannelFragment fragment = ChannelFragment.fragmentForChannel(channel);
        displayFragment(fragment);
    }

    /**
     * Replaces the content area under the stream tag and adds a back stack entry, so Back returns
     * to this stream; nothing happens while detached.
     */
    private void displayFragment(Fragment fragment) {
        if (isAdded()) {
            getActivity().getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, fragment, MainActivity.STREAM_FRAGMENT_TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Api has started loading: the pull header spins and, if the list is empty, the loading view
     * shows.
     */
    private BroadcastReceiver mStreamLoading = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPullToRefreshLayout.setRefreshing(true);
            mStreamStatus.showLoadingIfEmpty();
        }
    };

    /**
     * The status always shows the failure. During an upload, the banner is replaced by the
     * listener's failure steps, which hide paging and stop refreshing.
     */
    private BroadcastReceiver mStreamFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mStreamStatus.showNetworkFailed();

            if (mUploading) {
                mNetworkListener.onNetworkFail();
            } else {
                mNetworkFailed.show(UploadSelfieQueue.getPendingCount(mDatastore));
            }
        }
    };

    /**
     * A finished reload ends the spinner, shows the footer if there is more to page, and queries
     * the local data again.
     */
    private BroadcastReceiver mStreamReloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPullToRefreshLayout.setRefreshComplete();
            mLoadMoreButton.showIfMore();
            mStreamStatus.showNoStreamIfEmpty();
            loadStream();
        }
    };

    private BroadcastReceiver mUserUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadStream();
        }
    };

    /**
     * New content has arrived: with nothing listed, it loads directly and hides the prompt;
     * otherwise the prompt is offered and the list stays as it is until the prompt is tapped or
     * the list is pulled.
     */
    private BroadcastReceiver mStreamNewContent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getListAdapter().getCount() == 0) {
                loadStream();
                mNewPrompt.hide();
            } else {
                showNewSelfiesPrompt();
                mStreamStatus.showNoStreamIfEmpty();
            }
        }
    };

    /**
     * Redraws rows from the existing cursor without querying again, which also clears StreamCache.
     */
    private BroadcastReceiver mStreamUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
            mStreamStatus.showNoStreamIfEmpty();
        }
    };

    private BroadcastReceiver mStreamDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadStream();
        }
    };

    /**
     * Only recaptions and reselfies move their parent's saved position to the end. The parent id
     * must parse as an int. The stream on screen then reloads, so the new selfie shows.
     */
    public void onSelfieUploaded(Selfie selfie) {
        mUploading = false;
        if (selfie.isRecaption() || selfie.isReselfie()) {
            // The adapter is null before onActivityCreated, and the saved position is then left as
            // it is.
            if (mAdapter != null) {
                mAdapter.setToLastReaction(selfie);
            }
        }
        if (isAdded()) {
            Api.getInstance().reloadStream(getStreamProvider());
        }
    }

    public void onSelfieUploading() {
        // Marks the upload as in progress so that a stream failure meanwhile does not show the
        // banner.
        mUploading = true;
        if (isAdded()) {
            mNetworkFailed.hide();
        }
    }

    /**
     * All retries of an upload have failed; a long toast reports it, and mUploading is cleared.
     */
    public void onFinalFailure(int requestCode) {
        mUploading = false;
        Toast.makeText(
                getActivity(),
                getString(R.string.get_selfie_died),
                Toast.LENGTH_LONG).show();
    }

    public void onUploadFailed(Selfie selfie) {
        mUploading = false;
        // Shows the failure banner with the number of uploads still pending in the datastore.
        mNetworkFailed.show(UploadSelfieQueue.getPendingCount(mDatastore));
    }

    public void onUploadPostponed() {
        mNetworkFailed.show(UploadSelfieQueue.getPendingCount(mDatastore));
    }

    /**
     * Adapter that bypasses CursorAdapter's newView and bindView and builds rows in getView from
     * StreamCache, which is given the same cursor. It is also the delegate through which each
     * SelfieView reports likes, deletes and navigation.
     */
    private class StreamAdapter extends CursorAdapter implements SelfieView.SelfieActivityDelegate {
        private LayoutInflater mInflater = getActivity().getLayoutInflater();
        /**
         * Set only while notifyScrollStopped runs, so that its redraw keeps StreamCache.
         */
        private boolean mUpdatingWhileStopped = false;
        /**
         * Forced rebuilds still left after a status change.
         */
        private int mForceClear = 0;

        private ModelCursor<StreamSelfie> mCursor;
        /**
         * One saver of per-selfie positions, shared by StreamCache and every SelfieView this
         * adapter builds.
         */
        private SelfiePositionSaver mSelfiePositionsSaver = new SelfiePositionSaver(mDatastore, StreamFragment.this);
        private StreamCache mStreamCache = new StreamCache(getActivity(), mSelfiePositionsSaver);

        StreamAdapter() {
            super(getActivity(), null, 0);
        }

        /**
         * Hands the cursor to StreamCache before the base swap, so getView reads the new data; a
         * null or empty cursor shows the empty status.
         */
        public void swapCursor(ModelCursor<StreamSelfie> cursor) {
            mCursor = cursor;
            mStreamCache.setCursor(cursor);
            super.swapCursor(cursor);
            if ((cursor == null) || (cursor.getCount() == 0)) {
                mStreamStatus.showEmpty();
            } else {
                mStreamStatus.hideEmpty();
            }
        }

        /**
         * Returns updatedAt of the cursor's last row, or null when there is no cursor or it is
         * empty; the cursor is left on that row.
         */
        public Long getLastTimestamp() {
            Long timestamp = null;
            if (mCursor != null && mCursor.moveToLast()) {
                timestamp = mCursor.getLong(mCursor.getColumnIndexOrThrow("updatedAt"));
            }
            return timestamp;
        }

        /**
         * Every redraw clears StreamCache unless it comes from notifyScrollStopped, and it sets
         * the empty status from the row count.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (!mUpdatingWhileStopped) {
                mStreamCache.clearCache();
            }

            if (getCount() == 0) {
                mStreamStatus.showEmpty();
            } else {
                mStreamStatus.hideEmpty();
            }
        }

        public void notifyScrollStopped() {
            mUpdatingWhileStopped = true;
            notifyDataSetChanged();
            mUpdatingWhileStopped = false;
        }

        /**
         * With no view to reuse, a new row is built. A reused view showing the same selfie is
         * rebuilt if its reactions changed, it was flagged, or forced rebuilds remain; otherwise,
         * when not scrolling and no react card is up, it shows the full selfie at its saved
         * position. A reused view for another selfie is updated in place.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ListView list = null;
            if (isAdded()) {
                list = getListView();
            }

            StreamSelfie sf = mStreamCache.getSelfieAtPosition(i);
            SelfieReactions reactions = new SelfieReactions(sf);

            // Only the row at the first visible position is handed to the cache, with the
            // direction and scrolling state, so caching follows the top of the screen.
            if (list != null && i == list.getFirstVisiblePosition()) {
                mStreamCache.cache(sf, i, mIsScrollingUp, isBeingScrolled());
            }

            View view = null;
            if (convertView == null) {
                view = createSelfieView(sf, viewGroup, reactions);
            } else {
                view = convertView;
                SelfieViewHolder holder = (SelfieViewHolder)view.getTag();

                if (sf.getId().equals(holder.selfieId)) {
                    if (holder.viewer.hasChanged(reactions) || mForceClear > 0 || holder.changed) {
                        // Example: after a status change sets the count to 5, the first five
                        // rebuilds here use one each; a sixth same-selfie row is kept unless it
                        // changed or was flagged.
                        if (mForceClear > 0) {
                            mForceClear--;
                        }
                        view = createSelfieView(sf, viewGroup, reactions);
                    } else {
                        if (!isBeingScrolled() && !holder.viewer.isShowingReactCard()) {
                            holder.viewer.showFullSelfie(mSelfiePositionsSaver.getCurrentPosition(reactions, sf));
                            if (mRefreshPaging) {
                                holder.viewer.refreshPager();
                            }
                        }
                        // Cleared even when the pager was not refreshed because the list was
                        // scrolling.
                        mRefreshPaging = false;
                    }
                } else {
                    // The holder's id is updated so that the next reuse compares against the
                    // selfie now shown.
                    holder.viewer.update(sf, reactions, mSelfiePositionsSaver.getCurrentPosition(reactions, sf));
                    holder.selfieId = sf.getId();
                    view.setTag(holder);
                }
            }

            return view;
        }

        private View createSelfieView(StreamSelfie sf, ViewGroup viewGroup, SelfieReactions reactions) {
            // Every new view gets this adapter as its delegate and the shared position saver.
            SelfieView viewer = new SelfieView(sf, getActivity(), mSelfiePositionsSaver, reactions);
            viewer.setActivityDelegate(this);

            View view = viewer.createLayout(mInflater, getActivity(), viewGroup);

            SelfieViewHolder holder = new SelfieViewHolder();
            holder.viewer = viewer;
            holder.selfieId = sf.getId();
            holder.changed = false;
            view.setTag(holder);

            return view;
        }

        /**
         * Both are empty or return null because the overridden getView never calls them.
         */
        public void bindView(View view, Context context, Cursor cursor) {
        }

        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return null;
        }

        public void setToLastReaction(Selfie selfie) {
            // The parent id must parse as an int; the saver moves that parent's saved position to
            // its end.
            mSelfiePositionsSaver.setCurrentPositionToEnd(Integer.parseInt(selfie.getParentId()));
        }

        public boolean isBeingScrolled () {
            return mScrollState != OnScrollListener.SCROLL_STATE_IDLE;
        }

        /**
         * Likes, react cards and card changes need no action from this fragment.
         */
        public void onLike(StreamSelfie selfie) {
        }

        public void onReactCard() {
        }

        public void onChangeChannel(Channel channel) {
            StreamFragment.this.onSelectChannel(channel);
        }

        public void onSelectUser(Integer userId) {
            StreamFragment.this.onSelectUser(userId);
        }

        public void onCardChanged(StreamSelfie sf, int position) {
        }

        /**
         * Opens the permalink view for the selfie in the content area, tagged and stacked as the
         * detail fragment, so Back returns here.
         */
        public void onDisplayStatus(StreamSelfie selfie) {
            if (StreamFragment.this.isAdded()) {
                FragmentManager manager = StreamFragment.this.getActivity().getFragmentManager();
                SelfiePermalinkFragment fragment = SelfiePermalinkFragment.create(selfie.getId(), SelfiePermalinkFragment.SELFIE_VIEW_PERMALINK, null);
                manager.beginTransaction()
                            .replace(R.id.content, fragment, MainActivity.DETAIL_FRAGMENT_TAG)
                            .addToBackStack(MainActivity.DETAIL_FRAGMENT_TAG)
                            .commit();
            }
        }

        /**
         * The undo bar carries the selfie as its token. Undo restores it through the delete
         * listener and queries again; done lets the listener finish the delete. The stream is
         * queried again right after the bar is shown.
         */
        public void onSelfieDelete(StreamSelfie selfie, final SelfieView.DeleteListener deleteListener) {
            UndoBarController.UndoListener undoListener = new UndoBarController.UndoListener() {

                @Override
                public void onUndo(Serializable token) {
                    StreamSelfie selfie = (StreamSelfie)token;
                    deleteListener.onUndeleted(selfie);
                    loadStream();
                }

                @Override
                public void onDone(Serializable token) {
                    StreamSelfie selfie = (StreamSelfie)token;
                    deleteListener.onDeleted(selfie);
                }
            };

            mUndoBarController.showUndoBar(true, StreamFragment.this.getResources().getString(R.string.selfie_deleted), undoListener, selfie);
            loadStream();
        }

        public void onStatusChange(StreamSelfie sf) {
            if (isAdded()) {
                // The cache is cleared so that every row is read again from the cursor.
                mStreamCache.clearCache();

                ListView list = getListView();
                // Every visible selfie row is flagged so that its next getView rebuilds it. A
                // header (UserFragment's profile) or the load-more footer has no holder.
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (list.getChildAt(i).getTag() instanceof SelfieViewHolder) {
                        SelfieViewHolder holder = (SelfieViewHolder)list.getChildAt(i).getTag();
                        holder.changed = true;
                        list.setTag(holder);
                    }
                }

                // Also forces rebuilds of same-selfie rows that were not visible when flagged.
                mForceClear = StreamFragment.STATUS_CHANGE_CLEAR_COUNT;

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Stored as each row view's tag: the selfie id the view shows, its SelfieView, and a flag that
     * makes the next getView rebuild the row.
     */
    private static class SelfieViewHolder {
        Integer selfieId;
        SelfieView viewer;
        boolean changed;
    }

    private void scrollToTop() {
        if (isAdded()) {
            // Selecting position 0 jumps to the newest selfie after the prompt reloads the stream.
            getListView().setSelection(0);
        }
    }

    private void updateFABColor() {
        Context context = getActivity();
        int color = getStreamProvider().getHighlightColor(context);

        mFab.setColor(color);
    }

    /**
     * initLoader returns loader 0 when it already exists, so forceLoad makes it query again; every
     * reload also hides the new-selfies prompt.
     */
    private void loadStream() {
        getLoaderManager().initLoader(0,null,this).forceLoad();
        dismissNewSelfiesPrompt();
    }

    private void addReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registration is local to this app's process and is recorded for removeReceivers.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(receiver, filter);
        mReceivers.add(receiver);
    }

    private void removeReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        for (BroadcastReceiver receiver : mReceivers) {
            manager.unregisterReceiver(receiver);
        }
    }

    /**
     * Failure hides the footer, ends and disables pull-to-refresh, and stops the timer; restore
     * shows the footer if there is more, re-enables pulling and starts a new timer.
     */
    private NetworkFailed.NetworkFailedListener mNetworkListener = new NetworkFailed.NetworkFailedListener() {
        @Override
        public void onNetworkFail() {
            mLoadMoreButton.hide();
            mPullToRefreshLayout.setRefreshComplete();
            mPullToRefreshLayout.setEnabled(false);
            stopRefreshTimer();
        }

        @Override
        public void onNetworkRestored() {
            mLoadMoreButton.showIfMore();
            mPullToRefreshLayout.setEnabled(true);
            startRefreshTimer();
        }
    };

    private void showNewSelfiesPrompt() {
        // The prompt is not shown over the network failure banner or while it is already showing.
        if (!mNewPrompt.isShown() && !mNetworkFailed.isVisible()) {
            mNewPrompt.show();
        }
    }

    private void dismissNewSelfiesPrompt() {
        mNewPrompt.hide();
    }

    private enum PromptState { VISIBLE, HIDDEN, HIDING, SHOWING }
    /**
     * Bar that slides up from below to offer new selfies; tapping it hides it, queries again and
     * scrolls to the top. mState starts null, which counts as neither shown nor hidden, so the
     * first show or hide always animates.
     */
    private class NewSelfiesPrompt implements View.OnClickListener, View.OnLayoutChangeListener {
        private float mShownY  = 0;
        private float mHiddenY = 0;
        private PromptState mState;

        private final View mView;
        private final TimeInterpolator mInterpolator;

        NewSelfiesPrompt(View view) {
            mView = view;
            mView.setOnClickListener(this);
            mView.addOnLayoutChangeListener(this);
            mInterpolator = new OvershootInterpolator();
        }

        public void destroy() {
            mView.removeOnLayoutChangeListener(this);
        }

        public void onClick(View view) {
            hide();
            StreamFragment.this.loadStream();
            StreamFragment.this.scrollToTop();
        }

        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            mShownY  = 0;
            // The hidden offset puts the bar's top at the bottom of the fragment's view: with a
            // view 1200 pixels high and the bar at top 1000, it slides down by 200.
            mHiddenY = (float) StreamFragment.this.getView().getHeight() - top;
        }

        public boolean isShown() {
            return mState == PromptState.VISIBLE || mState == PromptState.SHOWING;
        }

        private ViewPropertyAnimator animate() {
            return mView.animate().setInterpolator(mInterpolator);
        }

        public void hide() {
            // A call made while already hidden or hiding is ignored; state becomes HIDDEN only
            // when the slide ends.
            if (mState != PromptState.HIDDEN && mState != PromptState.HIDING) {
                mState = PromptState.HIDING;

                animate()
                        .translationY(mHiddenY)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mState = PromptState.HIDDEN;
                            }
                        });
            }
        }

        public void show() {
            if (mState != PromptState.VISIBLE && mState != PromptState.SHOWING) {
                mState = PromptState.SHOWING;
                // The view is made visible before it slides in; hide leaves it visible at the
                // hidden offset.
                mView.setVisibility(View.VISIBLE);

                animate()
                        .translationY(mShownY)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mState = PromptState.VISIBLE;
                            }
                        });
            }
        }
    }

    /**
     * Tallies the distinct ids read while resumed, split into selfies and reactions.
     */
    class ReadCounts {
        private SparseArray<Integer> mSelfieCounts;
        private SparseArray<Integer> mReactionCounts;

        ReadCounts () {
            mSelfieCounts   = new SparseArray<Integer>();
            mReactionCounts = new SparseArray<Integer>();
        }

        public void countSelfie (StreamSelfie sf) {
            if (sf != null) {
                // A row counts as a selfie when its id is exactly one more than its parent id: id
                // 42 with parent 41 is a selfie, and id 42 with parent 30 is a reaction. Keys are
                // ids, so a selfie read twice counts once.
                boolean isSelfie = sf.getId().intValue() == sf.getParentId().intValue() + 1;
                if (isSelfie) {
                    mSelfieCounts.put(sf.getId(), SELFIE_TYPE);
                } else {
                    mReactionCounts.put(sf.getId(), REACTION_TYPE);
                }
            }
        }

        public int getSelfieCount () {
            return mSelfieCounts.size();
        }

        public int getReactionCount () {
            return mReactionCounts.size();
        }
    }

    /**
     * Base for stream providers: it holds the datastore, queries stored selfies by getId, and
     * builds reload and paging requests to URL; subclasses name the stream and add their own URL
     * parameters.
     */
    public static abstract class Provider implements StreamProvider {
        public final static String URL = "https://api.photo-stream.example/v1/stream";
        protected final Datastore mDatastore;

        public Provider(Datastore datastore) {
            mDatastore = datastore;
        }

        /**
         * Only main, non-stale, non-deleted selfies of this stream, newest first.
         */
        public ModelCursor<StreamSelfie> query() {
            return mDatastore.query(
                    StreamSelfie.class,
                    null,
                    "isMain = 'true' AND isStale = 'false' AND isDeleted = 'false' AND streamId=?",
                    new String[]{ getId() },
                    "updatedAt DESC");
        }

        public int getHighlightColor(Context context) {
            return context.getResources().getColor(R.color.salmon);
        }

        abstract public String getId();
        abstract public String getTitle(Context context);
        abstract public void buildStreamUrl(Map<String, String> params);

        /**
         * Asks for 10 selfies; limit is put before buildStreamUrl, so a subclass may override it.
         * With updatesOnly, the newest stored main selfie of this stream sets time_newer_than;
         * this lookup does not filter out stale or deleted rows.
         */
        public Map<String, String> buildRefreshParams(boolean updatesOnly) {
            Map<String, String> params = new java.util.HashMap<String, String>(3);
            params.put("limit", "10");
            buildStreamUrl(params);
            if (updatesOnly) {
                try {
                    StreamSelfie newest = mDatastore.findFirst(
                            StreamSelfie.class,
                            "isMain = 'true' AND streamId = ?",
                            new String[]{ getId() },
                            "updatedAt DESC");

                    params.put("time_newer_than", Long.toString(newest.getUpdatedAt()));
                } catch (Datastore.ModelNotFound modelNotFound) {
                    /* No stored selfie for this stream yet, so no lower time bound is sent */
                }
            }
            return params;
        }

        /**
         * Here limit is put after buildStreamUrl, so it stays at 10 whatever the subclass sets; a
         * null timestamp leaves out time_older_than.
         */
        public Map<String, String> buildMoreParams(Long timestamp) {
            Map<String, String> params = new java.util.HashMap<String, String>(3);
            buildStreamUrl(params);
            params.put("limit", "10");
            if (timestamp != null) {
                params.put("time_older_than", Long.toString(timestamp));
            }
            return params;
        }

        /* Stream refresh and more actions return StreamResult objects */
        public Request<?> buildRefreshRequest (
                boolean updatesOnly,
                Response.Listener<StreamResult> listener,
                Response.ErrorListener errorListener) {
            // updatesOnly drives both the query parameters and the parser that handles the
            // response.
            String url = Api.urlWithQuery(URL, buildRefreshParams(updatesOnly));
            return new StreamRequest(
                    Request.Method.GET,
                    url,
                    new StreamReloadParser(updatesOnly, mDatastore, this),
                    listener,
                    errorListener);
        }

        public Request<?> buildMoreRequest (
                Long timestamp,
                Response.Listener<StreamResult> listener,
                Response.ErrorListener errorListener) {
            // Paging responses go through StreamParser instead of the reload parser, with no
            // updatesOnly choice.
            String url = Api.urlWithQuery(URL, buildMoreParams(timestamp));
            return new StreamRequest(
                    Request.Method.GET,
                    url,
                    new StreamParser(mDatastore, this),
                    listener,
                    errorListener);
        }
    }
}
