package com.lanratro.selfies.widget;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanratro.selfies.R;

import java.io.Serializable;

/**
 * Shows an undo bar for one pending action. Undo hides the bar and calls onUndo; otherwise the
 * action is made final with onDone exactly once: when the hide delay ends, when another action
 * replaces it, or when the bar's view leaves its window (the host fragment's view is going away,
 * while the fragment still has its activity).
 */
public class UndoBarController {
    private final View mBarView;
    private final TextView mMessageView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mHideDelay;

    private UndoListener mListener;
    private Serializable mToken;

    public interface UndoListener {
        void onUndo(Serializable token);
        void onDone(Serializable token);
    }

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public UndoBarController(View undoBarView) {
        mBarView = undoBarView;
        mMessageView = (TextView) undoBarView.findViewById(R.id.undobar_message);
        mHideDelay = undoBarView.getResources().getInteger(R.integer.undobar_hide_delay);

        Button undoButton = (Button) undoBarView.findViewById(R.id.undobar_button);
        undoButton.setText(R.string.action_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undo();
            }
        });

        undoBarView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                finish();
            }
        });
        mBarView.setVisibility(View.GONE);
    }

    /**
     * @param immediate show at once instead of fading in
     */
    public void showUndoBar(boolean immediate, CharSequence message, UndoListener listener,
            Serializable token) {
        finish();
        mListener = listener;
        mToken = token;
        mMessageView.setText(message);

        mBarView.animate().cancel();
        mBarView.setVisibility(View.VISIBLE);
        if (immediate) {
            mBarView.setAlpha(1f);
        } else {
            mBarView.setAlpha(0f);
            mBarView.animate().alpha(1f);
        }
        mHandler.postDelayed(mHideRunnable, mHideDelay);
    }

    private void undo() {
        UndoListener listener = mListener;
        Serializable token = mToken;
        clear();
        if (listener != null) {
            listener.onUndo(token);
        }
    }

    /**
     * Makes the pending action final, if there is one.
     */
    private void finish() {
        UndoListener listener = mListener;
        Serializable token = mToken;
        clear();
        if (listener != null) {
            listener.onDone(token);
        }
    }

    private void clear() {
        mHandler.removeCallbacks(mHideRunnable);
        mListener = null;
        mToken = null;
        mBarView.setVisibility(View.GONE);
    }
}
