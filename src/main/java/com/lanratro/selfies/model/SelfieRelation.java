/*
 * Records this user's relation to another user (blocked, friend or none) in the SelfieStatus
 * table, keyed by that user's id, behind a static SparseArray cache. getStatusForUser loads the
 * cache from every row on its first call. After that it returns either the cached object or a new
 * unsaved one with no relation. setBlocked and setFriend first call setNoRelation, which deletes
 * the row and resets the row id, then set the status and save, which inserts the row again and
 * caches it.
 */
package com.lanratro.selfies.model;

import android.util.SparseArray;

import com.lanratro.selfies.util.JsonField;

import java.util.Random;

/**
 * SelfieRelation contains the relationship to another user: friend, blocked or none.
 */
@Table(
        name = "SelfieStatus",
        primaryKey = "selfieUserId",
        primaryKeyAttributes = "LONG PRIMARY KEY"
)
public class SelfieRelation extends Model {
    private static final String STATUS_BLOCKED = "block";
    private static final String STATUS_FRIEND = "friend";
    /**
     * The empty string means no relation; hasNoRelation relies on it through isEmpty.
     */
    private static final String STATUS_NO_RELATION = "";
    /**
     * Loaded once from every stored row on first lookup. After that it is updated only by
     * saveRelation and setNoRelation; before it, they leave it to that load.
     */
    private static SparseArray<SelfieRelation> sCache = null;

    private static final String[] sBlockImages = {
            "easteregg_01",
            "easteregg_02",
            "easteregg_03",
            "easteregg_04"
    };

    @JsonField("selfie_user_id")
    private Integer selfieUserId = null;

    @JsonField("status")
    private String status = STATUS_NO_RELATION;

    public SelfieRelation() {
    }

    public SelfieRelation(int userId) {
        this.selfieUserId = userId;
    }

    public void setUserId(int userId) {
        this.selfieUserId = userId;
    }

    /**
     * Unboxes selfieUserId, so an object built with the no-argument constructor and never given an
     * id throws NullPointerException here.
     */
    public int getUserId() {
        return this.selfieUserId;
    }

    public boolean isBlocked() {
        return this.status.equals(STATUS_BLOCKED);
    }

    public boolean hasNoRelation() {
        return this.status.isEmpty();
    }

    public static SelfieRelation getStatusForUser(int userId) {
        Datastore datastore = Datastore.getInstance();

        if (sCache == null) {
            sCache = new SparseArray<SelfieRelation>();
            ModelCursor<SelfieRelation> cursor = datastore.query(SelfieRelation.class, null, null, null, null);
            while (cursor.moveToNext()) {
                SelfieRelation status = cursor.getModel();
                sCache.put(status.getUserId(), status);
            }
            cursor.close();
        }

        SelfieRelation relation;
        // A user with no stored row gets a fresh object that is bound to the datastore but neither
        // saved nor cached, so each call returns a new object until a relation is saved.
        if (sCache.indexOfKey(userId) < 0) {
            relation = new SelfieRelation(userId);
            relation.setDatastore(datastore);
        } else {
            relation = sCache.get(userId);
        }

        return relation;
    }

    /**
     * Clearing first deletes any old row and resets the row id, so the save that follows inserts a
     * new row rather than updating one.
     */
    public void setBlocked() {
        setNoRelation();
        this.status = STATUS_BLOCKED;
        saveRelation();
    }

    public void setFriend() {
        setNoRelation();
        this.status = STATUS_FRIEND;
        saveRelation();
    }

    private void saveRelation() {
        this.setDatastore(Datastore.getInstance());
        this.save();
        if (sCache != null) {
            sCache.put(this.getUserId(), this);
        }
    }

    public void setNoRelation() {
        Datastore datastore = Datastore.getInstance();
        // Deletes by user id rather than by row id, so this also works on objects that
        // getStatusForUser created without loading a row.
        datastore.delete(SelfieRelation.class, "selfieUserId=?", new String[]{this.getUserId() + ""});
        // The row is gone, so the next save inserts it again.
        setRowId(NEW_ID);
        if (sCache != null) {
            sCache.remove(this.getUserId());
        }
        this.status = STATUS_NO_RELATION;
    }

    /**
     * Picks one of the four drawable names at random on each call, so repeated calls can return
     * different images.
     */
    public String getBlockedImage() {
        return "android.resource://com.lanratro.selfies/drawable/" +
                sBlockImages[new Random().nextInt(sBlockImages.length)];
    }

    public boolean isFriend() {
        return this.status.equals(STATUS_FRIEND);
    }

    public String getRelationType() {
        return status;
    }
}
