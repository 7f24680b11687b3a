/*
 * Drives the app's social features end to end under Robolectric: a like started from a
 * notification through LikeService, friend sync that reads e-mail rows from the Contacts provider
 * below, the invite mail, sign-in that restores an account, push registration, and the drawer's
 * extra rows. Each test signs users up through the AppTestCase helpers and launches MainActivity
 * with a launcher intent. It then polls with run, which moves the main looper's clock 50 ms before
 * each check so posted and delayed work lands. Local broadcasts caught by listen collect in
 * mBroadcasts. The Contacts provider builds its rows from the static sEmails, which
 * freshSingletons empties before every test.
 */
package com.lanratro.selfies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Liker;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Profile;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ApiStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The social jobs through the running app: like from a notification, friend sync from contacts,
 * invite, sign-in and push registration, and the drawer's extras.
 */
public class SocialJobsTest extends AppTestCase {
    /**
     * Every intent delivered to a receiver registered by listen, in arrival order; tests count it
     * to see how many status or stream broadcasts went out.
     */
    private final List<Intent> mBroadcasts = new ArrayList<Intent>();

    /**
     * Runs before each test to clear static state that would otherwise carry over between tests in
     * the same JVM, and to route contact queries to the Contacts provider below.
     */
    @Before
    public void freshSingletons() throws Exception {
        // A process starts without a registration task posted to an earlier test's looper.
        Field task = Class.forName("com.lanratro.selfies.gcm.NotificationUtil").getDeclaredField("sRegistrationTask");
        // The field is private and static, so reflection must lift access, and set(null, ...)
        // writes the static slot rather than an instance's.
        task.setAccessible(true);
        task.set(null, null);
        // No contacts by default; only annWithBobInContacts puts an address in.
        Contacts.sEmails = new String[0];
        // Registering under ContactsContract.AUTHORITY sends content resolver queries for contact
        // rows to Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void likeFromNotificationTogglesTheLikeAndRebuildsTheNotification() throws Exception {
        signUpAs("Ann", EMAIL);
        // The like needs a local StreamSelfie row for its id, URL and caption, so the Everyone
        // stream is loaded into the Datastore first.
        StreamSelfie image = loadImage("2");
        listen(Api.ACTION_STREAM_UPDATED);

        // The first start toggles the selfie to liked, so the server lists one liker for image 2
        // and the rebuilt notification's second action offers to unlike.
        like(image);
        run(() -> likers(2).size() == 1 && notification() != null);
        assertEquals(mContext.getString(R.string.status_unlike_label), notification().actions[1].title);
        // One stream-updated broadcast has gone out for the one like so far.
        assertEquals(1, mBroadcasts.size());

        // A second start on the same selfie toggles it back: the liker list empties and the
        // action's label returns to the like label.
        like(image);
        run(() -> likers(2).isEmpty()
                && mContext.getString(R.string.status_like_label).equals(notification().actions[1].title));
    }

    @Test
    public void friendSyncMakesContactsFriendsWhoseSelfiesShowInFriends() throws Exception {
        // Bob signs up first and so is user 1, the id isFriend checks below; his contact address
        // is given in mixed case while he signed up in lower case, so the sync's address match
        // must ignore case for this test to pass.
        annWithBobInContacts("Bob@Example.com");
        MainActivity main = launch();
        // Friend sync has not been marked as seen here, so the Friends row opens
        // FriendSyncFragment instead of the friends list.
        clickRow((ListView) main.findViewById(R.id.channels), mContext.getString(R.string.menu_friends));
        await(() -> content(main) instanceof FriendSyncFragment);
        main.findViewById(R.id.enable_button).performClick();
        // The enable button starts the sync; wait for its one status broadcast and for the server
        // to report that Ann now follows Bob.
        run(() -> mBroadcasts.size() == 1 && isFriend(1));
        assertTrue(PreferenceUtil.getSharedPreferences(mContext).getBoolean(FriendSync.ENABLED_PREFERENCE, false));
        assertTrue(mBroadcasts.get(0).getBooleanExtra(FriendSync.STATUS_EXTRA, false));

        // Half a second later the screen presses back; Robolectric's Activity.onBackPressed only
        // finishes, so the test pops the back stack as Android's does.
        run(main::isFinishing);
        main.getFragmentManager().popBackStackImmediate();
        // After the pop the friends list loads from the server and must name Bob.
        run(() -> content(main) instanceof FriendsFragment && texts(main.findViewById(R.id.content)).contains("Bob"));
    }

    @Test
    public void enabledFriendSyncRunsOnLaunchAndTheMenuTurnsItOff() throws Exception {
        // Here Bob's address is the same case as his sign-up address.
        annWithBobInContacts("bob@example.com");
        // With sync enabled and its screen already seen, launch runs the sync at once and the
        // Friends item shows the list itself.
        PreferenceUtil.getSharedPreferences(mContext).edit().putBoolean(FriendSync.ENABLED_PREFERENCE, true)
                .putBoolean(PreferenceUtil.SEEN_FRIEND_SYNC_PREFERENCE, true).commit();
        // The launch resumes on the Friends menu item.
        PreferenceUtil.setSelectedMenuItem(mContext, "friends");
        MainActivity main = launch();
        run(() -> isFriend(1));
        assertTrue(content(main) instanceof FriendsFragment);

        // The settings item opens the sync screen; with sync on, the enable button is hidden.
        shadowOf(main).clickMenuItem(R.id.settings);
        await(() -> content(main) instanceof FriendSyncFragment);
        assertEquals(View.GONE, main.findViewById(R.id.enable_button).getVisibility());
        main.findViewById(R.id.disable_button).performClick();
        // Disabling sends one status broadcast, whose STATUS_EXTRA must be false.
        run(() -> mBroadcasts.size() == 1);
        assertFalse(mBroadcasts.get(0).getBooleanExtra(FriendSync.STATUS_EXTRA, true));
        assertFalse(main.getFriendSync().isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.enable_button).getVisibility());
        // No contacts loader is left to upload changed contacts.
        assertNull(main.getLoaderManager().getLoader(0));
    }

    @Test
    public void inviteOpensAMailWithSubjectAndText() throws Exception {
        // Marking friend sync as seen makes the Friends item open the list that holds the invite
        // button.
        PreferenceUtil.getSharedPreferences(mContext).edit().putBoolean(PreferenceUtil.SEEN_FRIEND_SYNC_PREFERENCE, true).commit();
        PreferenceUtil.setSelectedMenuItem(mContext, "friends");
        MainActivity main = launch();
        // Two ways to invite, the list's button and the invite menu item; each starts one
        // activity, and the loop below takes them in order.
        main.findViewById(R.id.invite_button).performClick();
        shadowOf(main).clickMenuItem(R.id.invite);
        // Both started intents must be mailto URIs that carry the invite subject and text as query
        // parameters.
        for (int i = 0; i < 2; i++) {
            Intent mail = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto", mail.getData().getScheme());
            assertEquals(mContext.getString(R.string.invite_subject), mail.getData().getQueryParameter("subject"));
            assertEquals(mContext.getString(R.string.invite_text), mail.getData().getQueryParameter("body"));
        }
    }

    @Test
    public void signInRestoresTheAccountOfTheDevicesGoogleAccount() throws Exception {
        signUpAs("Ann", EMAIL);
        // A new install on a device with the same Google account.
        PreferenceUtil.getSharedPreferences(mContext).edit().clear().commit();
        // The device's account is left as signUp found it, so launch can sign in with it and the
        // server hands back Ann's account as user 1.
        launch();
        run(() -> PreferenceUtil.hasUserIdentity(mContext));
        assertEquals("1", PreferenceUtil.getUserId(mContext));
        assertEquals("Ann", PreferenceUtil.getUserDisplayName(mContext));
        // The restored account also keeps the flag that the first selfie was published.
        assertTrue(PreferenceUtil.hasPublishedFirstSelfie(mContext));
    }

    @Test
    public void signedInUserRegistersForPushAndTheServerGetsTheId() throws Exception {
        signUpAs("Ann", EMAIL);
        launch();
        // Registration stores its id under gcm.registration_id; the empty default means not yet
        // registered.
        run(() -> !PreferenceUtil.getString(mContext, "gcm.registration_id", "").isEmpty());
        String id = PreferenceUtil.getString(mContext, "gcm.registration_id", "");
        // The server keeps the id in user 1's mGcmId field, which no endpoint returns, so
        // serverUser reads it by reflection.
        run(() -> id.equals(serverUser(1, "mGcmId")));
    }

    @Test
    public void drawerOpensOwnProfileFeedbackAndTinkersAndKeepsTheHeaderImageNew() throws Exception {
        signUpAs("Ann", EMAIL);
        MainActivity main = launch();
        ListView drawer = main.findViewById(R.id.channels);
        // A new selfie changes the header's image.
        upload(PendingUpload.queue(Datastore.getInstance(), selfieRow("news")));
        // Api leaves the finished upload's queue row, so it is removed to leave nothing pending.
        Datastore.getInstance().deleteAll(PendingUpload.class);
        // The header's image URL must switch to the new selfie's image file.
        run(() -> PreferenceUtil.getUserImageUrl(mContext).endsWith("/4.jpg"));

        clickRow(drawer, mContext.getString(R.string.menu_feedback));
        // The feedback row starts a view intent on the feedback URL.
        assertEquals(Uri.parse("http://feedback.selfies.example/"), shadowOf(main).getNextStartedActivity().getData());

        // The count before the version tap, to measure the rows it adds.
        int rows = drawer.getAdapter().getCount();
        // The drawer is taller than the screen, so the version is its last row.
        assertEquals(View.GONE, main.findViewById(R.id.version_container).getVisibility());
        // Tapping the version row adds six rows, among them one named Finley whose tap opens its
        // page.
        clickRow(drawer, "0.9.8");
        assertEquals(rows + 6, drawer.getAdapter().getCount());
        clickRow(drawer, "Finley");
        assertEquals(Uri.parse("http://finley.example"), shadowOf(main).getNextStartedActivity().getData());

        // The row with the user's own name opens a UserFragment for user 1 under the stream tag;
        // the looper is idled so the fragment transaction commits first.
        clickRow(drawer, "Ann");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment profile = main.getFragmentManager().findFragmentByTag(MainActivity.STREAM_FRAGMENT_TAG);
        assertTrue(profile instanceof UserFragment);
        assertEquals("1", profile.getArguments().getString(UserFragment.USER_ARGUMENT));
    }

    @Test
    public void aDestroyedDrawerIgnoresTapsOnItsLastRowsAndVersion() throws Exception {
        // Marking the app launched keeps the first-launch camera from opening.
        PreferenceUtil.setLaunched(mContext);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ListView drawer = screen.get().findViewById(R.id.channels);
        View row = drawer.getAdapter().getView(1, null, drawer);
        View version = screen.get().findViewById(R.id.version_container);
        screen.pause().stop().destroy();
        drawer.performItemClick(row, 1, 0);
        version.performClick();
    }

    // Helpers

    /** As await, but lets the clock run too, so delayed messages (Picasso's batches) arrive. */
    private static void run(Callable<Boolean> condition) throws Exception {
        // Each poll first moves the main looper's clock 50 ms, so time keeps advancing for as long
        // as the condition is false.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** Bob and then Ann sign up on this device (Ann last, so hers is the identity). */
    private void annWithBobInContacts(String bobsAddress) throws Exception {
        // Bob becomes user 1; clearing the preferences then drops his identity so Ann's sign-up
        // creates a second user and leaves hers as the device's identity.
        signUpAs("Bob", "bob@example.com");
        PreferenceUtil.getSharedPreferences(mContext).edit().clear().commit();
        signUpAs("Ann", EMAIL);
        // The contacts now hold one e-mail row with Bob's address, in the case the test chose.
        Contacts.sEmails = new String[] { bobsAddress };
        listen(FriendSync.ACTION_STATUS);
    }

    /** Signs up through the first-upload path with that user's Google token. */
    private void signUpAs(String name, String email) throws Exception {
        // The sign-up selfie goes into the news channel.
        signUp(name, email, "news");
        // The upload queue deletes a finished upload; Api alone leaves it.
        Datastore.getInstance().deleteAll(PendingUpload.class);
    }

    private static Fragment content(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Whether the signed-in user follows the user, as the server's profile says. */
    private boolean isFriend(long userId) throws Exception {
        // A lambda cannot assign a local, so the callback writes into a one-slot array; the error
        // callback does nothing, so on a failed request profile[0] stays null and await keeps
        // polling.
        final Profile[] profile = new Profile[1];
        Api.getInstance().getProfile(userId, p -> profile[0] = p, e -> { });
        await(() -> profile[0] != null);
        return profile[0].isFollowing();
    }

    /** A field of a user the API stand-in stores but no endpoint answers with. */
    private static Object serverUser(int id, String name) throws Exception {
        // mUsers is a private map inside the object ApiStandIn.start() returns, keyed by user id.
        Field users = ApiStandIn.class.getDeclaredField("mUsers");
        users.setAccessible(true);
        // The int id is boxed for the lookup; an id with no user gives null and the next line
        // throws NullPointerException.
        Object user = ((Map<?, ?>) users.get(ApiStandIn.start())).get(id);
        Field field = user.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(user);
    }

    private MainActivity launch() {
        // Marking the app launched makes MainActivity skip the first-launch camera path.
        PreferenceUtil.setLaunched(mContext);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(mContext, MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Loads the Everyone stream through Api and returns its row for the image id. */
    private StreamSelfie loadImage(String imageId) throws Exception {
        // The reload stores the Everyone stream's rows in the Datastore; await polls until a row
        // with this image id exists, and the same id, parsed to an int, then fetches it.
        Api.getInstance().reloadStream(new EveryoneFragment().buildStreamProvider(Datastore.getInstance()));
        await(() -> Datastore.getInstance().count(StreamSelfie.class, "selfieImageId=?", new String[] { imageId }) > 0);
        return StreamSelfie.findBySelfieId(Datastore.getInstance(), Integer.parseInt(imageId));
    }

    /** Starts LikeService as the notification's like action does. */
    private void like(StreamSelfie image) {
        // The selfie id is put as an int, and title and content fill the rebuilt notification's
        // texts.
        Intent intent = new Intent(mContext, LikeService.class)
                .putExtra("selfie_id", image.getId().intValue())
                .putExtra("image_url", image.getImageUrl())
                .putExtra("title", "Bob reacted")
                .putExtra("content", image.getCaption());
        // startCommand with flags 0 and start id 1 delivers the intent as a single start would.
        Robolectric.buildService(LikeService.class, intent).create().startCommand(0, 1);
    }

    private List<Liker> likers(int imageId) throws Exception {
        final List<List<Liker>> answer = new ArrayList<List<Liker>>();
        // The first list the callback delivers is the answer.
        Api.getInstance().getLikes(imageId, answer::add);
        await(() -> !answer.isEmpty());
        return answer.get(0);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 is the one the like rebuilds; null until it is posted.
        return shadowOf(manager).getNotification(1);
    }

    private void listen(String action) {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    /** Taps the drawer row that shows the text. */
    private static void clickRow(ListView list, String text) {
        // Each row is built fresh from the adapter rather than read from on-screen children, so
        // rows below the visible area are found too; the first row whose texts contain the text is
        // clicked, and the test fails if none does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, 0);
                return;
            }
        }
        fail("No row " + text);
    }

    /** The device's contacts: one e-mail row per address in sEmails. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates sees what a test sets; every
         * instance reads the same array.
         */
        static String[] sEmails = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns; the Email.DATA column gets the address
            // and every other column the row's number from 1, so sEmails of two addresses with
            // projection [_id, Email.DATA] gives rows (1, first) and (2, second).
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < sEmails.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = Email.DATA.equals(projection[c]) ? sEmails[i] : String.valueOf(i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The remaining operations do nothing and report nothing changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
