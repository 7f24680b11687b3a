/*
 * Holds one user's public profile. Its setters tidy the input and its getters supply fallbacks.
 * The Twitter handle is stored without '@' and the website without a scheme, so getTwitterUri and
 * getWebsiteUri can each prepend their own base once. A null or empty display name is replaced by
 * a localised placeholder string.
 */
package com.lanratro.selfies.model;

import android.content.Context;
import android.net.Uri;

import com.lanratro.selfies.R;
import com.lanratro.selfies.util.JsonField;

/**
 * Profile contains information about a user.
 */
public class Profile extends Model {
    private static final String TWITTER_BASE = "http://twitter.com/";

    @JsonField("display_name")
    private String displayName = null;

    @JsonField("selfie_count")
    private Integer selfieCount = 0;

    @JsonField("likes_count")
    private Integer likesCount = 0;

    @JsonField("twitter")
    private String twitter = null;

    @JsonField("website")
    private String website = null;

    @JsonField("avatar")
    private String avatar = null;

    private Integer reactionCount = 0;
    private String relationType = "none";

    public void setDisplayName(String name) {
        displayName = name;
    }

    /**
     * The Context is used only when the name is null or empty; in that case the text of
     * R.string.display_name_empty is returned instead.
     */
    public String getDisplayName(Context context) {
        if ((displayName == null) || (displayName.isEmpty())) {
            return context.getString(R.string.display_name_empty);
        } else {
            return displayName;
        }
    }

    public Integer getSelfieCount() {
        return selfieCount;
    }

    public Integer getLikesCount() {
        return likesCount;
    }

    public Integer getReactionCount() {
        return reactionCount;
    }

    public boolean hasAvatar() {
        return ((avatar != null) && !avatar.isEmpty());
    }

    /**
     * Builds the URL by plain concatenation, so a width of 64 gives the avatar string followed by
     * "?size=64".
     */
    public String getAvatar(int width) {
        return avatar + "?size=" + width;
    }

    public boolean hasTwitter() {
        return ((twitter != null) && !twitter.isEmpty());
    }

    public boolean hasWebsite() {
        return ((website != null) && !website.isEmpty());
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitterHandle) {
        twitter = twitterHandle.replace("@", "");
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String url) {
        website = url.replace("http://", "");
        website = website.replace("https://", "");
    }

    public Uri getTwitterUri() {
        return Uri.parse(TWITTER_BASE + twitter);
    }

    public Uri getWebsiteUri() {
        return Uri.parse("http://" + website);
    }

    /**
     * Only the exact string "friend" is true; the default "none" and any other value give false.
     */
    public boolean isFollowing() {
        return relationType.equals("friend");
    }

    public void setRelation(String relation) {
        this.relationType = relation;
    }
}
