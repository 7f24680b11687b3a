/*
 * Builds a square card from the recaption layout, with a tagline formatted with the selfie's
 * display name and two buttons that pass recaption and reselfie clicks to a card listener. The
 * constructor inflates the view and caches its child views. setupLayout fills those views and
 * setupListeners wires the clicks. Both can run again when the card is bound to another selfie.
 */
package com.lanratro.selfies.stream.cards;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanratro.selfies.R;
import com.lanratro.selfies.stream.SelfieContainer;
import com.lanratro.selfies.stream.StreamSelfie;

public class ReactCard extends Card {
    
    protected final FrameLayout mLayout;
    protected final TextView mTagline;
    protected final Button mRecaptionButton;
    protected final Button mReselfieButton;
    
    public ReactCard(LayoutInflater inflater, ViewGroup parent, Context context) {
        super(context);
        
        // Passing the parent with false gives the view the parent's layout parameters without
        // attaching it to the parent.
        mView = inflater.inflate(R.layout.stream_selfie_recaption, parent, false);
         mLayout = (FrameLayout)mView.findViewById(R.id.react_screen);
         mTagline = (TextView) mView.findViewById(R.id.responder);
         mRecaptionButton = (Button) mView.findViewById(R.id.recaption);
         mReselfieButton =(Button) mView.findViewById(R.id.reselfie);
    }
    
    public void setupLayout(StreamSelfie selfie, int position) {
        // Limit the initial card's height to be square.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // This sets a minimum height, not a fixed one: on a 1080-pixel-wide screen the card is at
        // least 1080 pixels tall, and it may grow taller.
        mLayout.setMinimumHeight(dm.widthPixels);
                
        // Set the "responder" text to include the name that was tagged in the previous Selfie.
        String recaptionString = String.format(mContext.getString(R.string.recaption_responder),selfie.getDisplayName(mContext));
        mTagline.setText(recaptionString);
    }
    
    public void setupListeners(final StreamSelfie selfie, 
            final SelfieContainer.CardListener listener, 
            final StreamSelfie parentSelfie)
    {
        mRecaptionButton.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) {
                // A null listener makes the button do nothing; the listener is checked at click
                // time, not when it is set.
                if (listener != null) {
                    listener.onRecaption(selfie);
                }
            }
        });
        
        mReselfieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onReselfie(selfie);
                }
            }
        });
    }
}
