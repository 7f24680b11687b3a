package com.lanratro.selfies.stream.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratro.selfies.LikeService;
import com.lanratro.selfies.R;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.stream.SelfieContainer;
import com.lanratro.selfies.stream.SelfiePersona;
import com.lanratro.selfies.stream.SelfiePreloader;
import com.lanratro.selfies.stream.SelfieView;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.PicassoTools;
import com.lanratro.selfies.util.PreferenceUtil;
import com.lanratro.selfies.util.TimeSince;
import com.lanratro.selfies.widget.ChannelTextView;
import com.squareup.picasso.RequestCreator;

/**
 * Card for one selfie: image, like, share, tagline, time, channel and actions menu.
 */
public class SelfieCard extends Card {
    
    /**
     * Milliseconds the like button stays disabled after a tap, so a second tap can't toggle again
     * at once.
     */
    private static final int LIKE_DELAY = 1000;
    
    private final ImageButton mActionsButton;
    private final Button mLikeButton;
    private final ImageView mSelfieImage;
    private final Button mShareButton;
    private final View mShadowView;
    private final TextView mTagline;
    private final ChannelTextView mChannelName;
    private final TextView mTimeSince;
    
    public SelfieCard(LayoutInflater inflater, ViewGroup parent, Context context) {
        super(context);
        
        mView = inflater.inflate(R.layout.stream_selfie, parent, false);
        
        mTimeSince = (TextView) mView.findViewById(R.id.timeSince);
        mShadowView = mView.findViewById(R.id.shadow);
        mShareButton = (Button) mView.findViewById(R.id.shareButton);
        mSelfieImage = (ImageView) mView.findViewById(R.id.selfie_image);
        mLikeButton = (Button) mView.findViewById(R.id.likeButton);
        mActionsButton = (ImageButton) mView.findViewById(R.id.selfie_button_actions);
        mTagline = (TextView) mView.findViewById(R.id.tagline);
        mChannelName = (ChannelTextView) mView.findViewById(R.id.channel);
        
        // Sized once at construction, not per setupLayout call.
        setImageDimensions(mSelfieImage);
     }
    
    /**
     * Configures the Card's view layout
     */
    @Override
    public void setupLayout(StreamSelfie selfie, int position) {
        setTagline(mTagline, selfie, position);
        setImage(mSelfieImage, selfie);
        setLikeButton(mLikeButton, selfie.isLiked(), selfie.getLikeTotal());
        mTimeSince.setText(TimeSince.get(mContext, selfie.getUpdatedAt()));
        // Raises the shadow above its sibling views so it draws over the image.
        mShadowView.bringToFront();

        Channel channel = selfie.getChannel();
        if (channel != null) {
            mChannelName.setChannel(channel);
        } else {
            mChannelName.unsetChannel();
        }
        
        // Make the channel name translucent on cards after the first one.
        if (position > 0) {
            // 127 of 255 is about half opacity. A card reused at position 0 is opaque again.
            mChannelName.getBackground().setAlpha(127);
        } else {
            mChannelName.getBackground().setAlpha(255);
        }
    }
    
    /**
     * Configures any listeners associated with the Card view
     */
    @Override
    public void setupListeners(final StreamSelfie selfie, final SelfieContainer.CardListener listener, final StreamSelfie parentSelfie) {
        final Button likeButton = mLikeButton;
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Captured before the like request so onFailed can restore the prior state.
                // showLikeStatus changes only the button, not the selfie.
                final boolean originalStatus = selfie.isLiked();
                
                // Show the new status right away.
                showLikeStatus((Button) v, selfie);
                
                // Disable the like button for a moment before it can be clicked again.
                likeButton.setEnabled(false);
                likeButton.setClickable(false);
                // new Handler() binds to the looper of the thread running onClick, so the
                // re-enable runs on that same thread after LIKE_DELAY.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        likeButton.setEnabled(true);
                        likeButton.setClickable(true);
                    }
                },LIKE_DELAY);
                if (listener != null) {
                    listener.onLike(selfie,new LikeService.LikeListener() {
                        @Override
                        public void onFailed(StreamSelfie selfie) {
                            Toast failedLike = Toast.makeText(mContext, mContext.getString(R.string.failed_like), Toast.LENGTH_SHORT);
                            failedLike.show();
                            
                            // Reset the like button to the state prior to the click. LikeService
                            // has already restored the selfie's like total.
                            setLikeButton((Button) v, originalStatus, selfie.getLikeTotal());
                        }
                    });
                }
            }
        });
        
        mShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Shares the image URL at the same width that setImage loads.
                    listener.onShare(selfie, selfie.getImageUrl(SelfieView.getImageWidth(mContext)), v);
                }
            }
            
        });
        
        // Route the time and tagline to the details and profile views. 
        View.OnClickListener linkClicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves both views and dispatches on the view id.
                switch(view.getId()) {
                    case R.id.timeSince:
                        listener.onShowDetails(selfie);
                        break;
                    case R.id.tagline:
                        listener.onSelectUser(selfie.getUserId(),selfie);
                        break;
                }
            }
        };
        mTimeSince.setOnClickListener(linkClicker);
        mTagline.setOnClickListener(linkClicker);
        
        mChannelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChannel(selfie);
                }
            }
        });
        
        // Integer.parseInt throws NumberFormatException for null as well as non-numeric text, so
        // both map to -1.
        int userId;
        try{
            userId = Integer.parseInt(PreferenceUtil.getUserId(mContext));
        } catch (NumberFormatException e) {
            userId = -1;
        }
        // Only positive user IDs enable the actions menu.
        if (userId > 0) {
            // A rebound card may have hidden the button while there was no user id.
            mActionsButton.setVisibility(View.VISIBLE);
            mActionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onShowActions(selfie,parentSelfie, v);
                    }
                }
            });
        } else {
            // If no user ID, hide the actions menu. 
            mActionsButton.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Sets the tagline's text according to the card position
     * 
     * @param tagline the view to fill
     * @param itemToShow the selfie to show
     * @param position of the selfie within cards
     */
    private void setTagline(TextView tagline, StreamSelfie itemToShow, int position) {
        String tag;
        // Position 0 uses the share wording and later positions use the react wording.
        if (position == 0) {
            tag = String.format(mContext.getString(R.string.tagline_share_selfie),itemToShow.getDisplayName(mContext));
        } else {
            tag = String.format(mContext.getString(R.string.tagline_react_to_selfie),itemToShow.getDisplayName(mContext));
        }
        // The format strings may carry HTML markup. SPANNABLE stores the result as a Spannable.
        tagline.setText(Html.fromHtml(tag),TextView.BufferType.SPANNABLE);
    }
    
    private void setImage(ImageView selfieImage, StreamSelfie itemToShow) {
        SelfiePersona persona = SelfiePersona.getInstance(mContext);
        SelfiePreloader loader = SelfiePreloader.getInstance();
        Drawable preloaded = loader.getDrawable(itemToShow);
        if (preloaded != null) {
            // Clear the Picasso request for this view, since the loader is giving
            // an already-loaded image.
            PicassoTools.getPicasso(mContext).cancelRequest(selfieImage);
            // The image is present in the Preloader, so use it to set drawable.
            selfieImage.setImageDrawable(preloaded);
        } else {
            // The preloader doesn't have the image, so fetch it from the web.
            RequestCreator picassoRequest = PicassoTools.getPicasso(mContext)
                    .load(itemToShow.getImageUrl(SelfieView.getImageWidth(mContext)));                
            // The placeholder shows while loading, and ic_disconnected shows if the load fails.
            picassoRequest.placeholder(persona.getNext(mContext))
                .error(R.drawable.ic_disconnected);

            picassoRequest.into(selfieImage);
        }
    }
    
    private void setLikeButton(Button likeButton, boolean isLiked, int likeCount) {
        // Show the appropriate text based on the number of likes.
        String likeText;
        // Zero shows the plain label instead of a count.
        if (likeCount==0) {
            likeText = mContext.getResources().getString(R.string.status_like_label);
        } else {
            // likeCount is passed twice: once to pick the plural form and once as the format
            // argument.
            likeText = mContext.getResources().getQuantityString(R.plurals.numberOfLikes, likeCount,likeCount);
        }
        likeButton.setText(likeText);
        
        // Set button to selected if the current user has liked this selfie.
        likeButton.setSelected(isLiked);
    }
    
    
    private void setImageDimensions(ImageView selfieImage) {
        ViewGroup.LayoutParams layout = selfieImage.getLayoutParams();
        // Without layout params the image is left at its layout size. The params are changed in
        // place, before the view is laid out.
        if (layout != null) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            layout.width = dm.widthPixels;
            layout.height = dm.widthPixels;
        }
    }
    
    /**
     * Toggles the button's display state. Currently, this means updating the number of likes and toggling selected state. 
     * 
     * @param likeButton
     * @param selfie
     */
    private void showLikeStatus(Button likeButton, StreamSelfie selfie) {
        // Shows the toggled state without changing the selfie. For example, not liked with 3 likes
        // shows 4 and selected. Liked with 0 stays clamped at 0.
        boolean newStatus = ! selfie.isLiked();
        int likeCountChange = (newStatus) ? 1 : -1;
        int newLikeCount = Math.max(0, selfie.getLikeTotal() + likeCountChange);
        setLikeButton(likeButton, newStatus, newLikeCount);
    }
}
