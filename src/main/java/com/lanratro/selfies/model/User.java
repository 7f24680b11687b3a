/*
 * Plain user record, not a Model. Display name, email and user id carry JsonField names, while the
 * selfie URL and selfie id are set only through setters. toString joins the id, name, email and
 * image URL on one line.
 */
package com.lanratro.selfies.model;

import com.lanratro.selfies.util.JsonField;

public class User {

    @JsonField("display_name")
    protected String mDisplayName;

    @JsonField("email")
    protected String mEmail;

    @JsonField("selfie_user_id")
    protected Integer mUserId;

    protected String mSelfieUrl = null;

    protected Integer mSelfieId = null;

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public Integer getUserId() {
        return mUserId;
    }

    @Override
    public String toString() {
        return "User " + getUserId() + ": " + getDisplayName() + " (" + getEmail() + ") " + getImageUrl();
    }

    public String getImageUrl() {
        return mSelfieUrl;
    }

    public void setSelfieUrl(String url) {
        mSelfieUrl = url;
    }

    public void setSelfieId(Integer selfieId) {
        mSelfieId = selfieId;
    }
}
