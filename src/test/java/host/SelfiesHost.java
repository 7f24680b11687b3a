package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanratro.selfies.BrowseActivity;
import com.lanratro.selfies.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.ApiStandIn;

/**
 * The host that starts Selfies the way Android does, under Robolectric: the API stand-in, a device
 * with a Google account, the launcher intent for MainActivity (or a tapped share link for
 * BrowseActivity, from -Dselfies.link), then the main looper and the network until the stream has
 * loaded. It prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfiesHost {

    @Test
    public void start() throws Exception {
        ApiStandIn.start();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(System.getProperty("selfies.account", "you@example.com"), "com.google"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Intent next = shadowOf(main.get()).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        if (next != null) {
            System.out.println("On top: " + next.getComponent().getShortClassName()
                    + " (is_first_launch=" + next.getBooleanExtra("is_first_launch", false) + ")");
        }
        run(main.get());
        print(main.get());

        String link = System.getProperty("selfies.link");
        if (link != null && !link.isEmpty()) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, view).setup().get();
            Intent forwarded = shadowOf(browse).getNextStartedActivity();
            System.out.println("\nLink " + link + " opens " + (forwarded == null ? "nothing" : forwarded.getComponent().getShortClassName()));
            if (forwarded != null) {
                main.newIntent(forwarded);
                run(main.get());
                print(main.get());
            }
        }
    }

    /** Lets the main looper, the background tasks and the network run for a while. */
    private static void run(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + Long.getLong("selfies.wait", 6000);
        while (System.currentTimeMillis() < end) {
            // The host's clock moves with the real one, so delayed messages run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + (activity.getActionBar() != null && activity.getActionBar().isShowing() ? activity.getActionBar().getTitle() : "(no action bar)"));
        View root = activity.getWindow().getDecorView();
        printLists(root, "");
    }

    /** Prints each list in the window (the drawer's too), a line per row with the row's visible texts. */
    private static void printLists(View view, String indent) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            ListAdapter adapter = list.getAdapter();
            String name = list.getId() == View.NO_ID ? "list" : view.getResources().getResourceEntryName(list.getId());
            System.out.println(indent + "[" + name + "] " + (adapter == null ? 0 : adapter.getCount()) + " rows");
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder texts = new StringBuilder();
                collectTexts(adapter.getView(i, null, list), texts);
                System.out.println(indent + "  - " + texts.toString().trim());
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printLists(group.getChildAt(i), indent);
            }
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
