/*
 * Wraps a stored stream selfie and its reactions, which are rows of the same type whose parentId
 * holds this selfie's image id. getCaptions loads those reactions lazily, first from a
 * process-wide cache keyed by id and otherwise from the datastore, and toggleDeleted rewrites
 * their deleted flag in bulk. Like state is read from Like rows once and then tracked in memory.
 * Image and share URLs are built from the stored ids, and the share id encodes both user and
 * selfie so the static decoders can split it back.
 */
package com.lanratro.selfies.stream;

import android.content.ContentValues;
import android.content.Context;
import android.util.LruCache;

import com.lanratro.selfies.R;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Like;
import com.lanratro.selfies.model.Model;
import com.lanratro.selfies.model.ModelCursor;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.model.VirtualField;
import com.lanratro.selfies.util.JsonField;
import com.lanratro.selfies.util.PreferenceUtil;

import java.io.Serializable;

public class StreamSelfie extends Model implements Serializable {
    public static final String TAG = "Selfies";
    private static final String SELFIE_BASE_URL = "http://share.example/i";
    private static final String STREAM_BASE_URL = "http://share.example/s";
    public static final int DEFAULT_SIZE = 1024;
    /**
     * Shared by every instance, it maps a selfie id to its loaded reaction list, holds at most 20
     * lists and drops the least recently used one.
     */
    private static LruCache<Integer, SelfieReactions> sLruCache = new LruCache<>(20);

    @JsonField("selfie_user_id")
    protected String selfieUserId;

    @JsonField("caption")
    protected String caption;

    @JsonField("channel_name")
    protected String channelName;

    @JsonField("display_name")
    protected String displayName;

    @JsonField("selfie_image_id")
    protected String selfieImageId;

    @JsonField("image_url")
    protected String imageUrl;

    @JsonField("likes_total")
    protected Integer likesTotal;

    @JsonField("is_deleted")
    protected boolean isDeleted;

    @JsonField("updated_at")
    protected Long updatedAt;

    /**
     * Image id of the selfie this one reacts to; null marks a top-level selfie.
     */
    protected String parentId;

    @VirtualField
    private SelfieReactions mCaptions = null;
    protected boolean isStale;
    protected boolean isMain;

    /**
     * Null for a selfie stored outside any stream; queryCaptions then matches only reactions that
     * also have no stream.
     */
    protected String streamId;

    @VirtualField private boolean isLiked = false;
    @VirtualField private boolean isLikedLoaded = false;

    /**
     * The id is matched as text against selfieImageId; throws ModelNotFound when no row matches.
     */
    public static StreamSelfie findBySelfieId(Datastore datastore, int selfieId) throws Datastore.ModelNotFound {
        return datastore.findFirst(StreamSelfie.class, "selfieImageId = ?", new String[] { Integer.toString(selfieId) }, null);
    }

    public static StreamSelfie findFirstByUser(Datastore datastore, String userId) throws Datastore.ModelNotFound {
        return datastore.findFirst(StreamSelfie.class, "selfieUserId = ?", new String[] { userId }, null);
    }

    /**
     * Selects reactions to this selfie that are not deleted and belong to the same stream, oldest
     * update first. isDeleted is compared as the text String.valueOf(false), the same form
     * toggleDeletedChildren writes.
     */
    private ModelCursor<StreamSelfie> queryCaptions() {
        // A selfie that only a permalink fetch stored belongs to no stream.
        if (this.streamId == null) {
            return getDatastore().query(StreamSelfie.class, null, "parentId=? AND isDeleted=? AND streamId IS NULL", new String[]{this.selfieImageId, String.valueOf(false)}, "updatedAt ASC");
        }
        return getDatastore().query(StreamSelfie.class, null, "parentId=? AND isDeleted=? AND streamId=?", new String[]{this.selfieImageId, String.valueOf(false), this.streamId}, "updatedAt ASC");
    }

    /**
     * On a miss it reads every matching row, closes the cursor and stores the list, so later
     * datastore changes show only after eviction or clearCache.
     */
    private void fetchCaptions() {
        // The key is this selfie's own id, the parentId the query matches. A reaction's own
        // (usually empty) list never takes its parent's place.
        mCaptions = sLruCache.get(this.getId());
        if (mCaptions == null) {
            mCaptions = new SelfieReactions();
            ModelCursor<StreamSelfie> cur = queryCaptions();
            while (cur.moveToNext()) {
                StreamSelfie selfie = cur.getModel();
                if (!selfie.isDeleted()) {
                    mCaptions.add(selfie);
                }
            }
            cur.close();
            sLruCache.put(this.getId(), mCaptions);
        }
    }

    /**
     * Empties the shared reaction cache for all selfies.
     */
    public static void clearCache() {
        sLruCache.evictAll();
    }

    /**
     * Drops only this instance's reference; the next getCaptions reuses the shared cache entry if
     * one exists and queries the datastore only otherwise.
     */
    public void resetCaptions() {
        mCaptions = null;
    }

    public boolean hasCaptions() {
        return !getCaptions().isEmpty();
    }

    /**
     * The first call may hit the datastore; after a load, the returned list is the same object
     * held in the shared cache.
     */
    public SelfieReactions getCaptions() {
        if (mCaptions == null) {
            fetchCaptions();
        }

        return mCaptions;
    }

    public void setCaptions(SelfieReactions captions) {
        mCaptions = captions;
    }

    /**
     * Searches the list already held, matching by id, and returns null when none matches; it does
     * not load, so getCaptions must have run first.
     */
    public StreamSelfie getCaption(Integer id) {
        StreamSelfie found = null;
        for (StreamSelfie captions: mCaptions) {
            if (captions.getId().equals(id)) {
                found = captions;
                break;
            }
        }
        return found;
    }

    public void setNotStale() {
        this.isStale = false;
    }

    public boolean hasParent() {
        return this.parentId != null;
    }

    public void setMain(boolean main) {
        this.isMain = main;
    }

    public boolean isMain() {
        return this.isMain;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Falls back to the selfie's own id when it has no parent, so a top-level selfie counts as its
     * own parent.
     */
    public Integer getParentId() {
        if (this.parentId == null) {
            return Integer.parseInt(this.selfieImageId);
        }
        return Integer.parseInt(this.parentId);
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getImageUrl() {
        return getImageUrl(DEFAULT_SIZE);
    }

    /**
     * Returns null without an image; for a blocked author, the relation's replacement image
     * whatever the size; otherwise the stored URL with a size query, e.g. size 512 appends
     * ?size=512.
     */
    public String getImageUrl(int size) {
        String url;
        if (this.imageUrl == null) {
            url = null;
        } else {
            SelfieRelation status = SelfieRelation.getStatusForUser(getUserId());
            if (status.isBlocked()) {
                url = status.getBlockedImage();
            } else {
                url = this.imageUrl + "?size=" + size;
            }
        }
        return url;
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

    public void setId(Integer selfieId) {
        this.selfieImageId = selfieId.toString();
    }

    /**
     * Parses the stored text id; setId stores the number back as text.
     */
    public Integer getId() {
        return Integer.valueOf(this.selfieImageId);
    }

    public String getCaption() {
        return this.caption;
    }

    public String getImageId() {
        return this.selfieImageId;
    }

    public Integer getUserId() {
        return Integer.parseInt(this.selfieUserId);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * A user id that fails to parse skips the self check and falls through to the stored name, or
     * to the placeholder for a null or empty name.
     */
    public String getDisplayName(Context context) {
        try {
            if (this.getUserId().equals(Integer.valueOf(PreferenceUtil.getUserId(context)))) {
                return context.getString(R.string.display_name_yourself);
            }
        } catch (NumberFormatException e) { }

        return (this.displayName == null || this.displayName.isEmpty())
                ? context.getResources().getString(R.string.display_name_empty)
                : this.displayName;
    }

    @Override
    public String toString() {
        // Calls getCaptions, so printing may load reactions from the datastore.
        return "Selfie " + this.selfieImageId + " " + getCaptions().size();
    }

    public Long getUpdatedAt() {
        return this.updatedAt;
    }

    public Integer getLikeTotal() {
        return this.likesTotal;
    }

    /**
     * Looked up once per instance; after that, like() and unlike() keep it.
     */
    public boolean isLiked() {
        if (!this.isLikedLoaded) {
            Datastore ds = Datastore.getInstance();
            try {
                ds.find(Like.class, this.getId().intValue());
                this.isLiked = true;
            } catch (Datastore.ModelNotFound e) {
                this.isLiked = false;
            }
            this.isLikedLoaded = true;
        }

        return this.isLiked;
    }

    /**
     * Changes the in-memory count and the cached isLiked value; the Like rows are not touched.
     */
    public void like() {
        // Unboxes likesTotal, which therefore must not be null.
        this.likesTotal++;
        this.isLiked = this.isLikedLoaded = true;
    }

    public void unlike() {
        this.likesTotal--;
        this.isLiked = false;
        this.isLikedLoaded = true;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Flips only this object's flag in memory, then writes the new state to every row whose
     * parentId is this selfie's id.
     */
    public void toggleDeleted() {
        isDeleted = !isDeleted();
        toggleDeletedChildren(isDeleted);
    }

    private void toggleDeletedChildren(boolean isDeleted) {
        ContentValues values = new ContentValues();
        values.put("isDeleted", String.valueOf(isDeleted));
        getDatastore().updateAll(StreamSelfie.class, values, "parentId=?", new String[]{this.selfieImageId});
        resetCaptions();
    }

    public boolean isOwner(int userId) {
        return getUserId() == userId;
    }

    /**
     * Returns null for a missing or empty name, and a new Channel on every call otherwise.
     */
    public Channel getChannel() {
        if (this.channelName == null || this.channelName.isEmpty()) {
            return null;
        } else {
            return new Channel(this.channelName);
        }
    }

    public String getIndividualUrl() {
        return SELFIE_BASE_URL + getEncodedId(getId());
    }

    public String getStreamUrl() {
        return STREAM_BASE_URL + getEncodedId(getId());
    }

    /**
     * The user id in base 35 uses only the digits 0-9 and a-y, so the letter z cannot occur in it
     * and serves as the separator; the selfie id follows in base 36. E.g. user 35 and selfie 36
     * give 10z10.
     */
    private String getEncodedId(long id) {
        String userIdString = Integer.toString(getUserId(), 35);
        String selfieId = Long.toString(id, 36);
        return userIdString + "z" + selfieId;
    }

    /**
     * True for a top-level selfie, where getParentId returns its own id, and for a parentId of 0.
     */
    public boolean isOriginal() {
        return getId().equals(getParentId()) || getParentId() == 0;
    }

    public static Integer getUserFromEncoding(String selfiesId) {
        // we have to strip off the beginning s or i to get the userId
        String[] strings = selfiesId.substring(1).split("z", 2);
        int userId;
        if (strings.length == 2) {
            try {
                userId = Integer.parseInt(strings[0], 35);
            } catch (NumberFormatException e) {
                userId = 0;
            }
        } else {
            userId = 0;
        }
        return userId;
    }

    public static Integer getSelfieFromEncoding(String selfiesId) {
        // No prefix is stripped, since only the text after the first z is read, in base 36; e.g.
        // i10z10 gives 36, and a missing or unparsable part gives 0.
        String[] strings = selfiesId.split("z", 2);

        int selfieId;
        if (strings.length == 2) {
            try {
                selfieId = Integer.parseInt(strings[1], 36);
            } catch (NumberFormatException e) {
                selfieId = 0;
            }
        } else {
            selfieId = 0;
        }
        return selfieId;
    }
}
