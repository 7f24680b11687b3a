/*
 * Drives MainActivity through profile scenarios: opening another user's profile from a card's
 * tagline, opening one's own from the drawer, following, blocking and editing. people() signs Ann
 * up, then Bob, saves Bob's Twitter handle and blog, and restores Ann's identity. tapBobsTagline
 * then cycles the stream until Bob's tagline can be clicked. header waits until the "stream"
 * fragment is the UserFragment for that user and returns its first row once the totals show.
 * profile() asks the server directly so each change can be checked where it is stored.
 * freshProcess empties SelfieRelation's cache to check what survives without it.
 */
package com.lanratro.selfies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Profile;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profiles: another user's from a card's tagline, one's own from the drawer header; follow,
 * unfollow, the Twitter and blog links, editing one's own. Ann (this device) and Bob each post a
 * selfie; Bob's profile has a Twitter handle and a blog.
 */
public class ProfileJobsTest extends AppTestCase {
    /**
     * Each user id mapped to its user token; only Ann's entry is read back, when people() restores
     * her identity.
     */
    private final Map<String, String> mTokens = new HashMap<>();
    private String mAnn;
    private String mBob;
    private ActivityController<MainActivity> mMain;

    @After
    public void leave() {
        // Only tests that built the activity have one to tear down.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void taglineOpensProfileWithItsLinks() throws Exception {
        View header = bobsProfile();
        // text() gives "" for a missing or hidden view, so these values are only what is visible.
        assertEquals("1 selfie", text(header, R.id.profile_totals));
        assertEquals("@bobby", text(header, R.id.profile_twitter_handle));
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_follow).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.profile_edit).getVisibility());

        header.findViewById(R.id.profile_twitter_handle).performClick();
        assertEquals("http://twitter.com/bobby", viewed());
        header.findViewById(R.id.profile_blog_address).performClick();
        assertEquals("http://bob.example/blog", viewed());
    }

    @Test
    public void followAndUnfollow() throws Exception {
        View header = bobsProfile();
        header.findViewById(R.id.profile_follow).performClick();
        // The buttons swap at once, before the server replies, which the await below then checks.
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_unfollow).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.profile_follow).getVisibility());
        await(() -> profile(mBob).isFollowing());

        header.findViewById(R.id.profile_unfollow).performClick();
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_follow).getVisibility());
        await(() -> !profile(mBob).isFollowing());
        // After the unfollow, no relation row is left locally.
        assertEquals(0, Datastore.getInstance().count(SelfieRelation.class, null, null));
    }

    @Test
    public void unfollowInFreshProcess() throws Exception {
        View header = bobsProfile();
        header.findViewById(R.id.profile_follow).performClick();
        await(() -> profile(mBob).isFollowing());
        // The process starts again with the profile on screen: no relation has been looked up yet.
        freshProcess();
        // The header from before the cache was emptied is reused, so the unfollow has to work
        // without any relation being looked up.
        header.findViewById(R.id.profile_unfollow).performClick();
        await(() -> !profile(mBob).isFollowing());
        assertFalse(SelfieRelation.getStatusForUser(Integer.parseInt(mBob)).isFriend());
    }

    @Test
    public void blockingAFriendFromProfileStreamIsKept() throws Exception {
        View header = bobsProfile();
        header.findViewById(R.id.profile_follow).performClick();
        // The first actions button in Bob's profile stream belongs to his only card.
        viewWith(stream().getListView(), R.id.selfie_button_actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The block item's listener is called directly, and the looper is run so its results land.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.block_selfie));
        shadowOf(Looper.getMainLooper()).idle();

        freshProcess();
        // Read again after the cache is emptied, so the block must have been stored, not only
        // cached.
        assertTrue(SelfieRelation.getStatusForUser(Integer.parseInt(mBob)).isBlocked());
        // Bob's stored row, selfie id 4, keeps the easteregg image URL.
        assertTrue(StreamSelfie.findBySelfieId(Datastore.getInstance(), 4).getImageUrl(9).contains("easteregg"));
    }

    @Test
    public void leavingProfileBeforeItLoads() throws Exception {
        tapBobsTagline();
        mMain.get().getFragmentManager().executePendingTransactions();
        // Popped straight after the transaction runs, so the fragment is gone before Bob's profile
        // answers; the sleep and idle below deliver that answer late, and the test passes if
        // nothing throws.
        mMain.get().getFragmentManager().popBackStackImmediate();
        // Bob's profile comes after his fragment has gone.
        profile(mBob);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editOwnProfileFromDrawerHeader() throws Exception {
        people();
        stream();
        ListView drawer = mMain.get().findViewById(R.id.channels);
        // Row 0 of the channels drawer opens the user's own profile.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        View header = header(mAnn);
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_edit).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.profile_follow).getVisibility());

        header.findViewById(R.id.profile_edit).performClick();
        mMain.get().getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View save = dialog.findViewById(R.id.profile_button_save);
        ((EditText) dialog.findViewById(R.id.profile_name_edit)).setText("Annie");
        ((EditText) dialog.findViewById(R.id.profile_twitter_handle_edit)).setText("@annie");
        assertFalse(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.profile_twitter_handle_edit)).setText("annie_h");
        ((EditText) dialog.findViewById(R.id.profile_blog_address_edit)).setText("not a url");
        assertFalse(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.profile_blog_address_edit)).setText("https://ann.example");
        assertTrue(save.isEnabled());
        save.performClick();

        // The header shows the new values at once, with the handle "annie_h" shown as "@annie_h".
        assertEquals("Annie", text(header, R.id.profile_name));
        assertEquals("@annie_h", text(header, R.id.profile_twitter_handle));
        await(() -> "Annie".equals(profile(mAnn).getDisplayName(mContext)) && "annie_h".equals(profile(mAnn).getTwitter())
                && "ann.example".equals(profile(mAnn).getWebsite()));
        assertEquals("Annie", PreferenceUtil.getUserDisplayName(mContext));

        // Cleared handle and blog: their views go.
        assertEquals(mContext.getString(R.string.profile_website), text(header, R.id.profile_blog_address));
        header.findViewById(R.id.profile_edit).performClick();
        mMain.get().getFragmentManager().executePendingTransactions();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.profile_twitter_handle_edit)).setText("");
        ((EditText) dialog.findViewById(R.id.profile_blog_address_edit)).setText("");
        dialog.findViewById(R.id.profile_button_save).performClick();
        // Both views are hidden once the handle and blog are cleared, so text() gives "" for each.
        assertEquals("", text(header, R.id.profile_twitter_handle) + text(header, R.id.profile_blog_address));
    }

    // The people and the app

    /** Ann and Bob sign up; Bob gives his profile a Twitter handle and a blog; Ann's app starts. */
    private void people() throws Exception {
        mAnn = signUp("Ann", "fun");
        mTokens.put(mAnn, PreferenceUtil.getUserToken(mContext));
        // Dropping Ann's identity lets the next sign-up create Bob.
        PreferenceUtil.getSharedPreferences(mContext).edit().clear().commit();
        mBob = signUp("Bob", "bob@example.com", "fun");
        Profile bob = new Profile();
        bob.setTwitter("bobby");
        bob.setWebsite("bob.example/blog");
        // Saved with Bob's identity still stored, so it becomes Bob's profile; the await below
        // polls the server until the handle is there.
        Api.getInstance().saveProfile(bob);
        await(() -> "bobby".equals(profile(mBob).getTwitter()));
        PreferenceUtil.getSharedPreferences(mContext).edit().clear().commit();
        // Ann's identity and display name are put back, so the app starts as Ann.
        PreferenceUtil.setUserIdentity(mContext, mTokens.get(mAnn), mAnn);
        PreferenceUtil.setUserDisplayName(mContext, "Ann");
        PreferenceUtil.setFirstSelfieUploaded(mContext);
        PreferenceUtil.setLaunched(mContext);
        // Removes the uploads queued by the two sign-ups, so the app does not start with them
        // waiting.
        Datastore.getInstance().deleteAll(PendingUpload.class);
    }

    /** Ann taps the tagline of Bob's card; returns his profile header once loaded. */
    private View bobsProfile() throws Exception {
        tapBobsTagline();
        return header(mBob);
    }

    private void tapBobsTagline() throws Exception {
        people();
        ListView list = stream().getListView();
        final int[] row = {0};
        await(() -> {
            View tagline = tagline(list, "Bob shared");
            if (tagline == null) {
                // Moves the selection on by one row modulo the row count on each poll until Bob's
                // tagline is laid out, then clicks it once.
                list.setSelection(row[0]++ % list.getCount());
                return false;
            }
            tagline.performClick();
            return true;
        });
    }

    private StreamFragment<?> stream() throws Exception {
        if (mMain == null) {
            mMain = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        }
        mMain.get().getFragmentManager().executePendingTransactions();
        await(() -> {
            Fragment f = mMain.get().getFragmentManager().findFragmentByTag("stream");
            // Waits for the fragment to be resumed and have a view, because a replacement tagged
            // "stream" may still be on its way in.
            return f != null && f.isResumed() && f.getView() != null;
        });
        return (StreamFragment<?>) mMain.get().getFragmentManager().findFragmentByTag("stream");
    }

    /** The profile header of the user's UserFragment, once the profile has loaded. */
    private View header(String userId) throws Exception {
        // The "stream" tag is reused by UserFragment, whose "user_id" argument shows whose profile
        // is on screen.
        await(() -> stream() instanceof UserFragment && userId.equals(stream().getArguments().getString("user_id")));
        ListView list = stream().getListView();
        // Row 0 of the adapter is the profile header.
        View header = list.getAdapter().getView(0, null, list);
        // Non-empty totals show that the profile has loaded into the header.
        await(() -> !text(header, R.id.profile_totals).isEmpty());
        return header;
    }

    private Profile profile(String userId) throws Exception {
        final Object[] answer = new Object[1];
        Api.getInstance().getProfile(Long.parseLong(userId), p -> answer[0] = p, e -> answer[0] = e);
        await(() -> answer[0] != null);
        // An error answer makes the cast throw ClassCastException, which fails the test.
        return (Profile) answer[0];
    }

    private String viewed() {
        // Takes the next started activity, so each call checks a new launch.
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** As a new process has it: no relation looked up yet. */
    private static void freshProcess() throws Exception {
        Field cache = SelfieRelation.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        // Clears the same field AppTestCase clears before each test.
        cache.set(null, null);
    }

    private static View viewWith(View root, int id) throws Exception {
        // Polls until a view with the id is laid out under the root.
        AppTestCase.await(() -> !find(root, id).isEmpty());
        return find(root, id).get(0);
    }

    private static View tagline(View root, String text) {
        for (View view : find(root, R.id.tagline)) {
            if (((TextView) view).getText().toString().startsWith(text)) {
                return view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        List<View> found = find(root, id);
        // Gives "" when no view has the id or the first one found is not VISIBLE.
        return found.isEmpty() || found.get(0).getVisibility() != View.VISIBLE ? "" : ((TextView) found.get(0)).getText().toString();
    }
}
