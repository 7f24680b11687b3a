package com.lanratro.selfies.stream.cards;

import android.content.Context;
import android.view.View;

import com.lanratro.selfies.stream.SelfieContainer;
import com.lanratro.selfies.stream.StreamSelfie;

/**
 * A Card has a View that controls its appearance and functional layout.
 */
public abstract class Card {
    /**
     * Null until a subclass constructor inflates the layout, so getView() returns null before
     * that.
     */
    protected View mView = null;
    protected final Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    /**
     * Subclasses assign mView in their constructors, so this is non-null once construction ends.
     */
    public View getView() {
        return mView;
    }
    
    /**
     * Configures the Card's view layout
     */
    public abstract void setupLayout(StreamSelfie selfie, int position);
    
    /**
     * Configures any listeners associated with the Card's view layout
     */
    public abstract void setupListeners(StreamSelfie selfie, SelfieContainer.CardListener listener, StreamSelfie parentSelfie);
}
