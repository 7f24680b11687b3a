/*
 * Drives MainActivity through Robolectric against the app's Api, one user job per test. start
 * clears upload queue rows, marks the app launched and builds the activity, keeping its controller
 * in mMain; stream() finds the current StreamFragment by the tag "stream", and awaitRows, row,
 * channelOf and threadOf read its list. Data comes from post and signUpOther, which upload
 * directly through upload and then drop the queue rows; refresh and deleteRow0AndAwaitFirstPage
 * wait on local broadcasts from Api. Server replies come back through Answer over the own Volley
 * queue mQueue, which close stops after each test along with any screen still open.
 */
package com.lanratro.selfies.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lanratro.selfies.AppTestCase;
import com.lanratro.selfies.ChannelFragment;
import com.lanratro.selfies.EveryoneFragment;
import com.lanratro.selfies.FriendsFragment;
import com.lanratro.selfies.LikeService;
import com.lanratro.selfies.MainActivity;
import com.lanratro.selfies.R;
import com.lanratro.selfies.StreamFragment;
import com.lanratro.selfies.UserFragment;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.api.ReadCountRequest;
import com.lanratro.selfies.api.SetRelationshipRequest;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Like;
import com.lanratro.selfies.model.Liker;
import com.lanratro.selfies.model.ModelCursor;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.model.SelfieReadState;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.util.PicassoTools;
import com.lanratro.selfies.util.PreferenceUtil;
import com.lanratro.selfies.widget.Drawer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The stream jobs as a user does them in MainActivity over the API stand-in (drawer rows, channel
 * tags, taglines, refresh and paging, swiping, liking, sharing, deleting with undo), then the
 * rules they rest on.
 */
public class StreamJobsTest extends AppTestCase {
    /**
     * The screen last built by start; tests pause and destroy it through this controller, and
     * close ends it if a test leaves it running.
     */
    private ActivityController<MainActivity> mMain;
    /**
     * Created on first use by send and stopped in close.
     */
    private RequestQueue mQueue;

    @Test
    public void drawerRowsChannelTagAndTaglineShowTheirStreams() throws Exception {
        signUp("Ann", "coffee");
        // Bob's id comes back as a string and is parsed to build the relation; Ann stays the
        // signed-in user, so the request below is sent as her.
        SelfieRelation bob = SelfieRelation.getStatusForUser(Integer.parseInt(signUpOther("Bob", "tea")));
        bob.setFriend();
        Answer<JSONObject> ok = new Answer<JSONObject>();
        // Sent with Ann's token; ok.get waits for the reply and fails the test on an error.
        send(new SetRelationshipRequest(bob, ok, ok), true);
        ok.get();
        // A local channel saved with the current time, so the drawer lists it as "channel:
        // coffee".
        Channel coffee = Datastore.getInstance().create(Channel.class);
        coffee.setName("coffee");
        coffee.setUpdatedAtToNow();
        coffee.save();
        PreferenceUtil.setHasSeenFriendSync(mContext);

        MainActivity main = start();
        // The default stream, titled Popular, shows both posts, Ann's and Bob's.
        awaitRows(2);
        assertEquals("Popular", main.getActionBar().getTitle());
        clickDrawer("friends");
        assertTrue(stream() instanceof FriendsFragment);
        // Friends shows only Bob's post, tagged tea.
        awaitRows(1);
        assertEquals("Friends", main.getActionBar().getTitle());
        assertEquals("#tea", channelOf(0));
        clickDrawer("channel: coffee");
        assertTrue(stream() instanceof ChannelFragment);
        awaitRows(1);
        assertEquals("#coffee", channelOf(0));
        clickDrawer("everyone");
        assertTrue(stream() instanceof EveryoneFragment);
        awaitRows(2);

        // Bob's newer post is on top: its tag opens the channel over the stream and in the drawer.
        row(0).findViewById(R.id.channel).performClick();
        idle();
        assertTrue(stream() instanceof ChannelFragment);
        awaitRows(1);
        assertEquals("#tea", channelOf(0));
        // The channel opened from a tag sits on the back stack over the stream it came from.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        // The tag also puts the tea channel into the drawer, at position 6.
        assertEquals("channel: tea", ((Drawer.DrawerItem) drawer().getAdapter().getItem(6)).getItemId());
        row(0).findViewById(R.id.tagline).performClick();
        idle();
        assertTrue(stream() instanceof UserFragment);
        // Counts only the adapter's rows, unlike awaitRows, which also waits for the list to lay
        // out children.
        await(() -> stream().getListAdapter().getCount() == 1);
        assertEquals("Bob's selfies", main.getActionBar().getTitle());
    }

    @Test
    public void loadMorePullToRefreshAndNewSelfiesPrompt() throws Exception {
        signUp("Ann", "coffee");
        // Ten posts on top of Ann's sign-up post make 11 selfies: a first page of 10 and one more.
        post(10, null);
        start();
        awaitRows(10);
        // Near the end the footer loads the next page; a page under 10 removes it.
        ListView list = stream().getListView();
        assertEquals(1, list.getFooterViewsCount());
        // Selecting position 10 brings the footer into reach, so it loads the next page; that page
        // holds one row, under 10, so the footer goes.
        list.setSelection(10);
        awaitRows(11);
        assertEquals(0, list.getFooterViewsCount());

        list.setSelection(0);
        idle();
        // One more post, then a pull: the refresh reloads the first page of 10, with the newest
        // post's thread on top.
        post(1, null);
        pull();
        awaitRows(10);
        assertEquals(23, threadOf(0));

        // The timer's refresh finds a new selfie: the prompt comes, and a tap loads it on top.
        post(1, null);
        // Called directly as the refresh timer would, so the new selfie is found but not yet
        // shown.
        Api.getInstance().refreshStream(stream().getStreamProvider());
        View prompt = mMain.get().findViewById(R.id.load_new);
        await(() -> prompt.getVisibility() == View.VISIBLE);
        // Until the prompt is tapped the list keeps its 10 rows.
        assertEquals(10, stream().getListAdapter().getCount());
        prompt.performClick();
        awaitRows(11);
        assertEquals(25, threadOf(0));
        // Loading from the prompt also scrolls the list back to the top.
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void swipeMarksReadKeepsItAndCountsReads() throws Exception {
        signUp("Ann", "coffee");
        // One post as a reselfie into thread 1, Ann's first post, gives that thread two cards.
        post(1, 1);
        start();
        awaitRows(1);
        View snap = row(0).findViewById(R.id.horizontalScrollView);
        // Four events 10 ms apart: down at 80% of the card's width, two moves and an up, each 50
        // px further left, a 150 px leftward drag that snaps to the next card.
        float x = snap.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            touch(snap, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x - 50 * i, 10, t + 10 * i);
        }
        idle();
        // Thread 1's read state now records card 3, the one swiped to.
        assertEquals(Integer.valueOf(3), Datastore.getInstance().find(SelfieReadState.class, 1).getId());

        // onPause reports one selfie (id 2 in thread 1) and one reaction (id 3) read.
        mMain.pause();
        await(() -> readCounts().getInt("reaction_count") == 1);
        assertEquals(1, readCounts().getInt("selfie_count"));
        // Destroyed so that start builds a new screen that restores from stored read state.
        mMain.stop().destroy();

        // A new screen opens the thread on the last card read, both dots read.
        start();
        awaitRows(1);
        ViewGroup dots = (ViewGroup) row(0).findViewById(R.id.paging);
        // Three dots; only the first two are checked as read, and the second, the last card read,
        // is the selected one.
        assertEquals(3, dots.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(R.drawable.ic_pagination_read,
                    shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        assertTrue(dots.getChildAt(1).isSelected());
    }

    @Test
    public void likeThenUnlikeFromTheCard() throws Exception {
        signUp("Ann", "coffee");
        start();
        awaitRows(1);
        // The tap shows "1 like" and the selected state at once, before the server has answered;
        // the await then checks that the server stored it.
        Button like = (Button) row(0).findViewById(R.id.likeButton);
        like.performClick();
        assertEquals("1 like", like.getText().toString());
        assertTrue(like.isSelected());
        await(() -> likers(2).size() == 1);
        Datastore.getInstance().find(Like.class, 2);

        // The same card unliked, then liked again: each tap shows the state it made.
        like.performClick();
        assertEquals("Like", like.getText().toString());
        assertFalse(like.isSelected());
        await(() -> likers(2).isEmpty());
        like.performClick();
        assertEquals("1 like", like.getText().toString());
        assertTrue(like.isSelected());
        await(() -> likers(2).size() == 1);
        mMain.pause().stop().destroy();

        // A new screen must show the like from stored state, not from the old button.
        start();
        awaitRows(1);
        like = (Button) row(0).findViewById(R.id.likeButton);
        assertEquals("1 like", like.getText().toString());
        assertTrue(like.isSelected());
    }

    @Test
    public void likeWithoutIdentityRevertsTheButton() throws Exception {
        String ann = signUp("Ann", "coffee");
        // A like stored on the server alone: the card shows its count, not as the user's.
        Api.getInstance().likeSelfie(2, null);
        await(() -> likers(2).size() == 1);
        start();
        awaitRows(1);
        // Keeps Ann's id but drops her token, so the like below is sent without one and fails.
        PreferenceUtil.setUserIdentity(mContext, null, ann);
        Button like = (Button) row(0).findViewById(R.id.likeButton);
        like.performClick();
        // The count rises to 2 at once, then goes back to the server's 1 when the failure toast
        // comes, and no local Like is left stored.
        assertEquals("2 likes", like.getText().toString());
        await(() -> "Could not like the selfie".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1 like", like.getText().toString());
        assertFalse(like.isSelected());
        assertEquals(0, Datastore.getInstance().count(Like.class));
    }

    @Test
    public void unlikeFailingAfterALikeFromTheNotificationKeepsTheApp() throws Exception {
        String ann = signUp("Ann", "coffee");
        start();
        awaitRows(1);
        Button like = (Button) row(0).findViewById(R.id.likeButton);
        like.performClick();
        await(() -> likers(2).size() == 1);
        // Gives the like's delayed main-looper work a second to run before the identity is
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Without a token both fail: the card's unlike, then a like from a notification before
        // the unlike's failure has come.
        PreferenceUtil.setUserIdentity(mContext, null, ann);
        like.performClick();
        // Sleeps until the main looper has work waiting, so the notification's like starts after
        // the unlike has begun but before its failure has been handled.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        // The like goes through LikeService as a notification's Like action would, for the stream
        // selfie with id 2.
        LikeService.likeSelfie(StreamSelfie.findBySelfieId(Datastore.getInstance(), 2), null);
        // Passing means the failure toast comes and neither failure ends the app.
        await(() -> "Could not like the selfie".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareTheLinkAndTheImage() throws Exception {
        signUp("Ann", "coffee");
        start();
        awaitRows(1);
        // share returns the intent wrapped inside the chooser.
        Intent text = share(R.id.share_url);
        assertEquals("text/plain", text.getType());
        assertEquals("http://share.example/s1z2", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Selfie by You: ", text.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent image = share(R.id.share_selfie_image);
        assertEquals("image/jpeg", image.getType());
        // The image is written to this file under the external cache, and the shared uri must
        // point at it and find it not empty.
        File file = new File(new File(mContext.getExternalCacheDir(), "Selfies"), "shared-selfie.jpg");
        assertEquals(Uri.fromFile(file), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(file.length() > 0);
    }

    @Test
    public void deleteOwnSelfieUndoThenLetItGo() throws Exception {
        // The empty list fits the screen, so its footer fetches the first page again at once.
        signUp("Ann", "coffee");
        MainActivity main = start();
        awaitRows(1);
        View undoBar = main.findViewById(R.id.undobar);
        // Deletes the only row, then waits for the footer's reload described above.
        deleteRow0AndAwaitFirstPage();
        assertEquals(0, stream().getListAdapter().getCount());
        assertEquals(View.VISIBLE, undoBar.getVisibility());
        assertEquals("Selfie deleted", ((TextView) main.findViewById(R.id.undobar_message)).getText().toString());
        // Undo brings back thread 1 as the only row.
        main.findViewById(R.id.undobar_button).performClick();
        awaitRows(1);
        assertEquals(1, threadOf(0));

        // Deleted again; six seconds of clock let the undo bar time out, after which the server
        // must report thread 1 deleted.
        popup(R.id.selfie_button_actions, R.id.delete_selfie);
        awaitRows(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, undoBar.getVisibility());
        assertEquals(0, stream().getListAdapter().getCount());
        await(() -> {
            // A new Answer on each poll, since each holds a single reply.
            Answer<StreamSelfie> thread = new Answer<StreamSelfie>();
            Api.getInstance().getSelfie(1, thread, thread);
            return thread.get().isDeleted();
        });
    }

    @Test
    public void refreshOfAnotherStreamLeavesThisStreamsStaleRowsHidden() throws Exception {
        signUp("Ann", "coffee");
        Datastore ds = Datastore.getInstance();
        // Built from a fragment that is never shown, so only the provider and its stored rows are
        // used.
        StreamProvider everyone = new EveryoneFragment().buildStreamProvider(ds);
        Api.getInstance().reloadStream(everyone);
        await(() -> rows(everyone) == 1);
        // A full page of updates leaves the older row stale, out of the stream.
        post(10, null);
        refresh(everyone);
        assertEquals(10, rows(everyone));
        // A refresh of the tea channel's stream must leave everyone's stream at its 10 rows.
        refresh(ChannelFragment.fragmentForChannel(new Channel("tea")).buildStreamProvider(ds));
        assertEquals(10, rows(everyone));
    }

    @Test
    public void headerTappedWithoutAnAccountIsNotRestoredAtTheNextLaunch() throws Exception {
        // No sign-up: the drawer's header, row 0, is tapped without an account, and the next
        // launch must still open a stream.
        start();
        drawer().performItemClick(drawer().getAdapter().getView(0, null, drawer()), 0, 0);
        mMain.pause().stop().destroy();
        start();
        assertNotNull(stream());
    }

    @Test
    public void reactionsCaptionsReadFirstLeaveItsThreadsCaptions() throws Exception {
        // The post is a reselfie into thread 1, so that thread has two captions.
        signUp("Ann", "coffee");
        post(1, 1);
        refresh(new EveryoneFragment().buildStreamProvider(Datastore.getInstance()));
        // The cache is cleared so the reads below load from the datastore in this order: the
        // reaction first, then its thread.
        StreamSelfie.clearCache();
        StreamSelfie.findBySelfieId(Datastore.getInstance(), 3).getCaptions();
        assertEquals(2, StreamSelfie.findBySelfieId(Datastore.getInstance(), 1).getCaptions().size());
    }

    @Test
    public void actionsButtonShowsOnCardsReboundAfterSignUp() throws Exception {
        // Bob's post is uploaded with his token, then all preferences are cleared so the screen
        // starts without an account.
        upload(PendingUpload.queue(Datastore.getInstance(), selfieRow("tea"), "Bob", "google-token:bob@example.com"));
        PreferenceUtil.getSharedPreferences(mContext).edit().clear().commit();
        start();
        awaitRows(1);
        // With no account the actions button is hidden on the card.
        assertEquals(View.GONE, row(0).findViewById(R.id.selfie_button_actions).getVisibility());
        signUp("Ann", "coffee");
        dropQueueRows();
        pull();
        awaitRows(2);
        // After sign-up and a pull, Ann's new post leads and its card, bound again, shows the
        // button.
        assertEquals(3, threadOf(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.selfie_button_actions).getVisibility());
    }

    @Test
    public void pauseStopsEveryRefreshTimerAndClearsTheImageCache() throws Exception {
        signUp("Ann", "coffee");
        // Counted before any screen exists, so getting back to this count after destroy shows that
        // the timer threads ended.
        int timers = timerThreads();
        start();
        awaitRows(1);
        // Waits until Picasso has cached at least one image, so the empty cache after destroy
        // means it was cleared.
        await(() -> PicassoTools.getPicasso(mContext).getSnapshot().size > 0);
        // As the upload queue tells the stream when an upload starts.
        stream().onSelfieUploading();
        mMain.pause().stop().destroy();
        // Checked right after destroy, with no idling in between.
        assertEquals(0, PicassoTools.getPicasso(mContext).getSnapshot().size);
        await(() -> timerThreads() == timers);
    }

    /** Closes a screen still up, so its refresh timer ends with the test, and the own queue. */
    @After
    public void close() {
        // A test that already destroyed its screen is skipped here, as destroying it twice would
        // fail.
        if (mMain != null && !mMain.get().isDestroyed()) {
            mMain.pause().stop().destroy();
        }
        if (mQueue != null) {
            mQueue.stop();
        }
    }

    private MainActivity start() {
        // Drops queue rows left by earlier uploads so the new screen's upload queue finds nothing
        // to send again.
        dropQueueRows();
        PreferenceUtil.setLaunched(mContext);
        // Set before the activity is built, so its views start in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(mContext, MainActivity.class)).setup();
        return mMain.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamFragment<?> stream() {
        return (StreamFragment<?>) mMain.get().getFragmentManager().findFragmentByTag("stream");
    }

    private void awaitRows(final int rows) throws Exception {
        // Needs the fragment resumed, its adapter holding exactly the expected count, and at least
        // one list child unless no rows are expected; the idle then runs binding work still
        // pending.
        await(() -> stream() != null && stream().isResumed() && stream().getListAdapter() != null
                && stream().getListAdapter().getCount() == rows && stream().getListView().getChildCount() >= Math.min(rows, 1));
        idle();
    }

    private View row(int i) {
        // getChildAt counts visible children, so row(i) matches adapter position i only while the
        // list is scrolled to the top.
        return stream().getListView().getChildAt(i);
    }

    private String channelOf(int i) {
        return ((TextView) row(i).findViewById(R.id.channel)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private int threadOf(int i) {
        // The adapter's item is a cursor moved to row i; its model's id is the row's thread id.
        return ((ModelCursor<StreamSelfie>) stream().getListAdapter().getItem(i)).getModel().getId();
    }

    private static int rows(StreamProvider provider) {
        // The cursor is closed after counting so each call leaves nothing open.
        Cursor cursor = provider.query();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private ListView drawer() {
        return (ListView) mMain.get().findViewById(R.id.channels);
    }

    private void clickDrawer(String itemId) {
        ListAdapter adapter = drawer().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by item id, not by text; if none matches, the test fails naming the
            // id.
            if (itemId.equals(((Drawer.DrawerItem) adapter.getItem(i)).getItemId())) {
                drawer().performItemClick(adapter.getView(i, null, drawer()), i, 0);
                idle();
                return;
            }
        }
        fail("No drawer row " + itemId);
    }

    private static void touch(View view, int action, float x, float y, long time) {
        // Down time and event time are both set to time, meta state 0; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the list down from its top past the refresh point and lets go. */
    private void pull() {
        View layout = mMain.get().findViewById(R.id.layout_ptr);
        // Scales the drag by screen density: down at 20 px, then moves to 50 dp and 170 dp, and up
        // at 170 dp.
        float d = layout.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        float[] ys = { 20, 50 * d, 170 * d, 170 * d };
        for (int i = 0; i < 4; i++) {
            touch(layout, actions[i], layout.getWidth() / 2f, ys[i], t + 10 * i);
        }
        idle();
    }

    private PopupMenu popup(int button, int item) {
        row(0).findViewById(button).performClick();
        // No menu is drawn, so the item's visibility is asserted and the popup's listener called
        // directly with it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return popup;
    }

    private Intent share(int item) throws Exception {
        popup(R.id.shareButton, item);
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the started intent once one is found.
        await(() -> (started[0] = shadowOf(mMain.get()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        return started[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Uploads posts without a channel, or (with a thread id) reselfies to that thread. */
    private void post(int count, Integer thread) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each post is a row without a channel; with a thread id it becomes a reselfie whose
            // parent is that thread.
            long row = selfieRow(null);
            if (thread != null) {
                Selfie selfie = Selfie.findById(Datastore.getInstance(), row);
                selfie.setParentId(thread.toString());
                selfie.setType(Selfie.TYPE_RESELFIE);
                selfie.save();
            }
            upload(PendingUpload.queue(Datastore.getInstance(), row));
        }
    }

    /** Signs up another user with a first post; the own identity stays. Returns the user id. */
    private String signUpOther(String name, String channel) throws Exception {
        // Uploading as another user replaces the stored identity, so the own token and id are
        // saved first and put back after the new id is read.
        String token = PreferenceUtil.getUserToken(mContext);
        String id = PreferenceUtil.getUserId(mContext);
        upload(PendingUpload.queue(Datastore.getInstance(), selfieRow(channel), name,
                "google-token:" + name.toLowerCase() + "@example.com"));
        String other = PreferenceUtil.getUserId(mContext);
        PreferenceUtil.setUserIdentity(mContext, token, id);
        return other;
    }

    @Override
    protected void upload(PendingUpload upload) throws Exception {
        // Every upload, including the base class's own calls, drops queue rows afterwards.
        super.upload(upload);
        dropQueueRows();
    }

    /** The uploads go through Api directly; their queue rows go as the upload queue's would. */
    private static void dropQueueRows() {
        Datastore.getInstance().deleteAll(PendingUpload.class);
    }

    /** Runs a refresh as the timer does, until the app reports it done. */
    private void refresh(StreamProvider provider) throws Exception {
        // The receiver is registered before refreshStream runs, so the broadcast cannot arrive
        // unheard; the one-element array lets the receiver set the flag.
        final boolean[] done = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter(Api.ACTION_STREAM_REFRESHED));
        Api.getInstance().refreshStream(provider);
        await(() -> done[0]);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }

    /** Deletes the first row, then waits until the footer has loaded the first page again and the list shows it. */
    private void deleteRow0AndAwaitFirstPage() throws Exception {
        final Cursor[] shown = new Cursor[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Records the cursor shown when the load-more broadcast comes; the wait ends only
                // once the adapter has swapped to a later cursor.
                shown[0] = ((CursorAdapter) stream().getListAdapter()).getCursor();
            }
        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter(Api.ACTION_STREAM_LOAD_MORE_COMPLETE));
        popup(R.id.selfie_button_actions, R.id.delete_selfie);
        await(() -> shown[0] != null && ((CursorAdapter) stream().getListAdapter()).getCursor() != shown[0]);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }

    /** Threads of scheduled executors, such as the stream's refresh timer. */
    private static int timerThreads() {
        int count = 0;
        // One count per thread whose stack holds a frame of ScheduledThreadPoolExecutor's
        // DelayedWorkQueue, that is, a thread waiting for scheduled work; the break stops a thread
        // from being counted twice.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private ArrayList<Liker> likers(int image) throws Exception {
        Answer<ArrayList<Liker>> likers = new Answer<ArrayList<Liker>>();
        Api.getInstance().getLikes(image, likers);
        return likers.get();
    }

    /** The read totals the server has stored: its answer to a report of nothing read. */
    private JSONObject readCounts() throws Exception {
        Answer<JSONObject> answer = new Answer<JSONObject>();
        // Reports zero selfies and zero reactions read, so the totals stay the same; sent without
        // a token.
        send(new ReadCountRequest(0, 0, answer, answer), false);
        return answer.get();
    }

    private void send(Request<?> request, boolean authorize) {
        // With authorize set, the request must implement Api.AuthorizableRequest, or the cast
        // throws.
        if (authorize) {
            ((Api.AuthorizableRequest) request).setAuthToken(PreferenceUtil.getUserToken(mContext),
                    PreferenceUtil.getUserId(mContext));
        }
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(mContext);
        }
        mQueue.add(request);
    }

    /** A reply awaited on the main looper. */
    private static class Answer<T> implements Response.Listener<T>, Response.ErrorListener {
        private T mValue;
        private VolleyError mError;
        /**
         * Set by either callback; get polls it, so it is also true after an error.
         */
        private boolean mDone;

        @Override public void onResponse(T value) {
            mValue = value;
            mDone = true;
        }

        @Override public void onErrorResponse(VolleyError error) {
            mError = error;
            mDone = true;
        }

        T get() throws Exception {
            await(() -> mDone);
            // An error reply fails the test with the Volley error as cause instead of returning
            // null.
            if (mError != null) {
                throw new AssertionError(mError);
            }
            return mValue;
        }
    }
}
