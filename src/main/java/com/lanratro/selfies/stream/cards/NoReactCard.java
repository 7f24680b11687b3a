/*
 * Shows the react card's layout in a fixed, non-interactive form: it runs the parent's layout
 * setup, then replaces the tagline with a fixed string and hides both action buttons and the
 * separator.
 */
package com.lanratro.selfies.stream.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanratro.selfies.R;
import com.lanratro.selfies.stream.StreamSelfie;

public class NoReactCard extends ReactCard {
    
    private final View mSeparator;
    
    public NoReactCard(LayoutInflater inflater, ViewGroup parent, Context context) {
        super(inflater,parent,context);
        
        mSeparator = getView().findViewById(R.id.separator);
    }

    @Override
    public void setupLayout(StreamSelfie selfie, int position) {
        super.setupLayout(selfie, position);        
        mTagline.setText(mContext.getString(R.string.recaption_max_react));
        // INVISIBLE rather than GONE keeps the hidden views' space, so the card keeps the parent's
        // layout and size.
        mRecaptionButton.setVisibility(View.INVISIBLE);
        mReselfieButton.setVisibility(View.INVISIBLE);
        mSeparator.setVisibility(View.INVISIBLE);
    }
}
