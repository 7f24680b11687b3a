/*
 * Drives the Api singleton through its public calls and checks the stored preferences, the
 * server's answers and the local broadcasts Api sends. A receiver registered before each test
 * records every watched broadcast action in arrival order, and keeps the last load-more-complete
 * intent so its extras can be read. Asynchronous replies go into Answer, which is both the Volley
 * listener and the error listener. result() waits on an Answer and rethrows any error. Most tests
 * first call newUser, which uploads a first selfie with a name and token, so the calls after it
 * run with the identity it stored.
 */
package com.lanratro.selfies.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanratro.selfies.AppTestCase;
import com.lanratro.selfies.EveryoneFragment;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Liker;
import com.lanratro.selfies.model.ModelCursor;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Profile;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.model.User;
import com.lanratro.selfies.stream.StreamProvider;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Api as the Selfies application sets it up, with the request classes, Volley and the API
 * stand-in over HTTPS: one test per job it serves, then its upload error path.
 */
public class ApiTest extends AppTestCase {
    private Api mApi;
    /**
     * Actions in arrival order; the reload test compares a sublist of it, so order matters.
     */
    private final List<String> mBroadcasts = new ArrayList<String>();
    /**
     * Null until a load-more-complete broadcast arrives; the loadMore test waits on it and reads
     * its stream_total extra.
     */
    private Intent mLoadMoreComplete;

    /**
     * Runs before each test, so every broadcast sent during the test lands in mBroadcasts,
     * including those from newUser.
     */
    @Before
    public void listen() {
        mApi = Api.getInstance();
        IntentFilter filter = new IntentFilter();
        // The seven actions these tests check; any other action is never recorded.
        for (String action : new String[] { Api.ACTION_STREAM_LOADING, Api.ACTION_STREAM_RELOADED,
                Api.ACTION_STREAM_REFRESHED, Api.ACTION_NEW_SELFIE, Api.ACTION_USER_UPDATED,
                Api.ACTION_STREAM_LOADING_MORE, Api.ACTION_STREAM_LOAD_MORE_COMPLETE }) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent.getAction());
                // Keeps the whole intent, not just its action, because the loadMore test reads an
                // extra from it.
                if (Api.ACTION_STREAM_LOAD_MORE_COMPLETE.equals(intent.getAction())) {
                    mLoadMoreComplete = intent;
                }
            }
        }, filter);
    }

    @Test
    public void firstUploadCreatesTheUserAndStoresItsIdentity() throws Exception {
        // newUser returns the id held in preferences; the first user made in a test is expected to
        // be 1.
        assertEquals("1", newUser("Ann", "ann@example.com"));
        assertTrue(PreferenceUtil.hasUserIdentity(mContext));
        assertTrue(PreferenceUtil.hasPublishedFirstSelfie(mContext));
        // Both broadcasts follow the upload asynchronously, so the test polls for them rather than
        // checking at once.
        await(() -> mBroadcasts.contains(Api.ACTION_NEW_SELFIE) && mBroadcasts.contains(Api.ACTION_USER_UPDATED));

        // The stored token identifies the user.
        Answer<User> user = new Answer<>();
        mApi.getUser(user);
        assertEquals("Ann", result(user).getDisplayName());
    }

    @Test
    public void restoreStoresTheIdentityOfTheGoogleAccount() throws Exception {
        // The account must exist on the server first, so the restore below has an account to find.
        newUser("Ann", "ann@example.com");
        // A new install: nothing stored.
        PreferenceUtil.getSharedPreferences(mContext).edit().clear().commit();
        // Dropping earlier actions means the wait below can only be met by the restore's own
        // USER_UPDATED.
        mBroadcasts.clear();
        // This is the same token string newUser sent for this email, so the restore should map
        // back to user 1.
        mApi.restoreUserAccount("google-token:ann@example.com");
        await(() -> mBroadcasts.contains(Api.ACTION_USER_UPDATED));
        assertEquals("1", PreferenceUtil.getUserId(mContext));
        assertEquals("Ann", PreferenceUtil.getUserDisplayName(mContext));
        assertTrue(PreferenceUtil.hasPublishedFirstSelfie(mContext));
        // The stored image URL points at image 2, the original of the first thread, as the like
        // test also notes.
        assertTrue(PreferenceUtil.getUserImageUrl(mContext).endsWith("/2.jpg"));
    }

    @Test
    public void reloadFillsTheDatastoreAndSendsReloaded() throws Exception {
        newUser("Ann", "ann@example.com");
        // Builds the Everyone stream provider over the shared Datastore, as the fragment would.
        StreamProvider everyone = new EveryoneFragment().buildStreamProvider(Datastore.getInstance());
        mApi.reloadStream(everyone);
        await(() -> mBroadcasts.contains(Api.ACTION_STREAM_REFRESHED));
        // Taking the sublist from the first LOADING ignores broadcasts from newUser and requires
        // exactly these three, in this order, with nothing between them.
        assertEquals(Arrays.asList(Api.ACTION_STREAM_LOADING, Api.ACTION_STREAM_RELOADED, Api.ACTION_STREAM_REFRESHED),
                mBroadcasts.subList(mBroadcasts.indexOf(Api.ACTION_STREAM_LOADING), mBroadcasts.size()));

        // One row, from the single selfie newUser uploaded; the cursor is closed after reading.
        ModelCursor<StreamSelfie> rows = everyone.query();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("1", rows.getModel().getImageId());
        rows.close();
    }

    @Test
    public void loadMoreSendsCompleteWithTheStreamTotal() throws Exception {
        newUser("Ann", "ann@example.com");
        // A second upload without a name or token, sent under the identity newUser stored, so the
        // stream holds two selfies.
        assertEquals(Arrays.asList("started", "complete"), progressOf(PendingUpload.queue(Datastore.getInstance(), selfieRow("tests"))));
        mApi.requestStreamAfter(new EveryoneFragment().buildStreamProvider(Datastore.getInstance()), null);
        await(() -> mLoadMoreComplete != null);
        assertTrue(mBroadcasts.contains(Api.ACTION_STREAM_LOADING_MORE));
        // Two means newUser's selfie plus the one queued above; -1 would mean the extra is
        // missing.
        assertEquals(2, mLoadMoreComplete.getIntExtra("stream_total", -1));
    }

    @Test
    public void likeThenUnlikeChangesTheCountOnTheServer() throws Exception {
        newUser("Ann", "ann@example.com");
        // Used only as the error listener: if it ever fires, mDone turns true and the final assert
        // fails.
        Answer<Object> failure = new Answer<>();
        // Image 2 is the original of thread 1.
        mApi.likeSelfie(2, failure);
        // likers() sends a fresh getLikes request on each poll, so await keeps asking the server
        // until the count changes.
        await(() -> likers(2) == 1);
        mApi.unlikeSelfie(2, failure);
        await(() -> likers(2) == 0);
        assertFalse(failure.mDone);
    }

    @Test
    public void deleteMarksTheThreadDeleted() throws Exception {
        newUser("Ann", "ann@example.com");
        Answer<JSONObject> deleted = new Answer<>();
        // One Answer serves as both listeners; result() throws if the error side fired.
        mApi.deleteSelfie(1, deleted, deleted);
        result(deleted);

        Answer<StreamSelfie> thread = new Answer<>();
        // Fetches selfie 2, the original of thread 1, which should now carry the deleted flag.
        mApi.getSelfie(2, thread, thread);
        assertTrue(result(thread).isDeleted());
    }

    @Test
    public void followThenUnfollow() throws Exception {
        // Bob is made first, then Ann; the stored identity is then Ann's, so the relationship
        // calls run as Ann.
        final String bob = newUser("Bob", "bob@example.com");
        newUser("Ann", "ann@example.com");
        // The relation to Bob's numeric id; setFriend and setNoRelation change it in place, and
        // the same object is sent both times.
        SelfieRelation relation = SelfieRelation.getStatusForUser(Integer.parseInt(bob));
        relation.setFriend();
        mApi.setRelationship(relation);
        // profile(bob) sends a new request on each poll and shows whether Ann follows Bob.
        await(() -> profile(bob).isFollowing());
        relation.setNoRelation();
        mApi.setRelationship(relation);
        await(() -> !profile(bob).isFollowing());
    }

    @Test
    public void savingTheProfileKeepsANewDisplayName() throws Exception {
        final String ann = newUser("Ann", "ann@example.com");
        Profile profile = profile(ann);
        profile.setDisplayName("Annie");
        profile.setTwitter("@annie");
        // An empty website is sent along with the name and Twitter changes.
        profile.setWebsite("");
        mApi.saveProfile(profile);
        await(() -> "Annie".equals(PreferenceUtil.getUserDisplayName(mContext)));
        // The server is expected to return the Twitter handle without its leading @, so "@annie"
        // reads back as "annie".
        await(() -> "Annie".equals(profile(ann).getDisplayName(mContext)) && "annie".equals(profile(ann).getTwitter()));
    }

    @Test
    public void uploadedEmailMakesTheMatchingUserAFriend() throws Exception {
        final String bob = newUser("Bob", "bob@example.com");
        newUser("Ann", "ann@example.com");
        // A database cursor, like the contacts loader's, which can't be read once closed.
        SQLiteDatabase contactsDb = SQLiteDatabase.create(null);
        contactsDb.execSQL("CREATE TABLE data (" + Email.DATA + " TEXT)");
        // One address matches no user; the other differs from Bob's only in letter case, so the
        // match has to ignore case.
        for (String email : new String[] { "nobody@example.com", "Bob@Example.com" }) {
            ContentValues row = new ContentValues();
            row.put(Email.DATA, email);
            contactsDb.insert("data", null, row);
        }
        Cursor contacts = contactsDb.query("data", null, null, null, null, null, null);
        mApi.uploadEmails(contacts);
        // The loader closes its cursor as soon as uploadEmails returns.
        contacts.close();
        contactsDb.close();
        // This can only pass if uploadEmails read the rows before it returned, since the cursor is
        // closed by now.
        await(() -> profile(bob).isFollowing());
    }

    @Test
    public void emailBodyIsWholeWhenVolleyBuildsItAgainForARetry() throws Exception {
        MatrixCursor emails = new MatrixCursor(new String[] { Email.DATA });
        emails.addRow(new Object[] { "bob@example.com" });
        // The listeners are null because the request is never sent; only its body is built.
        EmailUploadRequest request = new EmailUploadRequest(emails, null, null);
        request.setAuthToken("token", "7");
        String body = new String(request.getBody(), "UTF-8");
        // The body is form-encoded: user_id from setAuthToken, then each address under email[]
        // with the brackets percent-encoded.
        assertTrue(body.startsWith("user_id=7&email%5B%5D="));
        // A second getBody must give the same text, so building the body must not use up the
        // cursor.
        assertEquals(body, new String(request.getBody(), "UTF-8"));
    }

    @Test
    public void parserSavesAnItemWithoutRecaptionsAndUnstalesUpdatedRecaptions() throws Exception {
        Datastore store = Datastore.getInstance();
        // The parser is fed JSON directly, with no network involved.
        StreamParser parser = new StreamParser(store, new EveryoneFragment().buildStreamProvider(store));
        // The first pass saves thread 3 with its recaption 4; every StreamSelfie row is then
        // marked stale.
        parser.parse(new JSONObject("{entry:{stream:[{selfie_image_id:'3',updated_at:90,recaptions:[{selfie_image_id:'4'}]}]}}"));
        ContentValues stale = new ContentValues();
        stale.put("isStale", "true");
        store.updateAll(StreamSelfie.class, stale, null, null);

        // In the second pass, 5 is new with an empty recaptions list, and 3 returns with the same
        // updated_at and recaption.
        StreamResult result = parser.parse(new JSONObject("{entry:{stream:["
                + "{selfie_image_id:'5',updated_at:100,recaptions:[]},"
                + "{selfie_image_id:'3',updated_at:90,recaptions:[{selfie_image_id:'4'}]}]}}"));
        // Only 5 counts as new, because the first pass already saved 3.
        assertEquals(1, result.newSelfies);
        assertEquals(1, store.count(StreamSelfie.class, "selfieImageId='5' AND isMain='true'", null));
        // No stale rows remain, so 3 and its recaption 4 were unmarked even though updated_at did
        // not change.
        assertEquals(0, store.count(StreamSelfie.class, "isStale='true'", null));
    }

    @Test
    public void uploadWithoutIdentityFails() throws Exception {
        // Without newUser no identity is stored, so the upload reports failed and never started.
        assertEquals(Arrays.asList("failed"), progressOf(PendingUpload.queue(Datastore.getInstance(), selfieRow("tests"))));
    }

    /** Collects one answer from Volley. */
    private static class Answer<T> implements Response.Listener<T>, Response.ErrorListener {
        T mValue;
        VolleyError mError;
        /**
         * Set by either callback; result() polls it, then checks mError to tell which callback
         * ran.
         */
        boolean mDone;

        @Override
        public void onResponse(T value) {
            mValue = value;
            mDone = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mError = error;
            mDone = true;
        }
    }

    /**
     * Waits until either callback has run, then turns a Volley error into a test failure with the
     * error as its cause.
     */
    private static <T> T result(final Answer<T> answer) throws Exception {
        await(() -> answer.mDone);
        if (answer.mError != null) {
            throw new AssertionError("Request failed", answer.mError);
        }
        return answer.mValue;
    }

    /**
     * Parses the stored string id to a long; each call makes a new request, so polling callers see
     * fresh server state.
     */
    private Profile profile(String userId) throws Exception {
        Answer<Profile> profile = new Answer<>();
        mApi.getProfile(Long.parseLong(userId), profile, profile);
        return result(profile);
    }

    /**
     * Counts one selfie's likers with a new getLikes request on each call.
     */
    private int likers(int selfieId) throws Exception {
        Answer<ArrayList<Liker>> likes = new Answer<>();
        mApi.getLikes(selfieId, likes);
        return result(likes).size();
    }

    /** Uploads through Api and returns the progress calls, in order. */
    private List<String> progressOf(PendingUpload upload) throws Exception {
        // The listener callbacks fill this list; the wait below returns only on a final state,
        // never on started alone.
        final List<String> progress = new ArrayList<String>();
        mApi.uploadSelfie(upload, new Api.UploadProgressListener() {
            @Override
            public void onUploadStarted(Selfie selfie) {
                progress.add("started");
            }

            @Override
            public void onUploadComplete(Selfie selfie) {
                progress.add("complete");
            }

            @Override
            public void onUploadFailed(Selfie selfie) {
                progress.add("failed");
            }
        });
        await(() -> progress.contains("complete") || progress.contains("failed"));
        return progress;
    }

    /** Makes a user with a first selfie, as the first-upload dialog does; returns the stored id. */
    private String newUser(String name, String email) throws Exception {
        // Queued with a display name and a token built from the email: the form of a first upload
        // that creates the user.
        PendingUpload upload = PendingUpload.queue(Datastore.getInstance(), selfieRow("tests"), name, "google-token:" + email);
        // Requires started and then complete; a failed upload stops the calling test here.
        assertEquals(Arrays.asList("started", "complete"), progressOf(upload));
        assertEquals(name, PreferenceUtil.getUserDisplayName(mContext));
        return PreferenceUtil.getUserId(mContext);
    }
}
