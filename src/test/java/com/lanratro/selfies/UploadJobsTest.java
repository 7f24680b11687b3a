/*
 * Drives selfie uploads through MainActivity: the first launch that opens the camera, the first
 * selfie and its name dialog, later selfies, recaptions and reselfies, and the upload queue's
 * failure, retry, postpone and drop paths. launch records each activity controller for
 * closeActivities and registers a fragment callback that appends every UploadActivityFragment
 * created in the content container to mOverlays, so its size counts overlays shown so far. Camera
 * results are faked with a result intent whose selfie_id names a row from selfieRow. Tests then
 * poll the PendingUpload table and the "uploadq" overlay fragment until both settle.
 */
package com.lanratro.selfies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.ModelCursor;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.PreferenceUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;

/**
 * Jobs U-J1 to U-J3 (first launch, first and later selfie uploads) through MainActivity as a user
 * drives it, then the upload queue's failure, retry and drop paths.
 */
public class UploadJobsTest extends AppTestCase {

    /**
     * Every upload overlay whose view was created in the content container, in order; nothing is
     * removed, so its size counts overlays over the whole test.
     */
    private final List<Fragment> mOverlays = new ArrayList<Fragment>();
    /**
     * Every controller launch built, destroyed after each test.
     */
    private final List<ActivityController<MainActivity>> mLaunched = new ArrayList<ActivityController<MainActivity>>();

    /** The app type is a static singleton: a fresh process has no Google token yet. */
    @Before
    public void forgetEarlierToken() throws Exception {
        // Both fields live on the one BuildConfig.APP_TYPE object that outlives a test, so each is
        // set to null before the next test.
        for (String name : new String[] {"mAuthToken", "mFirstUploadIntent"}) {
            Field field = GooglePlayAppType.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(BuildConfig.APP_TYPE, null);
        }
    }

    @After
    public void closeActivities() {
        for (ActivityController<MainActivity> controller : mLaunched) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstLaunchOpensTheCameraOverPopularWithDefaultChannels() throws Exception {
        MainActivity main = launch();

        // The first launch starts CameraActivity for result with request code 1, flagged as the
        // first launch and in the first-selfie channel.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(1, camera.requestCode);
        assertTrue(camera.intent.getBooleanExtra("is_first_launch", false));
        assertEquals("first-selfie", camera.intent.getStringExtra("active_channel"));

        // The channels table must hold exactly the random_channels names plus first-selfie: each
        // row removes its name from the set, so a name outside the set or a duplicate fails the
        // assertion, and the set must end empty.
        Set<String> defaults = new HashSet<String>(Arrays.asList(main.getResources().getStringArray(R.array.random_channels)));
        defaults.add("first-selfie");
        String drawer = texts(main.findViewById(R.id.channels));
        assertTrue(drawer, drawer.contains("[Popular|][Friends|][Everyone|][Feedback|][]"));
        int shown = 0;
        ModelCursor<Channel> channels = Datastore.getInstance().query(Channel.class, null, null, null, null);
        while (channels.moveToNext()) {
            assertTrue(defaults.remove(channels.getModel().getName()));
            // Only channels shown as drawer rows are counted; exactly five must be.
            shown += drawer.contains("[#" + channels.getModel().getName() + "|]") ? 1 : 0;
        }
        assertTrue(defaults.isEmpty());
        assertEquals(drawer, 5, shown);
        assertTrue(stream(main) instanceof PopularFragment);
        ListView rows = main.findViewById(R.id.channels);
        // Adapter row 1 is Popular, and as the selected item its text uses the salmon colour.
        TextView popular = rows.getAdapter().getView(1, null, rows).findViewById(R.id.item_text);
        assertEquals(main.getResources().getColor(R.color.salmon), popular.getCurrentTextColor());
    }

    @Test
    public void firstSelfieAsksForANameAndUploadsIntoItsChannel() throws Exception {
        // A name set beforehand is filled into the dialog's name field.
        PreferenceUtil.setUserDisplayName(mContext, "Ann");
        MainActivity main = launch();
        // The camera returns a selfie in first-selfie, which switches the stream to that channel
        // and opens the name dialog.
        Fragment dialog = takeFirstSelfie(main);
        assertTrue(stream(main) instanceof ChannelFragment);
        assertEquals("#first-selfie", main.getActionBar().getTitle().toString());
        assertEquals("Ann", ((TextView) dialog.getView().findViewById(R.id.display_name_text)).getText().toString());
        assertTrue(dialog.getView().findViewById(R.id.positive_button).isEnabled());

        // OK creates the identity and uploads the selfie with one overlay, after which it is no
        // longer the first selfie.
        dialog.getView().findViewById(R.id.positive_button).performClick();
        awaitUploaded(main);
        assertTrue(PreferenceUtil.hasUserIdentity(mContext));
        assertFalse(PreferenceUtil.isFirstSelfie(mContext));
        assertEquals(1, mOverlays.size());
        await(() -> texts(list(main)).contains("[#first-selfie|You shared a selfie|"));
    }

    @Test
    public void firstUploadDialogNeedsANameAndCancelQueuesNothing() throws Exception {
        MainActivity main = launch();
        Fragment dialog = takeFirstSelfie(main);
        TextView name = dialog.getView().findViewById(R.id.display_name_text);
        View ok = dialog.getView().findViewById(R.id.positive_button);
        // OK is enabled only while the name is not empty; two letters are enough.
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("Bo");
        assertTrue(ok.isEnabled());

        dialog.getView().findViewById(R.id.negative_button).performClick();
        // Running the posted messages lets the cancel's dialog removal commit before it is
        // checked.
        idle(0);
        assertNull(main.getFragmentManager().findFragmentByTag(MainActivity.DIALOG_FRAGMENT_TAG));
        assertEquals(0, pending());
        assertTrue(mOverlays.isEmpty());
        assertTrue(PreferenceUtil.isFirstSelfie(mContext));
    }

    /** U-2b 3: OK tapped while the Google token is still being fetched. */
    @Test
    public void firstSelfieWaitsForTheGoogleToken() throws Exception {
        final List<Runnable> held = new ArrayList<Runnable>();
        // Every AsyncTask goes into held instead of running, so the Google token fetch stays
        // unfinished while OK is tapped, and no overlay may appear yet.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PreferenceUtil.setUserDisplayName(mContext, "Ann");
        MainActivity main = launch();
        Fragment dialog = takeFirstSelfie(main);
        dialog.getView().findViewById(R.id.positive_button).performClick();
        idle(0);
        assertTrue(mOverlays.isEmpty());

        // A copy is looped over because running a task can add more tasks to held; tasks added
        // that way are not run by this loop.
        for (Runnable task : new ArrayList<Runnable>(held)) {
            task.run();
        }
        awaitUploaded(main);
        assertTrue(PreferenceUtil.hasUserIdentity(mContext));
    }

    @Test
    public void laterSelfieUploadsWithTheUsersToken() throws Exception {
        signedUp();
        MainActivity main = launchLoaded();
        takeSelfie(main, "dogs");
        // A signed-up user gets no name dialog.
        assertNull(main.getFragmentManager().findFragmentByTag(MainActivity.DIALOG_FRAGMENT_TAG));
        awaitUploaded(main);
        assertEquals(1, mOverlays.size());
        assertEquals("#dogs", main.getActionBar().getTitle().toString());

        await(() -> texts(list(main)).contains("[#dogs|You shared a selfie|"));
    }

    /** J3 failure path, issues 9.2 (retry through the stream reload) and 9.3 (retry count). */
    @Test
    public void failedUploadShowsThePendingPanelAndRetryUploadsIt() throws Exception {
        String userId = signedUp();
        String token = PreferenceUtil.getUserToken(mContext);
        // An expired token makes the server refuse the upload while the user id stays the same.
        PreferenceUtil.setUserIdentity(mContext, "expired", userId);
        MainActivity main = launchLoaded();
        takeSelfie(main, null);
        await(() -> ShadowToast.showedToast(main.getString(R.string.failed_upload_selfie)));
        // Running posted messages lets the panel show the failure before it is read.
        idle(0);
        // The single queue row has failed once.
        assertEquals(1, retries());
        assertEquals("Pending selfies: 1", ((TextView) main.findViewById(R.id.pending_uploads)).getText().toString());
        TextView retry = main.findViewById(R.id.network_error_retry_button);
        assertEquals(main.getString(R.string.retry_upload), retry.getText().toString());

        // The real token is restored before the retry so the retry succeeds.
        PreferenceUtil.setUserIdentity(mContext, token, userId);
        retry.performClick();
        awaitUploaded(main);
        assertFalse(main.findViewById(R.id.pending_uploads).isShown());
    }

    /** J3: a second selfie from a channel while the first is going up waits in the panel. */
    @Test
    public void secondChannelSelfieDuringAnUploadIsPostponed() throws Exception {
        signedUp();
        MainActivity main = launchLoaded();
        // While the test holds the lock on the server object, the first upload cannot finish; the
        // second selfie is taken inside it so it queues behind the first and the panel counts two.
        synchronized (ApiStandIn.start()) {
            // The server holds the first upload, so its overlay stays up.
            takeSelfie(main, "dogs");
            await(() -> overlay(main) != null);
            takeSelfie(main, "dogs");
        }
        assertEquals("Pending selfies: 2", ((TextView) main.findViewById(R.id.pending_uploads)).getText().toString());
        // Once the lock is released the first upload finishes, leaving the postponed one; a second
        // of clock time then lets any delayed queue work run before waiting for it.
        await(() -> pending() == 1);
        idle(1000);
        awaitUploaded(main);
    }

    /** J3 and J5: after a failed upload, a stream that fails on the panel's retry shows the panel again. */
    @Test
    public void streamFailingAfterAFailedUploadShowsThePanelAgain() throws Exception {
        String userId = signedUp();
        // An expired token fails both the upload and the friends stream.
        PreferenceUtil.setUserIdentity(mContext, "expired", userId);
        // Marking friend sync as seen makes the Friends item show the friends stream, whose reload
        // also uses the expired token.
        PreferenceUtil.getSharedPreferences(mContext).edit().putBoolean(PreferenceUtil.SEEN_FRIEND_SYNC_PREFERENCE, true).commit();
        PreferenceUtil.setSelectedMenuItem(mContext, "friends");
        MainActivity main = launch();
        takeSelfie(main, null);
        await(() -> ShadowToast.showedToast(main.getString(R.string.failed_upload_selfie)));
        main.findViewById(R.id.network_error_retry_button).performClick();
        // Tapping retry hides the panel at once; the friends stream then fails again and the panel
        // must return.
        assertFalse(main.findViewById(R.id.pending_uploads).isShown());
        await(() -> main.findViewById(R.id.pending_uploads).isShown());
    }

    /**
     * Issue 9.2: a row dropped for a lost photo, or at retry 5 (toast get_selfie_died), while the
     * overlay is up must take the overlay away, or every later upload is postponed.
     */
    @Test
    public void droppedUploadsFreeTheQueue() throws Exception {
        String userId = signedUp();
        String token = PreferenceUtil.getUserToken(mContext);
        PreferenceUtil.setUserIdentity(mContext, "expired", userId);
        MainActivity main = launchLoaded();
        takeSelfie(main, null);
        // Each tap comes after the row's retry count reaches 1, 2, 3 and 4, so the row ends at
        // five failed attempts.
        for (int i = 1; i < 5; i++) {
            final int count = i;
            await(() -> retries() == count);
            main.findViewById(R.id.network_error_retry_button).performClick();
        }
        await(() -> retries() == 5);
        // This selfie's row id is kept so its photo can be deleted below.
        long lost = takeSelfie(main, null);
        // Six overlays in all must have been shown, and none may remain up.
        await(() -> mOverlays.size() == 6 && overlay(main) == null);
        // Deleting the raw image file leaves this queued row without its photo.
        new File(Uri.parse(Selfie.findById(Datastore.getInstance(), lost).getRawImage()).getPath()).delete();

        PreferenceUtil.setUserIdentity(mContext, token, userId);
        // With a valid token again, a new selfie joins the queue; after a second of clock time one
        // row must be gone with no overlay left up, or later uploads stay postponed.
        takeSelfie(main, null);
        await(() -> pending() == 2 && mOverlays.size() == 7);
        idle(1000);
        await(() -> pending() == 1 && overlay(main) == null);

        takeSelfie(main, null);
        // The last selfie must leave an empty queue and no overlay, and the dropped row's toast
        // must have been shown.
        await(() -> pending() == 1 && mOverlays.size() == 8);
        idle(1000);
        await(() -> pending() == 0 && overlay(main) == null);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.get_selfie_died)));
    }

    /** U-J10: a recaption from the card goes up into its thread (then setToLastReaction). */
    @Test
    public void recaptionFromACardUploadsIntoItsThread() throws Exception {
        signedUp();
        MainActivity main = launchLoaded();
        // From the channel's stream: it is loaded already when the camera returns into it.
        ((ListView) list(main)).getChildAt(0).findViewById(R.id.channel).performClick();
        await(() -> stream(main) instanceof ChannelFragment && texts(list(main)).contains("[#cats|"));
        ((ListView) list(main)).getChildAt(0).findViewById(R.id.recaption).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.lanratro.selfies.RECAPTION_PHOTO", camera.intent.getAction());
        assertEquals("cats", camera.intent.getStringExtra("active_channel"));
        // Fakes what the camera would save: a new row with the type value 2, the card's parent id,
        // a caption, and its raw image reused as the captioned image.
        Selfie selfie = Selfie.findById(Datastore.getInstance(), selfieRow("cats"));
        selfie.setType(2);
        selfie.setParentId(camera.intent.getExtras().get("parent_id").toString());
        selfie.setCaption("hello");
        selfie.setCaptionedImage(selfie.getRawImage());
        selfie.save();
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("selfie_id", selfie.getRowId()));
        awaitUploaded(main);

        // The channel's list must show the original card followed by the user's reaction.
        await(() -> texts(list(main)).contains("[#cats|You shared a selfie|now|Like|Share|#cats|You reacted|"));
    }

    /** U-J10 in a thread without a channel: the stream stays, and shows the thread on its new last card. */
    @Test
    @SuppressWarnings("unchecked")
    public void reselfieInAThreadWithoutChannelShowsItsNewCard() throws Exception {
        signedUp();
        // A second selfie without a channel, so the stream holds two cards once loaded.
        upload(PendingUpload.queue(Datastore.getInstance(), selfieRow(null)));
        Datastore.getInstance().deleteAll(PendingUpload.class);
        MainActivity main = launch();
        await(() -> stream(main).getListAdapter() != null && stream(main).getListAdapter().getCount() == 2);
        ((ListView) list(main)).getChildAt(0).findViewById(R.id.reselfie).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // parent_id is read as an Integer, the thread's id.
        int thread = (Integer) camera.intent.getExtras().get("parent_id");
        // A post elsewhere comes between the thread's ids and its reaction's.
        upload(PendingUpload.queue(Datastore.getInstance(), selfieRow("dogs")));
        Datastore.getInstance().deleteAll(PendingUpload.class);
        // The reselfie row points at the thread through parent_id.
        Selfie selfie = Selfie.findById(Datastore.getInstance(), selfieRow(null));
        selfie.setType(Selfie.TYPE_RESELFIE);
        selfie.setParentId(String.valueOf(thread));
        selfie.save();
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("selfie_id", selfie.getRowId()));
        awaitUploaded(main);

        // The thread's cards are scrolled to the second, the new reselfie.
        await(() -> {
            ListView rows = (ListView) list(main);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Child i shows adapter position getFirstVisiblePosition() + i; the row whose
                // model id is the thread's is checked.
                if (((ModelCursor<StreamSelfie>) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i)).getModel().getId() == thread) {
                    View cards = rows.getChildAt(i).findViewById(R.id.horizontalScrollView);
                    // A scroll of exactly one width means the cards sit on the second card; before
                    // layout the width is 0 and the check keeps polling.
                    return cards.getWidth() > 0 && cards.getScrollX() == cards.getWidth();
                }
            }
            // No visible row shows the thread yet, so poll again.
            return false;
        });
    }

    // Helpers

    /** A user who signed up with an earlier selfie (AppTestCase.signUp leaves its queue row). */
    private String signedUp() throws Exception {
        // signUp leaves its queue row, which would count as pending; marking the app launched
        // skips the first-launch camera.
        String userId = signUp("Ann", "cats");
        Datastore.getInstance().deleteAll(PendingUpload.class);
        PreferenceUtil.setLaunched(mContext);
        return userId;
    }

    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(mContext, MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        mLaunched.add(controller);
        MainActivity main = controller.get();
        // With false, only fragments of the activity's own fragment manager are reported, not
        // those nested in other fragments.
        main.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, android.os.Bundle state) {
                // Only overlays placed directly in the content container are counted.
                if (f instanceof UploadActivityFragment && ((View) v.getParent()).getId() == R.id.content) {
                    mOverlays.add(f);
                }
            }
        }, false);
        return main;
    }

    /** Launches and waits for the Popular stream to show the sign-up selfie. */
    private MainActivity launchLoaded() throws Exception {
        MainActivity main = launch();
        // The stream must show the sign-up selfie before the test goes on.
        await(() -> texts(list(main)).contains("[#cats|"));
        return main;
    }

    /** The camera of the first launch returns a selfie in "first-selfie"; returns the dialog. */
    private Fragment takeFirstSelfie(MainActivity main) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // selfieRow creates a Selfie row in the camera's channel, and the result carries its row
        // id back to the activity.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("selfie_id", selfieRow(camera.intent.getStringExtra("active_channel"))));
        await(() -> main.getFragmentManager().findFragmentByTag(MainActivity.DIALOG_FRAGMENT_TAG) != null);
        return main.getFragmentManager().findFragmentByTag(MainActivity.DIALOG_FRAGMENT_TAG);
    }

    /** Taps the stream's camera button; the camera returns a selfie in the channel. */
    private long takeSelfie(MainActivity main, String channel) throws Exception {
        // The camera button opens the camera with request code 1; a null channel makes a selfie
        // without a channel.
        main.findViewById(R.id.fabbutton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, camera.requestCode);
        long id = selfieRow(channel);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("selfie_id", id));
        return id;
    }

    private void awaitUploaded(MainActivity main) throws Exception {
        // An upload counts as done only when at least one overlay has been shown, the queue is
        // empty and no overlay is up; the first condition keeps this from passing before the
        // upload started.
        await(() -> !mOverlays.isEmpty() && pending() == 0 && overlay(main) == null);
    }

    private static Fragment overlay(MainActivity main) {
        // The upload overlay is found by its tag; null when none is up.
        return main.getFragmentManager().findFragmentByTag("uploadq");
    }

    private static StreamFragment stream(MainActivity main) {
        return (StreamFragment) main.getFragmentManager().findFragmentByTag(MainActivity.STREAM_FRAGMENT_TAG);
    }

    private static View list(MainActivity main) {
        return stream(main).getView().findViewById(android.R.id.list);
    }

    private static int pending() {
        // Every PendingUpload row counts, failed ones included.
        return PendingUpload.findAll(Datastore.getInstance()).getCount();
    }

    private static int retries() {
        ModelCursor<PendingUpload> rows = PendingUpload.findAll(Datastore.getInstance());
        // The retry count of the last queued row, or -1 when the queue is empty.
        return rows.moveToLast() ? rows.getModel().getRetryCount() : -1;
    }

    private static void idle(long millis) {
        // Runs main looper messages due within the given time while moving its clock forward; 0
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
