/*
 * Holds one locally stored selfie post: the raw and captioned image locations as URI strings, a
 * caption, a parent id, a channel and a type code. The static finders go through the Datastore,
 * and findAll orders by id with the newest first. The getters turn the stored strings into an
 * Android Uri or a java.io.File when asked, and getDisplayableImageUri chooses between the two
 * images.
 */
package com.lanratro.selfies.model;

import android.net.Uri;

import java.io.File;
import java.net.URI;

/**
 * A stored selfie post.
 */
public class Selfie extends Model {
    /**
     * These are type codes for the type field; a new selfie starts as TYPE_ORIGINAL.
     */
    public static final int TYPE_ORIGINAL = 1;
    public static final int TYPE_RECAPTION = 2;
    public static final int TYPE_RESELFIE = 3;

    protected String rawImage;
    protected String captionedImage;
    protected String caption;
    protected String parentId;
    protected String channel;

    protected Integer type = TYPE_ORIGINAL;

    public static ModelCursor<Selfie> findAll(Datastore datastore) {
        return datastore.query(Selfie.class, null, null, null, "id DESC");
    }

    public static Selfie findById(Datastore datastore, long selfieId)
            throws Datastore.ModelNotFound {
        return datastore.find(Selfie.class, selfieId);
    }

    public void setRawImage(String uri) {
        this.rawImage = uri;
    }

    public String getRawImage() {
        return this.rawImage;
    }

    public Uri getRawImageUri() {
        return Uri.parse(this.rawImage);
    }

    public void setCaptionedImage(String uri) {
        this.captionedImage = uri;
    }

    public String getCaptionedImage() {
        return this.captionedImage;
    }

    public Uri getCaptionedImageUri() {
        return Uri.parse(this.captionedImage);
    }

    /**
     * The choice rests on the caption alone: a non-empty caption gives the captioned image, and
     * otherwise the raw image is used even when captionedImage is set.
     */
    public Uri getDisplayableImageUri() {
        return hasCaption() ? getCaptionedImageUri() : getRawImageUri();
    }

    public void setCaption(String newCaption) {
        this.caption = newCaption;
    }

    public boolean hasCaption() {
        return ((this.caption != null) && !this.caption.isEmpty());
    }

    public String getCaption() {
        return this.caption;
    }

    public boolean hasChannel() {
        return ((channel != null) && !channel.isEmpty());
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public File getRawImageFile() {
        return getFile(this.rawImage);
    }

    public File getCaptionedImageFile() {
        return getFile(this.captionedImage);
    }

    /**
     * URI.create followed by new File(URI) needs an absolute file: URI such as "file:/data/x.jpg";
     * a content: URI or a malformed string throws IllegalArgumentException.
     */
    private File getFile(String stringUri) {
        URI uri = URI.create(stringUri);
        return new File(uri);
    }

    public boolean hasParent() {
        return this.parentId != null;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return this.parentId;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A null type counts as original, so rows that store no type read as originals.
     */
    public boolean isOriginal() {
        return (type == null) || (type == TYPE_ORIGINAL);
    }

    public boolean isRecaption() {
        return type == TYPE_RECAPTION;
    }

    public boolean isReselfie() {
        return type == TYPE_RESELFIE;
    }
}
