package com.lanratro.selfies.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Static helpers for fading drawables and view alpha.
 */
public class AnimationUtil {
    
    /**
     * Fade the new final drawable into the image view, using a fallback display if the image view is not 
     * already holding an image
     * 
     * @param imageView the view to place the new drawable into
     * @param newDrawable the final drawable with which to fill the image view
     * @param fallbackDrawable the drawable to fade in if the image view is currently empty
     * @param transitionTime # of milliseconds in which to fade between the two drawables
     */
    public static void fadeDrawableIntoImageView(
            ImageView imageView, 
            Drawable newDrawable, 
            Drawable fallbackDrawable, 
            int transitionTime
        ) {
        // Two layers: index 0 is faded out, index 1 is faded in.
        Drawable[] firstLayers = new Drawable[2];
        // If there is already an image, use that as the first drawable; otherwise use the fallbackDrawable
        Drawable currentImage = getCurrentDrawable(imageView); 
        // A running transition is unwrapped to its last layer. Each fade then starts from the
        // image the previous fade was heading to, and TransitionDrawables are never nested.
        firstLayers[0] = ((currentImage == null) ? fallbackDrawable : currentImage);
        firstLayers[1] = newDrawable; 
        TransitionDrawable transitionDrawable = new TransitionDrawable(firstLayers);
        imageView.setImageDrawable(transitionDrawable);
        // Layer 1 fades in over layer 0 within transitionTime milliseconds.
        transitionDrawable.startTransition(transitionTime);
    }    
    
    public static void fadeInAndOut(View view, float alphaStart, float alphaEnd,int duration) {
        // A repeat count of 1 plays forward once, then back once.
        fadeInAndOut(view, alphaStart, alphaEnd, duration, 1);
    }
    
    public static void fadeInAndOut(View view, float alphaStart, float alphaEnd,int duration, int repeatCount) {
        AlphaAnimation fade = new AlphaAnimation(alphaStart, alphaEnd);
        fade.setDuration(duration);
        // With REVERSE and fillAfter, the final alpha is alphaStart for odd repeat counts and
        // alphaEnd for even ones.
        fade.setFillAfter(true);
        fade.setRepeatMode(Animation.REVERSE);
        fade.setRepeatCount(repeatCount);
        view.startAnimation(fade);
    }
    
    /**
     * Get the currently displayed drawable for this ImageView. This has two parts. First, we get
     * the view's current drawable. If this drawable is a TransitionDrawable, then we ask it for the 
     * "final" drawable in the list of drawables. This will be either the last drawable it received to fade into, 
     * or the last drawable it already completed fading into. 
     * 
     * @param imageView the view active in the drawable transition on which this method is called
     * @return Drawable the image the view is intended to display
     */
    private static Drawable getCurrentDrawable(ImageView imageView) {
        Drawable currentDrawable = imageView.getDrawable();
        if (currentDrawable instanceof TransitionDrawable) {
            TransitionDrawable transitionDrawable = ((TransitionDrawable) currentDrawable);
            int nLayers = transitionDrawable.getNumberOfLayers();
            // The last layer is the target of the transition. A drawable built by this class has 2
            // layers, so this is index 1.
            currentDrawable = transitionDrawable.getDrawable(nLayers - 1);
        }
        return currentDrawable;
    }
}
