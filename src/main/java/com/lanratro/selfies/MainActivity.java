/*
 * Builds the main screen: a navigation drawer and a content area that shows one stream fragment at
 * a time, with permalink detail screens stacked above it. DrawerMenuAdapter builds the drawer's
 * rows from fixed navigation items, up to CHANNEL_LIMIT channels read from a datastore cursor, and
 * optional version and credit rows. Clicking a header, stream or channel row closes the drawer and
 * hands a fragment to displayStreamFragment. A photo returned by CameraActivity is either queued
 * on UploadSelfieQueue or, for the first selfie, routed through a dialog first. Lifecycle calls
 * are forwarded to the build's AppType, and the broadcast receivers and back stack listener are
 * attached only between onResume and onPause.
 */
package com.lanratro.selfies;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.ModelCursor;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.model.User;
import com.lanratro.selfies.stream.SelfiePersona;
import com.lanratro.selfies.stream.UploadSelfieQueue;
import com.lanratro.selfies.util.PicassoTools;
import com.lanratro.selfies.util.PreferenceUtil;
import com.lanratro.selfies.widget.ChannelTextView;
import com.lanratro.selfies.widget.Drawer;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity implements DatastoreFragment.DatastoreProvider, FriendSyncFragment.FriendSyncProvider, FragmentManager.OnBackStackChangedListener {

    public static final String TAG = "Selfies";
    /**
     * Channel name given to the camera on first launch and appended to the prepopulated default
     * channels, so the first photo is tied to a channel that is also saved in the datastore.
     */
    private static final String FIRST_SELFIE_CHANNEL = "first-selfie";
    public static final int CAMERA_REQUEST_CODE = 1;

    /**
     * Maximum number of channels fetched for the drawer. When channels exist, the drawer has five
     * navigation items (the header included), one separator and at most this many channel rows
     * before the trailing items.
     */
    private static final int CHANNEL_LIMIT = 5;
    public static final String STREAM_FRAGMENT_TAG = "stream";
    public static final String DETAIL_FRAGMENT_TAG = "detail";
    public static final String HEADER_ITEM = "header";
    /**
     * One ListView view type per DrawerItemType constant, six in all; each item's getItemViewType
     * returns an ordinal, so every value stays below this count.
     */
    public static final int VIEW_TYPE_COUNT = DrawerItemType.values().length;
    public static final String DIALOG_FRAGMENT_TAG = "first_upload_dialog";

    private StreamFragment mStreamFragment;
    private StreamFragment mCurrentStreamFragment;
    private DrawerLayout mDrawerLayout;
    private DrawerMenuAdapter mDrawerAdapter;
    private Drawer mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Build-specific hooks: each lifecycle method below forwards to it, and onActivityResult lets
     * it consume results before the camera handling runs.
     */
    private AppType mAppType = BuildConfig.APP_TYPE;
    /**
     * Id of the highlighted drawer row. The adapter writes it, and NavItem and ChannelItem views
     * read it to pick their selected styling; null means no row is highlighted.
     */
    String mSelectedMenuItemId;

    /**
     * Created in onCreate before restoreMenuState runs, because displayStreamFragment sets the
     * shown stream fragment as this queue's listener.
     */
    private UploadSelfieQueue mUploadQueue;
    private FriendSync mFriendSync;

    /**
     * Row that shows the app version name; its null id means clicking it never changes the stored
     * selection.
     */
    private final Drawer.DrawerItem mVersionItem = new Drawer.DrawerItem() {
        @Override
        public String getItemId() {
            return null;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int getItemViewType() {
            return DrawerItemType.VERSION.ordinal();
        }

        @Override
        public View getView(View view, ViewGroup parent) {
            // Ignores the recycled view and inflates a new one on each call.
            view = getLayoutInflater().inflate(R.layout.drawer_version, parent, false);
            TextView versionLabel = (TextView) view.findViewById(R.id.version);
            versionLabel.setText(BuildConfig.VERSION_NAME);
            return view;
        }

        @Override
        public void onItemClick() {
            // Clicking the version row asks the drawer to reveal the credit rows.
            mDrawer.showEasterEgg();
        }
    };

    /**
     * Adapter item that renders the drawer header
     */
    private final Drawer.DrawerItem mHeader = new ClosingDrawerItem() {

        @Override
        public String getItemId() {
            // Without a stored user id the header shows nothing, so it is not kept as the
            // selection either.
            return PreferenceUtil.getUserId(MainActivity.this) != null ? HEADER_ITEM : null;
        }

        @Override
        public int getItemViewType() {
            return DrawerItemType.HEADER.ordinal();
        }

        /**
         * Rendes the drawer header
         * @param view previous view to render
         * @param parent ListView the view is attached to
         * @return header view
         */
        @Override
        public View getView(View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.drawer_header, parent, false);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.my_selfie);
            View imageViewShadow = view.findViewById(R.id.my_selfie_shadow);
            // Raising the shadow and, below, the name keeps them drawn over whatever image ends up
            // in the photo view.
            imageViewShadow.bringToFront();

            SelfiePersona persona = SelfiePersona.getInstance(MainActivity.this);
            String url = PreferenceUtil.getUserImageUrl(MainActivity.this);

            if (url != null && !url.isEmpty()) {
                // The request adds the drawer layout's current width in pixels as a size query;
                // for example, a 720 px wide drawer requests the URL with ?size=720.
                RequestCreator creator = PicassoTools.getPicasso(MainActivity.this).load(url + "?size=" + mDrawerLayout.getWidth());
                creator.placeholder(persona.getNext(MainActivity.this));
                creator.error(R.drawable.ic_disconnected);
                creator.into(imageView);
            } else {
                // When getLatestSelfie found no image URL for the user, the header uses a local
                // persona drawable instead of a network load.
                imageView.setImageResource(persona.getNextResource(MainActivity.this));
            }

            TextView myNameTextView = (TextView) view.findViewById(R.id.my_name);
            myNameTextView.setText(PreferenceUtil.getUserDisplayName(MainActivity.this));

            myNameTextView.bringToFront();
            view.setTag("HEADER");
            return view;
        }

        @Override
        public void onItemClick() {
            super.onItemClick();
            // The user's own stream opens only when a user id is stored; super has already closed
            // the drawer either way.
            String userId = PreferenceUtil.getUserId(MainActivity.this);
            if (userId != null) {
                displayStreamFragment(UserFragment.fragmentForUserId(userId));
            }
        }
    };

    /**
     * Non-clickable DrawerItem that renders a separator in the drawer
     */
    private final Drawer.DrawerItem mSeparator = new Drawer.DrawerItem() {
        @Override
        public String getItemId() {
            return null;
        }

        @Override
        public int getItemViewType() {
            return DrawerItemType.SEPARATOR.ordinal();
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public View getView(View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.drawer_separator, parent, false);
            }
            return view;
        }

        @Override
        public void onItemClick() {
        }
    };

    /**
     * Credit rows for the easter egg. The list is shuffled once in the static initializer, so its
     * order stays the same for the life of the process.
     */
    private static ArrayList<Tinker> sTinkers = new ArrayList<Tinker>();

    static {
        sTinkers.add(new Tinker("Avery", "https://gravatar.com/avatar/00000000000000000000000000000001", "http://avery.example"));
        sTinkers.add(new Tinker("Blake", "https://gravatar.com/avatar/00000000000000000000000000000002", "http://blake.example"));
        sTinkers.add(new Tinker("Casey", "https://gravatar.com/avatar/00000000000000000000000000000003", "http://casey.example"));
        sTinkers.add(new Tinker("Devon", "https://gravatar.com/avatar/00000000000000000000000000000004", "http://devon.example"));
        sTinkers.add(new Tinker("Emery", "https://gravatar.com/avatar/00000000000000000000000000000005", "http://emery.example/"));
        sTinkers.add(new Tinker("Finley", "https://gravatar.com/avatar/00000000000000000000000000000006", "http://finley.example"));
        Collections.shuffle(sTinkers);
    }

    /**
     * Simple container representing the tinkers to render in a list
     */
    private static class Tinker {
        /**
         * Holds a display name, an avatar image URL and a page URL that opens on click.
         */
        public final String mName;
        public final String mImageUrl;
        public final String mBlog;

        Tinker(String name, String url, String blog) {
            mName = name;
            mImageUrl = url;
            mBlog = blog;
        }
    }

    /**
     * Broadcast receiver that reloads local channels once necessary data has been fetched
     */
    private BroadcastReceiver mUpdateChannels = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on Channel.CHANNELS_UPDATED, re-querying the channels and redrawing the drawer.
            mDrawerAdapter.reloadChannels();
        }
    };

    private BroadcastReceiver mNewSelfie = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on Api.ACTION_NEW_SELFIE and refetches the user, so the header photo can pick
            // up the new image URL.
            getLatestSelfie();
        }
    };

    /**
     * An intent delivered to a running instance can also carry a permalink, and it is handled the
     * same way as the launch intent in onCreate.
     */
    public void onNewIntent(Intent intent) {
        openPermalinkFromIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The app type hook runs before the layout is set, so no content view exists yet when it
        // is called.
        mAppType.onCreateMainActivity(this);
        setContentView(R.layout.main);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        mDrawerAdapter = new DrawerMenuAdapter();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.scrim_color));
        // Besides the standard toggle behaviour, opening the drawer re-reads the channels, and
        // opening and closing are mirrored to the Drawer helper.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerAdapter.reloadChannels();
                mDrawer.show();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                mDrawer.hide();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // On first launch the camera opens at once with the first-selfie channel. The rest of
        // onCreate still runs, and the photo arrives later in onActivityResult.
        if (PreferenceUtil.isFirstLaunch(this)){
            startCameraActivity(true);
        }

        // The upload queue and drawer helper must exist before restoreMenuState and the drawer
        // callbacks use them; mDrawer receives the adapter that was built first.
        mUploadQueue = new UploadSelfieQueue(getFragmentManager(), getDatastore(), this);
        mDrawer = new Drawer(this, getDatastore(), mDrawerLayout, findViewById(R.id.navigation_drawer));
        mDrawer.setAdapter(mDrawerAdapter);
        mFriendSync = new FriendSync(this, getLoaderManager(), Api.getInstance());
        // Fetches the user asynchronously; the response stores the image URL and refreshes the
        // header row.
        getLatestSelfie();

        // Select the user's previously selected drawer menu item.
        // This will also launch a stream fragment for us.
        mDrawerAdapter.restoreMenuState();

        // We may have a permalink in the intent that was used to open this.
        // If so, we need to handle it at the end of the lifecycle.
        openPermalinkFromIntent(getIntent());
	}

    /**
     * Does nothing when the intent yields no permalink fragment. Otherwise any earlier detail
     * entry is popped together with everything above it, so at most one permalink detail sits on
     * the back stack. The new detail is pushed under the same name, so Back returns to the stream
     * below.
     */
    private void openPermalinkFromIntent(Intent intent) {
        SelfiePermalinkFragment fragment = SelfiePermalinkFragment.createFromIntent(intent);
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            // Pop any fragments off the top of the stack until we reach the main selfies feed
            fragmentManager.popBackStack(DETAIL_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // load the fragment
            fragmentManager.beginTransaction()
                    .replace(R.id.content, fragment, DETAIL_FRAGMENT_TAG)
                    .addToBackStack(DETAIL_FRAGMENT_TAG)
                    .commit();
        }
    }

	/**
	* This method is invoked after onCreate, allowing the drawer to sync its state
	*/
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matching the toggle's indicator to the drawer's restored open state has to wait until
		// onCreate and view restoration are done.
		mDrawerToggle.syncState();
        mDrawer.refresh();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle updates its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        mAppType.onStartMainActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receivers are registered here and removed in onPause, so channel and selfie
        // broadcasts sent while the activity is paused are not received.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        mgr.registerReceiver(mUpdateChannels, new IntentFilter(Channel.CHANNELS_UPDATED));
        mgr.registerReceiver(mNewSelfie, new IntentFilter(Api.ACTION_NEW_SELFIE));
        FragmentManager fragmentManager = getFragmentManager();
        // The listener that locks or unlocks the drawer likewise only follows back stack changes
        // while the activity is resumed.
        fragmentManager.addOnBackStackChangedListener(this);
        mAppType.onResumeMainActivity(this);
    }

    @Override
    public void onPause() {
        // Teardown mirrors onResume, and all of it happens before super.onPause.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.removeOnBackStackChangedListener(this);
        mAppType.onPauseMainActivity(this);
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        mgr.unregisterReceiver(mUpdateChannels);
        mgr.unregisterReceiver(mNewSelfie);
        super.onPause();
    }

    @Override
    public void onStop() {
        mAppType.onStopMainActivity(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mAppType.onDestroyMainActivity(this);
        // Closes the channel cursor held by the adapter and tears down the drawer helper before
        // the activity goes away.
        mDrawerAdapter.destroy();
        mDrawer.destroy();
        super.onDestroy();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button only while its drawer indicator is enabled, and
        // onBackStackChanged turns that off whenever an entry is on the back stack. In that case,
        // home falls through to the back action below.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getFragmentManager();
        // With at least one entry pushed, such as a permalink detail or the first-upload dialog,
        // the indicator becomes an up arrow and the drawer is locked closed. At zero entries, both
        // are restored.
        int count = fragmentManager.getBackStackEntryCount();
        if (mDrawerToggle != null) {
            if (count > 0) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Override
    public FriendSync getFriendSync() {
        return mFriendSync;
    }

    public void startCameraActivity() {
        // Ordinary camera launch, without the first-launch flag or a preset channel.
        startCameraActivity(false);
    }

    public void startCameraActivity(boolean isFirstLaunch){
        Intent i = new Intent(this, CameraActivity.class);
        i.putExtra(CameraActivity.FIRST_LAUNCH_EXTRA, isFirstLaunch);
        if (isFirstLaunch){
            // Only the first launch preselects a channel.
            i.putExtra(CameraActivity.ACTIVE_CHANNEL_EXTRA, FIRST_SELFIE_CHANNEL);
        }
        startActivityForResult(i, CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The app type sees the result first; returning true means it handled the result, and the
        // camera handling below is skipped.
        if (mAppType.onMainActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        switch (requestCode){
            case CAMERA_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    try {
                        // When the extra is missing, -1 is looked up; a ModelNotFound from the
                        // lookup ends in the error toast.
                        long selfieId = data.getLongExtra(CameraActivity.SELFIE_ID_EXTRA, -1);
                        Selfie selfie = Selfie.findById(getDatastore(), selfieId);
                        // A selfie taken in a channel switches the content to that channel's
                        // stream before the upload starts.
                        if (selfie.hasChannel()) {
                            Channel channel = new Channel(selfie.getChannel());
                            displayStreamFragment(ChannelFragment.fragmentForChannel(channel));
                            // Its view must exist before a postponed upload shows its panel.
                            getFragmentManager().executePendingTransactions();
                        }

                        // The first selfie goes through the dialog, which can lead to
                        // uploadFirstSelfie with a display name and an auth token. Later
                        // selfies are queued directly.
                        if (PreferenceUtil.isFirstSelfie(this)) {
                            displayFirstUploadDialog(selfieId);
                        } else {
                            mUploadQueue.upload(selfieId);
                        }
                    } catch (Datastore.ModelNotFound modelNotFound) {
                        showCameraResultError();
                    }

                } else {
                    // A cancelled or failed camera run is only logged.
                    Log.v(TAG, "Camera did not return photo");
                }
        }
    }

    /**
     * Unable to get a photo path from the Camera activity
     */
    private void showCameraResultError() {
        Toast.makeText(this, R.string.error_unable_to_save_photo, Toast.LENGTH_LONG).show();
    }

    @Override
    public Datastore getDatastore() {
        // All callers share the datastore singleton; the activity keeps no reference of its own.
        return Datastore.getInstance();
    }

    protected void uploadFirstSelfie(CharSequence displayName, String token, long selfieId) {
        // Delegates to the queue's first-upload path, which takes the display name and auth token
        // as well as the selfie id.
        mUploadQueue.uploadFirstSelfie(displayName, token, selfieId);
    }

    protected void displayFirstUploadDialog(long selfieId) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Any dialog still present under the same tag is removed in the same transaction, so only
        // one first-upload dialog exists at a time.
        Fragment prev = fragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Because this transaction is on the back stack, onBackStackChanged locks the drawer while
        // the dialog is shown.
        ft.addToBackStack(null);

        FirstUploadDialogFragment dialog = FirstUploadDialogFragment.newInstance(selfieId);
        // show adds the dialog to the prepared transaction and commits it.
        dialog.show(ft, DIALOG_FRAGMENT_TAG);
    }

    /**
     * Replaces the current StreamFragment with the new one passed in
     * @param fragment stream fragment to show
     */
    public void displayStreamFragment(StreamFragment fragment){
        FragmentManager fragmentManager = getFragmentManager();
        // android.app.Fragment.equals is identity, so this compares against the exact instance
        // currently shown under the stream tag.
        Fragment prev = fragmentManager.findFragmentByTag(STREAM_FRAGMENT_TAG);
        // Re-selecting the stream already shown leaves everything as is; for example, tapping
        // Popular twice reuses its single stored fragment.
        if (!fragment.equals(prev)) {
            // A null name with the inclusive flag pops every back stack entry, so any permalink
            // detail or dialog above the stream is dropped before the swap.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // From here on, upload progress is reported to the newly shown stream fragment.
            mUploadQueue.setListener(fragment);
            // The replace is not added to the back stack, so Back never returns to the previous
            // stream.
            ft.replace(R.id.content, fragment, STREAM_FRAGMENT_TAG).commit();
        }
    }

    /**
     * Credit row that shows an avatar and a name and opens the person's page when clicked; its
     * null id keeps it out of the stored selection.
     */
    private class TinkerItem implements Drawer.DrawerItem {

        private final Tinker mTinker;

        TinkerItem(Tinker tinker) {
            mTinker = tinker;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getItemId() {
            return null;
        }

        @Override
        public int getItemViewType() {
            return DrawerItemType.EASTER_EGG.ordinal();
        }

        @Override
        public View getView(View view, ViewGroup parent) {
            Tinker tinker = mTinker;
            if (view == null){
                view = getLayoutInflater().inflate(R.layout.drawer_tinker, parent, false);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.tinker_image);
            TextView textView = (TextView) view.findViewById(R.id.tinker_name);
            SelfiePersona persona = SelfiePersona.getInstance(MainActivity.this);
            // The avatar request appends the drawer width as an s query parameter; for example, a
            // 720 px drawer requests ?s=720.
            RequestCreator creator = PicassoTools.getPicasso(MainActivity.this).load(tinker.mImageUrl +
                    "?s=" + mDrawerLayout.getWidth());
            creator.placeholder(persona.getNext(MainActivity.this));
            creator.error(R.drawable.ic_disconnected);
            creator.into(imageView);
            textView.setText(tinker.mName);
            return view;
        }

        @Override
        public void onItemClick() {
            // Opens the stored page URL with whichever app handles ACTION_VIEW for it.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mTinker.mBlog));
            startActivity(i);
        }
    }
    /**
     * Wraps each entry of sTinkers in a TinkerItem and keeps the shuffled order.
     */
    private Drawer.DrawerItem[] easterEggItems() {
        List<Drawer.DrawerItem> list = new ArrayList<Drawer.DrawerItem>(sTinkers.size());
        for(Tinker tinker : sTinkers) {
            list.add(new TinkerItem(tinker));
        }
        return list.toArray(new Drawer.DrawerItem[sTinkers.size()]);
    }

    /**
     * Redraws the drawer rows so the header reads the stored image URL again.
     */
    private void updateUserImage() {
        mDrawerAdapter.notifyDataSetChanged();
    }

    private void getLatestSelfie() {
        Api.getInstance().getUser(new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                // A null image URL is saved as an empty string, which the header's isEmpty check
                // treats the same as no URL; only a real URL triggers a redraw.
                if (response.getImageUrl() == null){
                    PreferenceUtil.setUserImageUrl(MainActivity.this, "");
                } else {
                    PreferenceUtil.setUserImageUrl(MainActivity.this, response.getImageUrl());
                    updateUserImage();
                    mDrawerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * ListAdapter provides items that get rendered in the drawer
     */
    private class DrawerMenuAdapter extends Drawer.DrawerAdapter {

        // Items rendered before all of the channels
        private List<Drawer.DrawerItem> mPreChannelItems;

        /**
         * Items after the channels: the version row when it is shown, then the credit rows once
         * the easter egg is on.
         */
        private List<Drawer.DrawerItem> mPostChannelItems;

        // A reference to the user preference channels
        private ModelCursor<Channel> mChannels;

        // Postion of the tinkers in the list, or negative poisition
        // if the easter egg is not visible
        private int mTinkerPosition = -1;

        /**
         * Built once per adapter from the already shuffled static list, so revealing the egg again
         * reuses the same row objects.
         */
        private final Drawer.DrawerItem[] mEasterEggItems = MainActivity.this.easterEggItems();

        /**
         * The main menu items shown at the top of the drawer
         */
        private final Drawer.DrawerItem[] mNavItems = {
                MainActivity.this.mHeader,
                new StreamItem("popular", R.string.menu_popular, new PopularFragment()),
                new StreamItem("friends", R.string.menu_friends, new FriendsFragment()),
                new StreamItem("everyone", R.string.menu_everyone, new EveryoneFragment()),
                new FeedbackItem()
        };

        /**
         * Channels are loaded before prepareMenu because the separator is added only when the
         * cursor has rows.
         */
        DrawerMenuAdapter() {
            mPreChannelItems = new ArrayList<Drawer.DrawerItem>();
            mPostChannelItems = new ArrayList<Drawer.DrawerItem>();
            initChannels();
            prepareMenu();
        }

        /**
         * Returns the position where the first item of the tinkers group appears in the list
         * @return position of the first tinker item, or a negative value
         */
        public int getFirstTinkerPosition() {
            // Set by prepareMenu; it stays -1 until the easter egg has been shown.
            return mTinkerPosition;
        }

        @Override
        protected void showEasterEgg() {
            // Comparing the state before and after the superclass call means only an actual change
            // in the easter egg state schedules the scroll.
            boolean shown = showsEasterEgg();
            super.showEasterEgg();
            // If they just turned on the easter egg, then we need to update the list items.
            // We'll wait until the drawer finishes animating onscreen to actually migrate the
            // list to show the message.
            if (shown != showsEasterEgg()) {
                final ListView listView = MainActivity.this.mDrawer.getListView();
                // The 100 ms delay gives the list time to take in the new rows before it scrolls;
                // a negative position means there is nothing to scroll to.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int position = getFirstTinkerPosition();
                        if (position > -1) {
                            listView.smoothScrollToPosition(position);
                        }
                    }
                }, 100);
            }
        }

        @Override
        public void onSelectItem(final int position, Drawer.DrawerItem item) {
            // Rows with a null id (version, separator, credits, feedback, and the header while no
            // user is stored) leave both the current selection and the stored preference
            // untouched.
            final String itemId = item.getItemId();
            if (itemId != null) {
                MainActivity.this.mSelectedMenuItemId = itemId;
                PreferenceUtil.setSelectedMenuItem(MainActivity.this, item.getItemId());
            }
        }

        /**
         * Selects the top menu item that was previously selected
         */
        void restoreMenuState() {
            // The search covers every row. A stored channel id such as "channel: cats" matches
            // only if that channel is among the channels currently fetched; otherwise the default
            // row is used.
            String selectedId = PreferenceUtil.getSelectedMenuItem(MainActivity.this);
            MainActivity.this.mSelectedMenuItemId = selectedId;
            if (selectedId != null) {
                int count = getCount();
                for (int i = 0; i < count; i++) {
                    Drawer.DrawerItem item = getItem(i);
                    if (selectedId.equals(item.getItemId())) {
                        // found the item, select it
                        item.onItemClick();
                        // Clicking the row opens its stream, and the refresh redraws the rows with
                        // the restored highlight.
                        notifyDataSetChanged();
                        return;
                    }
                }
                // none found, use default
                selectDefaultItem();
            } else {
                // no ID stored, use default
                selectDefaultItem();
            }
        }

        /**
         * Select the first menu item
         */
        void selectDefaultItem() {
            // Position 1 is the Popular stream, because position 0 is always the header from
            // mNavItems.
            selectItem(1);
        }

        void destroy() {
            // After this, getCount reports no channel rows, so getItem no longer touches the
            // closed cursor.
            if (mChannels != null) {
                mChannels.close();
            }
            mChannels = null;
            notifyDataSetInvalidated();
        }

        /**
         * Loads the list of channels from the database, prepopulating defaults when there are none
         */
        private void initChannels() {
            // A missing or empty result is treated as a fresh install: the defaults are saved and
            // the query runs again.
            fetchChannels();
            if (mChannels == null || mChannels.getCount() <= 0) {
                prepopulateChannels();
                reloadChannels();
            }
        }

        /**
         * Prepopulated default channels models if we don't have a user's subscribed channels
         */
        private void prepopulateChannels() {
            // set the starting channels
            // it's probably a newly installed app

            ArrayList<String> channels = new ArrayList<String>(Arrays.asList(Channel.getDefaultChannels(MainActivity.this)));
            Collections.shuffle(channels);
            // The first-selfie channel goes after the shuffled defaults, so the channel the camera
            // receives on first launch has a saved record.
            channels.add(FIRST_SELFIE_CHANNEL);

            for (String channelName: channels) {
                // Looking up by channel name means a rerun reuses existing records; each one is
                // saved with its name and the current time as its update time.
                Channel channel = Datastore.getInstance().findOrCreate(Channel.class, "channelName", channelName);
                channel.setName(channelName);
                channel.setUpdatedAtToNow();
                channel.save();
            }
        }

        /**
         * Reloads the channels from the database and re-renders
         */
        protected void reloadChannels() {
            // A new cursor replaces the old one before the redraw, so getCount and getItem see the
            // new rows.
            fetchChannels();
            notifyDataSetChanged();
        }

        /**
         * Loads the channels from the database to display in the drawer
         */
        private void fetchChannels() {
            // The previous cursor is closed before it is replaced, so no cursor is left open.
            if (mChannels != null) {
                mChannels.close();
            }
            // The query is capped at CHANNEL_LIMIT rows.
            mChannels = Channel.findRecent(getDatastore(), CHANNEL_LIMIT);
        }

        @Override
        protected void prepareMenu() {
            // Both lists are rebuilt from scratch, so repeated calls do not duplicate rows.
            mPreChannelItems.clear();
            mPostChannelItems.clear();
            Collections.addAll(mPreChannelItems, mNavItems);
            int numChannels = 0;
            if (mChannels != null && mChannels.getCount() > 0) {
                numChannels = mChannels.getCount();
                // The separator appears only when there is at least one channel row below it.
                mPreChannelItems.add(mSeparator);
            }
            // Add the version menu item when it should be shown
            if (showsVersion()) {
                mPostChannelItems.add(mVersionItem);
            }
            if (showsEasterEgg()) {
                // The first credit row comes after the pre-channel items, the channel rows and any
                // version row; for example, 6 pre-channel items, 3 channels and a version row put
                // it at position 10.
                mTinkerPosition = mPreChannelItems.size() + numChannels + mPostChannelItems.size();
                Collections.addAll(mPostChannelItems, mEasterEggItems);
            }
        }

        @Override
        public int getCount() {
            // A null cursor, as after destroy, counts as zero channels.
            int conditionalItems = 0;
            if (mChannels != null) {
                conditionalItems = mChannels.getCount();
            }
            return mPreChannelItems.size() + conditionalItems + mPostChannelItems.size();
        }

        @Override
        public Drawer.DrawerItem getItem(int position) {
            // Positions map onto three ranges in order: pre-channel items, cursor rows, then
            // post-channel items. With 6 pre-channel items, 3 channels, a version row and 6 credit
            // rows, the count is 16. Position 7 gives channel 1, and position 10 gives post item
            // 1, which is the first credit row.
            int preChannelsSize = mPreChannelItems.size();
            if (position < preChannelsSize) {
                return mPreChannelItems.get(position);
            }

            int channelCount = 0;
            if (mChannels != null) {
                channelCount = mChannels.getCount();
            }

            // if position is over channels, return menu item
            int itemPosition = position - preChannelsSize;
            if (itemPosition >= channelCount) {
                return mPostChannelItems.get(itemPosition - channelCount);
            }

            // we're in the channel space, move to that position
            mChannels.moveToPosition(itemPosition);
            // The cursor is moved on every lookup and a new ChannelItem is built each time, so the
            // item object for a channel row changes between calls.
            return new ChannelItem(mChannels.getModel());
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value an item returns from getItemViewType, which here is any
            // DrawerItemType ordinal.
            return VIEW_TYPE_COUNT;
        }
    }

    /**
     * The various types of items that can be rendered in the drawer
     */
    private enum DrawerItemType {
        /**
         * The ordinals serve as ListView view types, so reordering or adding constants changes the
         * values the rows report and also VIEW_TYPE_COUNT.
         */
        HEADER,
        MENU_ITEM,
        SEPARATOR,
        CHANNEL,
        EASTER_EGG,
        VERSION
    }

    /**
     * Abstract class that provides common functionality for drawer menu items
     */
    private abstract class ClosingDrawerItem implements Drawer.DrawerItem {

        @Override
        public boolean isEnabled() {
            return true;
        }


        /**
         * Close the drawer
         */
        @Override
        public void onItemClick() {
            // Subclasses that call super close the drawer before switching the content.
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * DrawerItem for the four static menu items
     */
    private abstract class NavItem extends ClosingDrawerItem {

        /**
         * String resource used for the row label.
         */
        private final int mResId;

        NavItem(int resId) {
            mResId = resId;
        }

        @Override
        public int getItemViewType() {
            return DrawerItemType.MENU_ITEM.ordinal();
        }

        @Override
        public View getView(View view, ViewGroup parent) {
            if (view == null){
                view = getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
            }
            TextView menuItemTextView = (TextView) view.findViewById(R.id.item_text);
            menuItemTextView.setText(mResId);
            // The selected style applies only when this row's id equals the shared selection id;
            // rows with a null id are never styled as selected.
            if (mSelectedMenuItemId != null && mSelectedMenuItemId.equals(getItemId())){
                menuItemTextView.setTextAppearance(MainActivity.this, R.style.MenuItemTextAppearance_Selected);
            } else {
                menuItemTextView.setTextAppearance(MainActivity.this, R.style.MenuItemTextAppearance);
            }
            return view;
        }

    }

    /**
     * DrawerItem that opens a StreamFragment
     */
    private class StreamItem extends NavItem {
        private final StreamFragment mFragment;
        private final String mItemId;

        StreamItem(String id, int res, StreamFragment fragment) {
            super(res);
            mFragment = fragment;
            mItemId = id;
        }

        @Override
        public String getItemId() {
            return mItemId;
        }

        @Override
        public void onItemClick() {
            super.onItemClick();
            // The same fragment instance is passed on every click, so displayStreamFragment
            // ignores a click on the stream already shown.
            MainActivity.this.displayStreamFragment(mFragment);
        }
    }

    /**
     * Drawer row for one channel read from the cursor; its id is built from the channel name.
     */
    private class ChannelItem extends ClosingDrawerItem {
        private final Channel mChannel;

        ChannelItem(Channel channel) {
            mChannel = channel;
        }

        @Override
        public String getItemId() {
            // For a channel named cats this gives "channel: cats", which is the value onSelectItem
            // stores and restoreMenuState matches.
            return "channel: " + mChannel.getName();
        }

        @Override
        public int getItemViewType() {
            return DrawerItemType.CHANNEL.ordinal();
        }

        @Override
        public View getView(View view, ViewGroup parent) {
            if (view == null){
                view = getLayoutInflater().inflate(R.layout.drawer_channel, parent, false);
            }
            ChannelTextView textView = (ChannelTextView) view.findViewById(R.id.item_text);
            textView.setChannel(mChannel);
            if (mSelectedMenuItemId != null && mSelectedMenuItemId.equals(getItemId())) {
                textView.setTextColor(getResources().getColor(R.color.gray_dark));
                // The selected look uses dark gray text and a white multiply color filter on the
                // background; other rows let the view restore its own channel styling.
                textView.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            } else {
                textView.refreshView();
            }
            return view;
        }

        @Override
        public void onItemClick() {
            super.onItemClick();
            displayStreamFragment(ChannelFragment.fragmentForChannel(mChannel));
        }
    }

    /**
     * Opens our feedback webpage
     */
    private class FeedbackItem extends NavItem {
        FeedbackItem() {
            super(R.string.menu_feedback);
        }

        @Override
        public String getItemId() {
            return null;
        }

        @Override
        public void onItemClick() {
            // Opens the feedback page in a browser; unlike the other navigation rows, this does
            // not call super, so the drawer stays open.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.selfies.example/"));
            MainActivity.this.startActivity(i);
        }
    };

}
