/*
 * Drives UndoBarController against a view inflated from the undo bar layout and records each
 * listener callback as a string in mCalls, so the tests can check how many callbacks fired and
 * which ones. Time moves only on Robolectric's main looper clock, measured against the hide delay
 * read from resources, so the tests never wait in real time. One test taps the undo button and
 * expects exactly one undo and no done, even after twice the delay. The other expects nothing one
 * millisecond before the delay ends and exactly one done after it.
 */
package com.lanratro.selfies.widget;

import com.lanratro.selfies.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanratro.selfies.R;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * A deleted selfie shows the undo bar: undo restores it, and only the end of the delay makes the
 * delete final.
 */
public class UndoBarControllerTest extends AppTestCase {
    /**
     * Each callback appends "undo <token>" or "done <token>", so a size of 1 rules out both a
     * repeated callback and undo and done both firing.
     */
    private final List<String> mCalls = new ArrayList<String>();
    private final UndoBarController.UndoListener mListener = new UndoBarController.UndoListener() {
        @Override
        public void onUndo(Serializable token) {
            mCalls.add("undo " + token);
        }

        @Override
        public void onDone(Serializable token) {
            mCalls.add("done " + token);
        }
    };
    private View mBar;
    private UndoBarController mController;

    @Before
    public void setUp() {
        // Inflated with no parent, so the bar stands alone and the tests read its state only
        // through its visibility and child views.
        mBar = LayoutInflater.from(mContext).inflate(R.layout.widget_undobar, null);
        mController = new UndoBarController(mBar);
    }

    @Test
    public void undoRestoresOnceAndNeverFinishes() {
        mController.showUndoBar(true, "Selfie deleted", mListener, "s1");
        assertEquals(View.VISIBLE, mBar.getVisibility());
        assertEquals("Selfie deleted",
                ((TextView) mBar.findViewById(R.id.undobar_message)).getText().toString());

        mBar.findViewById(R.id.undobar_button).performClick();
        // Idling for twice the delay gives any timed finish the chance to run; the test then
        // requires that only the undo was recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hideDelay() * 2L));

        assertEquals(View.GONE, mBar.getVisibility());
        assertEquals(1, mCalls.size());
        assertEquals("undo s1", mCalls.get(0));
    }

    @Test
    public void timeoutFinishesOnce() {
        mController.showUndoBar(true, "Selfie deleted", mListener, "s1");
        // With a delay of, say, 5000 ms, the clock stops at 4999 ms, one millisecond short, where
        // no callback may have fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hideDelay() - 1));
        assertEquals(0, mCalls.size());

        // A further full delay brings the clock to 9999 ms in that example, well past the 5000 ms
        // mark, so exactly one done is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hideDelay()));
        assertEquals(View.GONE, mBar.getVisibility());
        assertEquals(1, mCalls.size());
        assertEquals("done s1", mCalls.get(0));
    }

    private int hideDelay() {
        // Read from the resource rather than written into the test, so the timings follow whatever
        // value the app is built with.
        return mContext.getResources().getInteger(R.integer.undobar_hide_delay);
    }
}
