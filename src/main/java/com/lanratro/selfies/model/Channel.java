/*
 * A stored channel with a name and last-update time, plus helpers that turn free text into
 * hashtag-style names and pick display colours from resource arrays by hashing the name.
 */
package com.lanratro.selfies.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Time;

import com.lanratro.selfies.R;

@Table(name="Channel")
public class Channel extends Model {
    /**
     * Loaded from resources on first use and then shared by all instances.
     */
    private static int[] textColors = null;
    private static int[] backgroundColors = null;

    public static final char CHAR_HYPHEN = '-';
    public static final char HASHTAG_PREFIX = '#';
    /**
     * Matches the channelName field, which becomes the column of that name; static fields like
     * this one are not stored.
     */
    public static String COLUMN_CHANNEL_NAME = "channelName";

    // The date this channel was last updated at
    private long updatedAt;
    private String channelName;
    public static String CHANNELS_UPDATED = "CHANNELS_UPDATED";

    public Channel() {
    }

    public Channel(String channelName) {
        this.channelName = channelName;
    }

    public static ModelCursor<Channel> findRecent(Datastore db, long limit) {
        // Newest first by updatedAt, at most limit rows; a limit below zero returns all rows.
        return db.query(Channel.class, null, null, null, "updatedAt DESC", limit, 0);
    }

    public static String[] getDefaultChannels(Context context) {
        Resources res = context.getResources();
        return res.getStringArray(R.array.random_channels);
    }

    /**
    * Get the channel name as stored
    */
    public String getName() {
        return channelName;
    }

    /**
     * Get the sanitized, lowercased channel name prefixed with a hashtag.
     */
    public String getDisplayableName() {
        return sanitizeNameDisplayable(channelName);
    }

    public void setName(String name) {
        this.channelName = name;
    }

    public int getTextColour(Context context) {
        if (textColors == null) textColors = context.getResources().getIntArray(R.array.hash_text);
        // The same name always picks the same colour: for example a hash of -7 with five colours
        // gives 7 % 5 = 2. Requires a non-null name.
        int colour_index = Math.abs(channelName.hashCode()) % textColors.length;
        return textColors[colour_index];
    }

    public int getBackgroundColour(Context context) {
        if (backgroundColors == null) backgroundColors = context.getResources().getIntArray(R.array.hash_background);
        int colour_index = Math.abs(channelName.hashCode()) % backgroundColors.length;
        return backgroundColors[colour_index];
    }

    public String toString() {
        return getName();
    }

    public static String sanitizeNameDisplayable(String name) {
        return HASHTAG_PREFIX + sanitizeName(name);
    }

    /**
     * Sanitize the given name to a channel name. In particular:
     *   * whitespace will get replaced by hyphens
     *   * we will filter out everything that isn't a hyphen, character or number
     *   * we will lowercase everything
     */
    public static String sanitizeName(String name) {
        // Example: "My Cat!" becomes "my-cat"; each whitespace character gives its own hyphen, so
        // "a  b" becomes "a--b".
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                clean.append(CHAR_HYPHEN);
            } else if (Character.isLetterOrDigit(c) || c == CHAR_HYPHEN) {
                clean.append(Character.toLowerCase(c));
            }
        }
        return clean.toString();
    }

    /**
     * An overload taking a String, not an override of Object.equals, so it only applies where the
     * argument is typed as String; two null names count as equal.
     */
    public boolean equals(String channelName) {
        return this.channelName != null
            ? this.channelName.equals(channelName)
            : channelName == null;
    }

    public void setUpdatedAtToNow()
    {
        Time timeNow = new Time();
        timeNow.setToNow();
        // Stores the current moment as milliseconds since the epoch.
        updatedAt = timeNow.toMillis(false);
    }

    public long getUpdatedAt()
    {
        return updatedAt;
    }

    public void setUpdatedAt(long time) {
        this.updatedAt = time;
    }
}
