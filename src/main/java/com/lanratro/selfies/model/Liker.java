/*
 * A user who liked a selfie, stored in table Liker with an auto-incrementing id key; fields carry
 * JSON names and all four are columns.
 */
package com.lanratro.selfies.model;

import com.lanratro.selfies.util.JsonField;

import java.util.Date;

public class Liker extends Model {
    @JsonField("display_name")
    private String displayName = null;

    @JsonField("dt_liked")
    private Long dtLiked = null;

    @JsonField("selfie_user_id")
    private Integer selfieUserId = null;

    private String userImageUrl = null;

    /**
     * New instances start with the current time in milliseconds as the like time and a user id of
     * 0.
     */
    public Liker() {
        setTime(new Date().getTime());
        selfieUserId = 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String toString() {
        return getDisplayName();
    }

    public String getImageUrl(int size) {
        // For example size 64 gives the stored URL followed by "?size=64".
        return userImageUrl == null ? null : userImageUrl + "?size=" + size;
    }

    public void setImageUrl(String url) {
        this.userImageUrl = url;
    }

    public Long getTime() {
        return dtLiked;
    }

    public void setTime(Long time) {
        this.dtLiked = time;
    }

    public void setUserId(Integer userId) {
        this.selfieUserId = userId;
    }

    public Integer getUserId() {
        return selfieUserId;
    }
}
