package com.lanratro.selfies.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class containing SharedPreference Constants and Helper Methods
 */
public class PreferenceUtil {

    // Name of the Preferences
    public static final String PREFERENCES_NAME = "com.lanratro.selfies";

    //ID of the preference that caches the username for the current signed in user
    public static final String USER_DISPLAY_NAME_PREFERENCE = "selfies_user_display_name";

    //ID of the preference that caches the image url for the current signed in user
    public static final String USER_DISPLAY_IMAGE_URL = "selfie_user_url";

    //ID of the preference that caches the token for the current signed in user
    public static final String USER_TOKEN_PREFERENCE = "selfies_user_token";

    //ID of the preference that caches the user_id for the current signed in user
    public static final String USER_ID_PREFERENCE = "selfies_user_id";

    //ID of the preference that caches the id of the user's stream
    public static final String USER_STREAM_ID_PREFERENCE = "selfies_stream_id";

    //ID of the preference that caches the user's stream type
    public static final String USER_STREAM_TYPE_PREFERENCE = "selfies_stream_type";

    //ID of the preference that caches whether the current signed in user has uploaded a selfie
    public static final String UPLOADED_PREFERENCE = "selfies_uploaded";

    /**
     * Set once the friend sync screen has been shown. Read by hasSeenFriendSync.
     */
    public static final String SEEN_FRIEND_SYNC_PREFERENCE = "seen_friend_sync";

    /**
     * Holds the identifier of the selected menu item, or nothing when no item is stored.
     */
    public static final String SELECTED_MENU_ITEM_PREFERENCE = "selected_menu_item";

    //ID of the preference that identifies whether this is the first launch or not
    public static final String LAUNCHED_PREFERENCE = "launched";
    /**
     * This is a mutable static. While it is true, isFirstLaunch also leaves LAUNCHED_PREFERENCE
     * unwritten.
     */
    public static boolean SKIP_FIRST_LAUNCH_CHECK = false; // When true, isFirstLaunch always reports false

    /**
     * Every helper here reads and writes this one private preferences file.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reading has a side effect: the launch is recorded, so only the first call ever returns true,
     * and later calls return false.
     */
    public static boolean isFirstLaunch(SharedPreferences prefs) {
        boolean isFirstLaunch = false;
        if(!SKIP_FIRST_LAUNCH_CHECK) {
            isFirstLaunch = !prefs.getBoolean(LAUNCHED_PREFERENCE, false);
            PreferenceUtil.setLaunched(prefs);
        }
        return isFirstLaunch;
    }

    public static boolean isFirstLaunch(Context context) {
        return isFirstLaunch(getSharedPreferences(context));
    }

    /**
     * Mark that the user has launched the experience and this isn't the first.
     */
    public static void setLaunched(SharedPreferences prefs) {
        // commit() writes synchronously, so the flag is stored before this returns.
        prefs.edit().putBoolean(LAUNCHED_PREFERENCE, true).commit();
    }

    /**
     * Mark that the user has launched the experience and this isn't the first.
     */
    public static void setLaunched(Context context) {
        setLaunched(getSharedPreferences(context));
    }

    /**
     * Stays true until setFirstSelfieUploaded is called.
     */
    public static boolean isFirstSelfie(Context context) {
        SharedPreferences prefs = PreferenceUtil.getSharedPreferences(context);
        return !prefs.getBoolean(UPLOADED_PREFERENCE, false);
    }

    public static boolean hasPublishedFirstSelfie(Context context) {
        return !isFirstSelfie(context);
    }

    public static void setFirstSelfieUploaded(Context context) {
        PreferenceUtil.getSharedPreferences(context).edit().putBoolean(UPLOADED_PREFERENCE, true).commit();
    }

    /*
     * Helpers
     */
    public static boolean hasUserIdentity(Context context) {
        String userToken = getUserToken(context);
        String userId = getUserId(context);
        return userToken != null && userId != null;
    }

    public static String getUserDisplayName(Context context) {
        return PreferenceUtil.getString(context, USER_DISPLAY_NAME_PREFERENCE, null);
    }

    public static boolean hasUserDisplayName(Context context) {
        return getUserDisplayName(context) != null;
    }

    public static void setUserDisplayName(Context context, String name) {
        setString(context, USER_DISPLAY_NAME_PREFERENCE, name);
    }

    public static void setUserImageUrl(Context context, String url) {
        setString(context, USER_DISPLAY_IMAGE_URL, url);
    }

    public static String getUserImageUrl(Context context) {
        return PreferenceUtil.getString(context, USER_DISPLAY_IMAGE_URL, null);
    }

    public static String getUserToken(Context context) {
        return PreferenceUtil.getString(context, USER_TOKEN_PREFERENCE, null);
    }

    public static String getUserId(Context context) {
        return PreferenceUtil.getString(context, USER_ID_PREFERENCE, null);
    }

    /**
     * Only userId is checked. Both null and the literal text "null" are rejected. userToken is
     * stored as the user token even when it is null, in which case hasUserIdentity stays false.
     */
    public static void setUserIdentity(Context context, String userToken, String userId) {
        if (userId == null || userId.equals("null")) {
            throw new RuntimeException("User id is null");
        }

        SharedPreferences prefs = PreferenceUtil.getSharedPreferences(context);
        // Both values are written in one commit, so neither is stored without the other.
        prefs.edit().putString(PreferenceUtil.USER_TOKEN_PREFERENCE, userToken)
                    .putString(PreferenceUtil.USER_ID_PREFERENCE, userId)
                    .commit();
    }

    public static String getSelectedMenuItem(Context context) {
        SharedPreferences prefs = PreferenceUtil.getSharedPreferences(context);
        return prefs.getString(PreferenceUtil.SELECTED_MENU_ITEM_PREFERENCE, null);
    }

    public static void setSelectedMenuItem(Context context, String identifier) {
        SharedPreferences prefs = PreferenceUtil.getSharedPreferences(context);
        prefs.edit().putString(PreferenceUtil.SELECTED_MENU_ITEM_PREFERENCE, identifier).commit();
    }

    public static boolean hasSeenFriendSync(Context context) {
        SharedPreferences prefs = PreferenceUtil.getSharedPreferences(context);
        return prefs.getBoolean(PreferenceUtil.SEEN_FRIEND_SYNC_PREFERENCE, false);
    }

    public static void setHasSeenFriendSync(Context context) {
        SharedPreferences prefs = PreferenceUtil.getSharedPreferences(context);
        prefs.edit().putBoolean(PreferenceUtil.SEEN_FRIEND_SYNC_PREFERENCE, true).commit();
    }

    /**
     * These generic accessors use the same preferences file as the named keys, so a key passed
     * here can collide with one of the constants above.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(key, value).commit();
    }
}
