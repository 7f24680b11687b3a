/*
 * Launches MainActivity from its launcher intent on a device signed in to another account than the
 * uploader's, and checks the drawer's fixed rows, that Popular is the selected stream, and that it
 * lists the selfie Ann uploaded. signUp puts Ann and her cats selfie on the server; clearing the
 * preferences, the queue row and the accounts then makes the app start as a fresh user.
 */
package com.lanratro.selfies;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;

import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 8: Selfies starts from its launcher intent with the drawer and the Popular stream, which
 * shows a selfie another user uploaded through the app.
 */
public class StartTest extends AppTestCase {

    @Test
    public void startsWithTheDrawerAndThePopularStream() throws Exception {
        signUp("Ann", "cats");
        // A second device, signed in to another Google account.
        PreferenceUtil.getSharedPreferences(mContext).edit().clear().commit();
        Datastore.getInstance().deleteAll(PendingUpload.class);
        // Removing every account before adding Bob's leaves him as the only account, so a sign-in
        // cannot find Ann's.
        shadowOf(AccountManager.get(mContext)).removeAllAccounts();
        shadowOf(AccountManager.get(mContext)).addAccount(new Account("bob@example.com", "com.google"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(mContext, MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity main = controller.get();

        String drawer = texts(main.findViewById(R.id.channels));
        // texts renders each row as a bracketed group; the drawer must list these rows in this
        // order, with the last bracket opening the first channel row.
        assertTrue(drawer, drawer.contains("[Popular|][Friends|][Everyone|][Feedback|][][#"));
        View stream = main.getFragmentManager().findFragmentByTag(MainActivity.STREAM_FRAGMENT_TAG).getView();
        assertTrue(main.getFragmentManager().findFragmentByTag(MainActivity.STREAM_FRAGMENT_TAG) instanceof PopularFragment);
        // The stream loads asynchronously, so wait until its list shows Ann's card.
        await(() -> texts(stream.findViewById(android.R.id.list)).contains("[#cats|Ann shared a selfie|"));
        // Destroying the activity stops it from running into later tests.
        controller.pause().stop().destroy();
    }
}
