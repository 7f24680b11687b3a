/*
 * Drives MainActivity under Robolectric through the permalink, the selfie shown with its likes, as
 * it is reached from a stream card, a shared link and a notification. Each test first calls
 * people(), which puts Ann's and Bob's posts, Bob's like and an optional reaction on the server,
 * then switches the stored identity to Ann through asUser and empties the local stream. The test
 * then opens the app plainly (stream()), with the intent BrowseActivity forwards (browse) or with
 * a notification intent (notification). Helpers find views on a card by its tagline text (card,
 * shown) and read the likes list (likes) and the active card's tagline (shownTagline). They also
 * ask the server directly through Api (thread, serverRelation), polling with await, which runs the
 * main looper. mMain is shared by the helpers and torn down after each test.
 */
package com.lanratro.selfies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ApiStandIn;

/**
 * A selfie with its likes (permalink) from a card, a share link and a notification; deleting with
 * undo there; blocking and unblocking from the actions popup. Ann (this device) posts thread 1
 * (image 2); Bob posts thread 3 (image 4), likes image 2 and may react to thread 1 (image 5).
 */
public class PermalinkJobsTest extends AppTestCase {
    /**
     * Each user id mapped to its user token, recorded right after that user's upload, because the
     * next sign-up replaces the stored identity; asUser reads it back to switch users.
     */
    private final Map<String, String> mTokens = new HashMap<>();
    private String mAnn;
    private String mBob;
    /**
     * Null until a test or stream() builds the activity; leave uses that to skip teardown.
     */
    private ActivityController<MainActivity> mMain;

    @After
    public void leave() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void cardTimeOpensPermalinkWithLikes() throws Exception {
        people(false);
        shown("You shared", R.id.timeSince).performClick();
        SelfiePermalinkFragment permalink = permalink();
        // Opening the permalink hides the action bar, and popping it off the back stack must bring
        // the bar back.
        assertFalse(mMain.get().getActionBar().isShowing());
        await(() -> likes(permalink).equals("Bob liked this selfie"));
        // Back, as Activity.onBackPressed does it.
        mMain.get().getFragmentManager().popBackStackImmediate();
        // Running the main looper lets the work posted by the pop finish before the bar is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mMain.get().getActionBar().isShowing());
    }

    @Test
    public void likeThenUnlikeInPermalinkAddsAndRemovesTheOwnRow() throws Exception {
        people(false);
        shown("You shared", R.id.timeSince).performClick();
        SelfiePermalinkFragment permalink = permalink();
        await(() -> likes(permalink).equals("Bob liked this selfie"));
        View like = card(permalink.getView(), "You shared", R.id.likeButton);
        like.performClick();
        // The likes rows are joined without separators, so the own row, ending in " (you) liked
        // this selfie", must come first and Bob's row second; only the suffix of the own row is
        // checked because its name part is not fixed here.
        assertTrue(likes(permalink).endsWith(" (you) liked this selfieBob liked this selfie"));
        like.performClick();
        assertEquals("Bob liked this selfie", likes(permalink));
    }

    @Test
    public void unlikeInPermalinkTakesOutTheOwnRowAlsoBeforeTheLikesLoad() throws Exception {
        people(false);
        // Ann liked her image after Bob, so the server lists her row second.
        shown("You shared", R.id.likeButton).performClick();
        // thread(2) asks the server on every poll; a total of 2 means Ann's like has reached the
        // server before the permalink opens.
        await(() -> thread(2).getLikeTotal() == 2);
        shown("You shared", R.id.timeSince).performClick();
        SelfiePermalinkFragment permalink = permalink();
        // Waits for the server's order, with Bob's row first and a further row (Ann's) after it,
        // so the unlike below removes a row that is not first.
        await(() -> likes(permalink).startsWith("Bob liked this selfie") && !likes(permalink).endsWith("Bob liked this selfie"));
        card(permalink.getView(), "You shared", R.id.likeButton).performClick();
        assertEquals("Bob liked this selfie", likes(permalink));

        // Liked again, then unliked on a new permalink whose likes have not come yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card(permalink.getView(), "You shared", R.id.likeButton).performClick();
        mMain.get().getFragmentManager().popBackStackImmediate();
        shown("You shared", R.id.timeSince).performClick();
        SelfiePermalinkFragment again = permalink();
        // Only the card is awaited, not the likes, so this unlike lands before the new permalink's
        // likes answer arrives.
        await(() -> card(again.getView(), "You shared", R.id.likeButton) != null);
        card(again.getView(), "You shared", R.id.likeButton).performClick();
        // Once the likes have loaded, the own row must still be absent, with Bob's row first.
        await(() -> likes(again).startsWith("Bob liked this selfie"));
    }

    @Test
    public void shareLinkOpensPermalinkThroughBrowse() throws Exception {
        people(false);
        Intent main = browse("http://share.example/i" + Integer.toString(Integer.parseInt(mAnn), 35) + "z" + Integer.toString(2, 36));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, main.getAction());
        // setup() creates, starts and resumes MainActivity with the intent BrowseActivity
        // forwarded.
        mMain = Robolectric.buildActivity(MainActivity.class, main).setup();
        await(() -> likes(permalink()).equals("Bob liked this selfie") && "You shared a selfie".equals(shownTagline()));
    }

    @Test
    public void sharedLinkToAnotherUsersReactionOpensIt() throws Exception {
        people(true);
        // The reaction's own link is taken from caption 5 of the thread as the server returns it.
        String link = thread(5).getCaption(5).getIndividualUrl();
        mMain = Robolectric.buildActivity(MainActivity.class, browse(link)).setup();
        await(() -> "Bob reacted".equals(shownTagline()));
    }

    @Test
    public void linkNamingAnotherUserFails() throws Exception {
        people(false);
        // The user part holds Bob's id written in decimal digits, while image 2 is Ann's. The app
        // is expected to show the get_selfie_failed toast and add no "detail" fragment.
        mMain = Robolectric.buildActivity(MainActivity.class, browse("http://share.example/i" + mBob + "z2")).setup();
        await(() -> mContext.getString(R.string.get_selfie_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(mMain.get().getFragmentManager().findFragmentByTag("detail"));
    }

    @Test
    public void notificationOpensPermalinkAndCancelsIt() throws Exception {
        people(true);
        stream();
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted under id 1 lets the test check that opening it cancels it.
        notifications.notify(1, new Notification.Builder(mContext).setContentTitle("Bob reacted").build());
        // Delivered to the running activity, as the notification intent's CLEAR_TOP and SINGLE_TOP
        // flags ask.
        mMain.newIntent(notification(5, "notification"));
        await(() -> "Bob reacted".equals(shownTagline()));
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void laterPermalinksReplaceTheFirst() throws Exception {
        people(true);
        shown("You shared", R.id.timeSince).performClick();
        await(() -> likes(permalink()).contains("Bob"));
        mMain.newIntent(notification(5, "notification"));
        await(() -> "Bob reacted".equals(shownTagline()));
        // The notification's permalink replaces the one opened from the card instead of stacking
        // on it, so the back stack keeps one entry.
        assertEquals(1, mMain.get().getFragmentManager().getBackStackEntryCount());
        mMain.newIntent(notification(2, "notification_react"));
        // The react view opens on the react card (no tagline) with no likes.
        await(() -> "".equals(shownTagline()) && likes(permalink()).isEmpty());
        assertEquals(1, mMain.get().getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void notificationOfDeletedReactionShowsThread() throws Exception {
        people(true);
        asUser(mBob);
        // As Bob, deletes reaction image 5. The callbacks are empty because the await below polls
        // the server.
        Api.getInstance().deleteSelfie(5, r -> { }, e -> { });
        await(() -> thread(5).getCaption(5) == null);
        asUser(mAnn);
        // Leaves Ann's device with no local stream rows, so the thread shown for the deleted
        // reaction comes from the server.
        Datastore.getInstance().deleteAll(StreamSelfie.class);
        mMain = Robolectric.buildActivity(MainActivity.class, notification(5, "notification")).setup();
        await(() -> "You shared a selfie".equals(shownTagline()));
    }

    @Test
    public void leavingPermalinkBeforeItLoads() throws Exception {
        people(true);
        // create().start() without resume leaves the permalink's load pending, so its progress
        // view is still visible.
        mMain = Robolectric.buildActivity(MainActivity.class, notification(5, "notification")).create().start();
        View progress = mMain.get().getFragmentManager().findFragmentByTag("detail").getView().findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        mMain.get().getFragmentManager().popBackStackImmediate();
        // The selfie's answer comes after the permalink has gone.
        thread(5);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permalinkFailingToLoadWhileTheAppIsAwayLeavesOnReturn() throws Exception {
        people(false);
        // The server answers (no image 9) only once the app is away.
        synchronized (ApiStandIn.start()) {
            mMain = Robolectric.buildActivity(MainActivity.class, notification(9, "notification")).setup();
            leaveApp();
        }
        // The failure toast comes while the app is stopped; returnToAppWithoutPermalink then
        // checks that the permalink has gone on resume.
        await(() -> ShadowToast.showedToast(mContext.getString(R.string.get_selfie_failed)));
        returnToAppWithoutPermalink();
    }

    @Test
    public void deleteOriginalInPermalinkThenUndoThenDone() throws Exception {
        people(false);
        // Registered before any delete so the broadcast the later delete sends is caught.
        List<String> deleted = deletedBroadcasts();
        shown("You shared", R.id.timeSince).performClick();
        SelfiePermalinkFragment permalink = permalink();
        await(() -> likes(permalink).contains("Bob"));
        action(card(permalink.getView(), "You shared", R.id.selfie_button_actions), R.id.delete_selfie);
        ListView list = permalink.getView().findViewById(R.id.likeList);
        // While undo is offered, row 0 of the list (a header) reads selfie_deleted and the wrapped
        // likes adapter is empty.
        assertEquals(mContext.getString(R.string.selfie_deleted), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());

        // Undo must bring the card's actions button and Bob's like row back.
        permalink.getView().findViewById(R.id.undobar_button).performClick();
        await(() -> card(permalink.getView(), "You shared", R.id.selfie_button_actions) != null
                && likes(permalink).contains("Bob"));
        action(card(permalink.getView(), "You shared", R.id.selfie_button_actions), R.id.delete_selfie);
        // No undo this time: the delete goes to the server, the permalink leaves, streams reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(mMain.get().getFragmentManager().findFragmentByTag("detail"));
        // Exactly one broadcast: the first delete was undone, so only the second one sent
        // ACTION_STREAM_LOAD_MORE_DELETED.
        assertEquals(1, deleted.size());
        await(() -> thread(2).isDeleted());
    }

    @Test
    public void deletingTheOriginalThenLeavingTheAppClosesThePermalinkOnReturn() throws Exception {
        people(false);
        shown("You shared", R.id.timeSince).performClick();
        SelfiePermalinkFragment permalink = permalink();
        await(() -> likes(permalink).contains("Bob"));
        action(card(permalink.getView(), "You shared", R.id.selfie_button_actions), R.id.delete_selfie);
        // The delete is still waiting on its undo time when the app goes home; after it reaches
        // the server, the permalink must be gone on return.
        leaveApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> thread(2).isDeleted());
        returnToAppWithoutPermalink();
    }

    @Test
    public void undoInNotificationPermalinkBringsReactionBack() throws Exception {
        people(true);
        // The notification starts the app over the (empty) friends stream.
        PreferenceUtil.setSelectedMenuItem(mContext, "friends");
        PreferenceUtil.setHasSeenFriendSync(mContext);
        mMain = Robolectric.buildActivity(MainActivity.class, notification(5, "notification")).setup();
        await(() -> "Bob reacted".equals(shownTagline()));
        View root = permalink().getView();
        action(card(root, "Bob reacted", R.id.selfie_button_actions), R.id.delete_selfie);
        // The deleted reaction's card goes at once, before any undo.
        assertNull(card(root, "Bob reacted", R.id.tagline));
        root.findViewById(R.id.undobar_button).performClick();
        await(() -> card(root, "Bob reacted", R.id.tagline) != null);
    }

    @Test
    public void blockAndUnblockFromActionsPopup() throws Exception {
        people(false);
        action(shown("Bob shared", R.id.selfie_button_actions), R.id.block_selfie);
        StreamSelfie bobs = StreamSelfie.findBySelfieId(Datastore.getInstance(), 4);
        // Once blocked, the local row's image URL at size 9 points at an easteregg drawable, and
        // one local relation has the status "block".
        assertTrue(bobs.getImageUrl(9).startsWith("android.resource://com.lanratro.selfies/drawable/easteregg_0"));
        assertEquals(1, Datastore.getInstance().count(SelfieRelation.class, "status=?", new String[] {"block"}));
        await(() -> "block".equals(serverRelation(mBob)));
        // The card shows one of the blocked images (Picasso's results come in batches).
        ImageView image = (ImageView) shown("Bob shared", R.id.selfie_image);
        // Each poll advances the looper 50 ms so Picasso's batched results arrive, then reads the
        // resource the card's bitmap was created from; anything that is not a BitmapDrawable
        // counts as 0 and keeps polling.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            int id = image.getDrawable() instanceof BitmapDrawable
                    ? shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId() : 0;
            // Any id in the range from easteregg_01 to easteregg_04 passes.
            return id >= R.drawable.easteregg_01 && id <= R.drawable.easteregg_04;
        });

        action(shown("Bob shared", R.id.selfie_button_actions), R.id.unblock_selfie);
        // Unblocking restores the server form of the URL, ending in ?size=9, and leaves no local
        // relation rows.
        assertTrue(bobs.getImageUrl(9).endsWith("?size=9"));
        assertEquals(0, Datastore.getInstance().count(SelfieRelation.class, null, null));
        await(() -> "none".equals(serverRelation(mBob)));
    }

    // The people and the app

    /** Ann and Bob sign up; Bob likes Ann's image and may react to her thread; Ann's app is next. */
    private void people(boolean reaction) throws Exception {
        mAnn = signUp("Ann", "fun");
        mTokens.put(mAnn, PreferenceUtil.getUserToken(mContext));
        // Dropping Ann's identity makes the next upload with a Google token a first upload, which
        // signs Bob up.
        PreferenceUtil.getSharedPreferences(mContext).edit().clear().commit();
        mBob = upload("google-token:bob@example.com", null);
        mTokens.put(mBob, PreferenceUtil.getUserToken(mContext));
        // Sent with Bob's identity still stored, so Bob likes Ann's image 2; there is no listener,
        // and the await below polls the server instead.
        Api.getInstance().likeSelfie(2, null);
        if (reaction) {
            // With parent id "1", the upload is Bob's reaction to Ann's thread 1.
            upload(null, "1");
        }
        await(() -> thread(2).getLikeTotal() == 1);
        asUser(mAnn);
        // Removes the queued uploads and stream rows left by the sign-ups, so Ann's app starts
        // without them.
        Datastore.getInstance().deleteAll(PendingUpload.class);
        Datastore.getInstance().deleteAll(StreamSelfie.class);
    }

    /** Uploads a selfie, a first one (Bob's) when a Google token is given; returns the user id. */
    private String upload(String googleToken, String parentId) throws Exception {
        long row = selfieRow("fun");
        Selfie selfie = Selfie.findById(Datastore.getInstance(), row);
        // A null parent id makes a new thread; an id such as "1" makes a reaction to that thread.
        selfie.setParentId(parentId);
        selfie.save();
        // Without a Google token, the upload is queued for the user already stored; with one, it
        // is a first upload under the name "Bob".
        upload(googleToken == null ? PendingUpload.queue(Datastore.getInstance(), row)
                : PendingUpload.queue(Datastore.getInstance(), row, "Bob", googleToken));
        return PreferenceUtil.getUserId(mContext);
    }

    private void asUser(String id) {
        // Clears every preference and then stores the user's token and id and the two flags, so no
        // setting from the previous user remains.
        PreferenceUtil.getSharedPreferences(mContext).edit().clear().commit();
        PreferenceUtil.setUserIdentity(mContext, mTokens.get(id), id);
        PreferenceUtil.setFirstSelfieUploaded(mContext);
        PreferenceUtil.setLaunched(mContext);
    }

    /** The thread holding an image, as the server has it now. */
    private StreamSelfie thread(int imageId) throws Exception {
        final Object[] answer = new Object[1];
        // Either callback fills the slot. An error answer makes the cast below throw
        // ClassCastException, which fails the test.
        Api.getInstance().getSelfie(imageId, s -> answer[0] = s, e -> answer[0] = e);
        await(() -> answer[0] != null);
        return (StreamSelfie) answer[0];
    }

    /** Ann's relation to the user as the server tells it in the profile ("none" without one). */
    private String serverRelation(String userId) throws Exception {
        final Object[] answer = new Object[1];
        Api.getInstance().getProfile(Long.parseLong(userId), p -> answer[0] = p, e -> answer[0] = e);
        await(() -> answer[0] != null);
        // The relation is read by reflection from a private relationType field on whatever object
        // the profile answer is.
        java.lang.reflect.Field field = answer[0].getClass().getDeclaredField("relationType");
        field.setAccessible(true);
        return (String) field.get(answer[0]);
    }

    private ListView stream() throws Exception {
        if (mMain == null) {
            mMain = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        }
        // Polls until the fragment tagged "stream" has its view, so its list can be returned.
        await(() -> mMain.get().getFragmentManager().findFragmentByTag("stream").getView() != null);
        return ((StreamFragment<?>) mMain.get().getFragmentManager().findFragmentByTag("stream")).getListView();
    }

    /** Scrolls the stream to the card whose tagline starts with the text; returns its view with the id. */
    private View shown(String tagline, int id) throws Exception {
        ListView stream = stream();
        final int[] row = {0};
        // On each poll without the card, the selection moves on by one row modulo the row count.
        // With 3 rows it goes 0, 1, 2, 0, and so on, until a row showing the card's view is laid
        // out.
        await(() -> {
            if (card(stream, tagline, id) == null && stream.getCount() > 0) {
                stream.setSelection(row[0]++ % stream.getCount());
            }
            return card(stream, tagline, id) != null;
        });
        return card(stream, tagline, id);
    }

    private SelfiePermalinkFragment permalink() throws Exception {
        // Running pending transactions first makes the "detail" fragment findable before its
        // resumed state is polled.
        mMain.get().getFragmentManager().executePendingTransactions();
        await(() -> mMain.get().getFragmentManager().findFragmentByTag("detail").isResumed());
        return (SelfiePermalinkFragment) mMain.get().getFragmentManager().findFragmentByTag("detail");
    }

    /** Home: the app's state is saved and it stops. */
    private void leaveApp() {
        // saveInstanceState between pause and stop follows the order the system uses when the user
        // goes home.
        mMain.pause().saveInstanceState(new Bundle()).stop();
    }

    /** Back to the app, which no longer shows a permalink. */
    private void returnToAppWithoutPermalink() {
        mMain.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mMain.get().getFragmentManager().findFragmentByTag("detail"));
    }

    /** The intent BrowseActivity starts for a tapped link. */
    private Intent browse(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Builds BrowseActivity with the VIEW intent and returns the next activity it started,
        // which is null if it started none.
        return shadowOf(Robolectric.buildActivity(BrowseActivity.class, view).setup().get()).getNextStartedActivity();
    }

    /** A notification's intent, as NotificationService builds it. */
    private Intent notification(int selfieId, String view) {
        // CLEAR_TOP with SINGLE_TOP lets mMain.newIntent hand the intent to the running
        // MainActivity.
        return new Intent(mContext, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .putExtra("selfie_id", selfieId).putExtra("view", view)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private List<String> deletedBroadcasts() {
        final List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, new IntentFilter("com.lanratro.selfies.api.ACTION_STREAM_LOAD_MORE_DELETED"));
        return got;
    }

    /** Taps the actions button and then the popup's item. */
    private static void action(View button, int item) {
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible in the popup; its listener is then called directly with that
        // item, and the looper is run so the results posted by the listener land.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The likes list's rows as text. */
    private static String likes(SelfiePermalinkFragment permalink) {
        ListView list = permalink.getView().findViewById(R.id.likeList);
        StringBuilder out = new StringBuilder();
        // Until the list is wrapped with its header, the result is "". Each row's tagline is
        // appended with no separator, so a single row gives "Bob liked this selfie".
        if (list.getAdapter() instanceof HeaderViewListAdapter) {
            ListAdapter likes = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            for (int i = 0; i < likes.getCount(); i++) {
                out.append(((TextView) likes.getView(i, null, list).findViewById(R.id.tagline)).getText());
            }
        }
        return out.toString();
    }

    /** The tagline on the card the permalink shows (null while it loads). */
    private String shownTagline() throws Exception {
        View root = permalink().getView();
        View scroller = root.findViewById(R.id.horizontalScrollView);
        // Null while there is no scroller or while the progress view is not GONE, meaning the
        // permalink is still loading.
        if (scroller == null || root.findViewById(R.id.progress).getVisibility() != View.GONE) {
            return null;
        }
        // The scroller's private mActiveFeature holds the index of the child of
        // horizScrollContainer that is showing.
        java.lang.reflect.Field active = scroller.getClass().getDeclaredField("mActiveFeature");
        active.setAccessible(true);
        View card = ((ViewGroup) scroller.findViewById(R.id.horizScrollContainer)).getChildAt(active.getInt(scroller));
        List<View> taglines = find(card, R.id.tagline);
        // "" for a card without a tagline, such as the react card.
        return taglines.isEmpty() ? "" : ((TextView) taglines.get(0)).getText().toString();
    }

    /** The view with the id on the card whose tagline starts with the text, or null. */
    private static View card(View root, String tagline, int id) {
        for (View view : find(root, R.id.tagline)) {
            if (((TextView) view).getText().toString().startsWith(tagline)) {
                // Walks up from the tagline through its parents to the nearest ancestor that
                // contains a view with the id, and returns the first such view. For example, the
                // prefix "You shared" matches "You shared a selfie".
                for (View card = view; card != null; card = (View) card.getParent()) {
                    if (!find(card, id).isEmpty()) {
                        return find(card, id).get(0);
                    }
                }
            }
        }
        return null;
    }
}
