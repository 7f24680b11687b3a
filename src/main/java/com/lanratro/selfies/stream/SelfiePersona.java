package com.lanratro.selfies.stream;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanratro.selfies.R;
import com.lanratro.selfies.util.Memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * SelfiePersona is a singleton class that keeps a shuffled selection of persona images in memory,
 * unless the app is running on a low memory device, and hands them out in turn.
 * <p/>
 * When no images are held in memory, the first persona resource is used instead.
 * <p/>
 * New persona images have to be registered in the PERSONA_RESOURCES array.
 */
public class SelfiePersona {
    /**
     * With zero preloaded images, getNext and getNextResource always return persona_01.
     */
    private static final int PERSONA_IN_MEMORY_LOW = 0;
    private static final int PERSONA_IN_MEMORY_NORMAL = 3;

    /**
     * There must be at least PERSONA_IN_MEMORY_NORMAL entries, or load() reads past the shuffled
     * list.
     */
    private static final Integer[] PERSONA_RESOURCES = {
            R.drawable.persona_01,
            R.drawable.persona_02,
            R.drawable.persona_03,
            R.drawable.persona_04,
            R.drawable.persona_05,
            R.drawable.persona_06,
            R.drawable.persona_07,
            R.drawable.persona_08,
            R.drawable.persona_09,
    };

    private static SelfiePersona sInstance = null;

    private final ArrayList<Drawable> mDrawables = new ArrayList<Drawable>();
    private final ArrayList<Integer> mResources = new ArrayList<Integer>();
    private int mPosition = 0;

    private SelfiePersona(Context context) {
        load(context);
    }

    private void load(Context context) {
        // If drawables haven't been loaded into memory, we load them now
        if (mDrawables.isEmpty()) {
            // depending on app's memory, we preload a few random images, or none at all
            int inMemory = Memory.isLowMemory() ? PERSONA_IN_MEMORY_LOW : PERSONA_IN_MEMORY_NORMAL;
            // The size is only an initial capacity. The list ends up holding every resource.
            ArrayList<Integer> list = new ArrayList<>(inMemory);
            list.addAll(Arrays.asList(PERSONA_RESOURCES));
            // Shuffling and then taking the first inMemory entries gives distinct random personas,
            // for example 3 of the 9.
            Collections.shuffle(list);

            for (int i = 0; i < inMemory; i++) {
                Drawable drawable = context.getResources().getDrawable(list.get(i));
                mDrawables.add(drawable);
                // mDrawables and mResources stay index-aligned, so getNext and getNextResource
                // advance one shared cursor.
                mResources.add(list.get(i));
            }
        }
    }

    /**
     * Clear the persona image cache
     */
    public void clear() {
        mDrawables.clear();
        mResources.clear();
    }

    /**
     * Loads the persona images if needed and returns the next one
     *
     * @param context get a drawable from the current app's context
     * @return Drawable of a persona
     */
    public Drawable getNext(Context context) {
        load(context);
        Drawable drawable;

        if (!mDrawables.isEmpty()) {
            // With 3 images loaded, successive calls use indexes 0, 1, 2, 0, and so on.
            drawable = mDrawables.get(mPosition++);

            if (mPosition == mDrawables.size()) {
                mPosition = 0;
            }
        } else {
            drawable = context.getResources().getDrawable(R.drawable.persona_01);
        }

        return drawable;
    }

    /**
     * Get the resource ID of the next persona image
     *
     * @param context get Android context, usually Application
     * @return next resource id
     */
    public int getNextResource(Context context) {
        int resource;

        load(context);

        if (!mDrawables.isEmpty()) {
            resource = mResources.get(mPosition++);

            if (mPosition == mResources.size()) {
                mPosition = 0;
            }
        } else {
            resource = R.drawable.persona_01;
        }

        return resource;
    }

    /**
     * Only the first call's context is used for the initial load.
     */
    public static SelfiePersona getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SelfiePersona(context);
        }

        return sInstance;
    }
}
