package com.lanratro.selfies.model;

import java.util.UUID;

/**
 * A PendingUpload is a chance to recover uploads that have not finished uploading
 * to the server-side. Each PendingUpload row is connected to a locally stored Selfie
 * and will transmit the contents of that Selfie to the server. The number of retries
 * that have been attempted is recorded on the PendingUpload.
 */
@Table(
        name = "PendingUpload",
        primaryKey = "selfie_row_id",
        primaryKeyAttributes = "INTEGER PRIMARY KEY"
)
public class PendingUpload extends Model {
    public static final String TAG = "Selfies.Datastore";

    /**
     * We use the row ID of the Selfie record to track <code>PendingUpload</code>s.
     */
    private Integer selfie_row_id;

    /** UUID used to uniquely identify this pending upload to the server */
    private String nonce;

    /**
     * Only the very first selfie carries a token and display name.
     */
    private String token;
    private String displayName;

    private Integer retries;

    /**
     * Newest first, ordered by the Selfie row id that serves as this table's key.
     */
    public static ModelCursor<PendingUpload> findAll(Datastore datastore) {
        return datastore.query(PendingUpload.class, null, null, null, "selfie_row_id DESC");
    }

    public static PendingUpload getForSelfie(Datastore datastore, Selfie selfie)
            throws Datastore.ModelNotFound {
        // The Selfie's row id is the primary key, so there is at most one pending upload per
        // Selfie. Throws ModelNotFound when none is queued.
        return datastore.find(PendingUpload.class, selfie.getRowId());
    }

    /**
     * Starts at zero so bumpRetry can increment without unboxing a null.
     */
    public PendingUpload() {
        this.retries = 0;
    }

    /**
     * A nonce is generated only when none is set and is saved at once, so a stored nonce is kept
     * rather than replaced.
     */
    @Override
    public void afterInitialize() {
        if (this.nonce == null) {
            this.nonce = UUID.randomUUID().toString();
            this.save();
        }
    }

    /**
     * True only when both token and display name are set. Only the four-argument queue sets them.
     */
    public boolean isFirstSelfie() {
        return (this.token != null) && (this.displayName != null);
    }

    /**
     * Each bump is persisted immediately.
     */
    public void bumpRetry() {
        this.retries++;
        this.save();
    }

    public int getRetryCount() {
        return retries;
    }

    /**
     * Deletes by selfie_row_id, which must be set or toString throws NullPointerException.
     */
    public void delete(Datastore datastore) {
        datastore.delete(PendingUpload.class, "selfie_row_id=?",
                new String[]{this.selfie_row_id.toString()});
    }

    public Integer getSelfieId() {
        return selfie_row_id;
    }

    public void setSelfieId(Integer selfieId) {
        this.selfie_row_id = selfieId;
    }

    /**
     * intValue keeps only the low 32 bits, so the id must fit in an int.
     */
    public void setSelfieId(Long selfieId) {
        this.selfie_row_id = selfieId.intValue();
    }

    public String getToken() {
        return token;
    }

    /**
     * The token must not be null, because toString is called on it.
     */
    public void setToken(CharSequence token) {
        this.token = token.toString();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(CharSequence displayName) {
        this.displayName = displayName.toString();
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * The Selfie id is set before save so the row is written under that key.
     */
    public static PendingUpload queue(Datastore datastore, long selfieId) {
        PendingUpload pendingUpload = datastore.create(PendingUpload.class);
        pendingUpload.setSelfieId(selfieId);
        pendingUpload.save();
        // create() already inserted the row under an automatic key; save() moved it to selfieId.
        pendingUpload.setRowId(selfieId);
        return pendingUpload;
    }

    public static PendingUpload queue(Datastore datastore, long selfieId, CharSequence displayName,
                                      String token) {
        PendingUpload pendingUpload = datastore.create(PendingUpload.class);
        pendingUpload.setSelfieId(selfieId);
        pendingUpload.setDisplayName(displayName);
        pendingUpload.setToken(token);
        pendingUpload.save();
        pendingUpload.setRowId(selfieId);
        return pendingUpload;
    }
}
