/*
 * Drives GCM push messages through the app with Robolectric. deliver sends the ordered broadcast
 * and idles the main looper so the receiver starts NotificationService and holds a wake lock, then
 * runs that service with the started intent. run polls a condition while advancing the main looper
 * clock 50 ms per pass, so delayed work such as the image load can finish before notification()
 * reads what was posted under id 1. The tests check the title, the text, the actions and their
 * intents through assertOpens, and that the wake lock ends released whether or not anything is
 * shown.
 */
package com.lanratro.selfies.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.lanratro.selfies.AppTestCase;
import com.lanratro.selfies.LikeService;
import com.lanratro.selfies.MainActivity;
import com.lanratro.selfies.R;
import com.lanratro.selfies.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * A push message as GCM delivers it: the broadcast to NotificationReceiver, NotificationService
 * with the receiver's wake lock, and the notification it posts.
 */
public class PushJobsTest extends AppTestCase {
    /**
     * Sent as the push's image extra, and expected back unchanged as the image_url extra of the
     * like action's intent.
     */
    private static final String IMAGE = "https://api.photos.example/v1/image/2.jpg";

    @Test
    public void pushShowsANotificationThatOpensTheSelfieAndOffersReactAndLike() throws Exception {
        signUp("Ann", "news");
        // The lock is captured right after the broadcast, while it is still held, so the last
        // assertion can show the service released it.
        PowerManager.WakeLock lock = deliver(push("Bob", "react", "2", IMAGE));
        // The notification is posted only once the image load answers, and that load needs the
        // clock to run, so a plain check here would find nothing yet.
        run(() -> notification() != null);
        Notification note = notification();
        // The title joins the display name with the "react" type's wording; the text is the push's
        // caption, which push() always sets to "Hi".
        assertEquals("Bob reacted to your selfie", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The push carries selfie_id as the string "2", but assertOpens reads it back as an int,
        // so the content intent must hold the parsed number.
        assertOpens(shadowOf(note.contentIntent).getSavedIntent(), MainActivity.class, "notification");
        assertEquals(mContext.getString(R.string.status_react_label), note.actions[0].title);
        assertOpens(shadowOf(note.actions[0].actionIntent).getSavedIntent(), MainActivity.class, "notification_react");
        assertEquals(mContext.getString(R.string.status_like_label), note.actions[1].title);
        // The second action goes to LikeService rather than the activity, so assertOpens below
        // expects no view extra.
        Intent like = shadowOf(note.actions[1].actionIntent).getSavedIntent();
        assertOpens(like, LikeService.class, null);
        assertEquals(IMAGE, like.getStringExtra("image_url"));
        assertFalse(lock.isHeld());
    }

    @Test
    public void likePushShowsAPlainNoticeForSomeone() throws Exception {
        signUp("Ann", "news");
        // An empty display name must yield "Someone" in the title.
        deliver(push("", "like", "2", IMAGE));
        run(() -> notification() != null);
        assertEquals("Someone liked your selfie", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A like notice offers no actions at all, not an empty list.
        assertNull(notification().actions);
    }

    @Test
    public void pushesThatShowNothingStillReleaseTheWakeLock() throws Exception {
        // Three pushes that must post nothing: a selfie id that is not a number, no image, and an
        // image for selfie 9. No user is signed up in this test.
        for (Intent push : new Intent[] { push("Bob", "react", "two", IMAGE), push("Bob", "react", "2", null),
                push("Bob", "react", "9", "https://api.photos.example/v1/image/9.jpg") }) {
            PowerManager.WakeLock lock = deliver(push);
            // Each push is polled on its own until its lock drops, with the clock running so any
            // image load it started can end.
            run(() -> !lock.isHeld());
        }
        // Checked once after all three, so none of them may have posted under id 1.
        assertNull(notification());
    }

    @Test
    public void newAppVersionDropsTheOldRegistrationIdBeforeRegisteringAgain() throws Exception {
        // Stores an id under a version one below the current one, so checkRegistration sees a
        // version change.
        PreferenceUtil.getSharedPreferences(mContext).edit().putString(NotificationUtil.REGISTRATION_ID_PREFERENCE, "old-id")
                .putInt(NotificationUtil.REGISTRATION_APP_VERSION, NotificationUtil.getCurrentVersion(mContext) - 1).commit();
        NotificationUtil.checkRegistration(mContext, null);
        // Were this registration to fail, the next check must not take the old id as current.
        assertEquals("", PreferenceUtil.getString(mContext, NotificationUtil.REGISTRATION_ID_PREFERENCE, ""));
    }

    @Test
    public void pushWithoutExtrasShowsNothing() throws Exception {
        // Built without an intent and without the receiver, so no wake lock is taken and the
        // intent below carries only the action.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        assertNull(notification());
    }

    @Test
    public void notificationIsPostedWhenTheGarbageCollectorRunsDuringTheImageLoad() throws Exception {
        signUp("Ann", "news");
        // Same start as deliver, but the service is then created bare and its intent handled
        // directly, not through startCommand.
        mContext.sendOrderedBroadcast(push("Bob", "react", "2", IMAGE), null);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Starts the image load; its result waits for the clock, so nothing answers it yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the garbage collector three times, 50 ms apart, while the image load is still
        // pending. The notification must still be posted afterwards and the latest wake lock
        // released.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(50);
        }
        run(() -> notification() != null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Builds the broadcast as GCM sends it: the receive action, the app's package as category, and
     * every field as a string extra, the selfie id included.
     */
    private static Intent push(String name, String type, String selfieId, String image) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.lanratro.selfies")
                .putExtra("display_name", name).putExtra("type", type).putExtra("caption", "Hi")
                .putExtra("selfie_id", selfieId).putExtra("image", image);
    }

    /** Sends the push as GCM does and runs the service the receiver started; returns its wake lock. */
    private PowerManager.WakeLock deliver(Intent push) {
        mContext.sendOrderedBroadcast(push, null);
        // Idling lets the receiver's onReceive run and start the service; without it
        // getNextStartedService would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Flags 0 and start id 1 run the service as the system would for its first start with the
        // receiver's intent.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        return lock;
    }

    private void assertOpens(Intent intent, Class<?> component, String view) {
        assertEquals(component.getName(), intent.getComponent().getClassName());
        // A missing or unparsed selfie_id falls back to 0 and fails here.
        assertEquals(2, intent.getIntExtra("selfie_id", 0));
        // The view extra must match exactly, so for LikeService it must be absent, giving null.
        assertEquals(view, intent.getStringExtra("view"));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while nothing has been posted under id 1, which the tests' polling
        // conditions rely on.
        return shadowOf(manager).getNotification(1);
    }

    /** As await, but lets the clock run too, so delayed messages (Picasso's batches) arrive. */
    private static void run(Callable<Boolean> condition) throws Exception {
        // Each poll advances the main looper clock by 50 ms before it evaluates the condition.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }
}
