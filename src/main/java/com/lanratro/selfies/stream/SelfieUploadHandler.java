/*
 * Uploads one pending selfie: fromIntent reads selfie_id from an Intent, loads the matching
 * PendingUpload from the Datastore and wraps it, and upload then hands that record to the shared
 * Api instance along with the progress listener. Lookup failures and a missing photo file are
 * rethrown as InvalidUpload, with the original exception kept as the cause.
 */
package com.lanratro.selfies.stream;

import android.content.Intent;

import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Selfie;

import java.io.FileNotFoundException;

public class SelfieUploadHandler {
    private final PendingUpload mUpload;
    private final Datastore mDatastore;

    public static SelfieUploadHandler fromIntent(Intent intent, Datastore datastore) throws InvalidUpload {
        // Yields -1 when the extra is absent; that id is still looked up, and a lookup that throws
        // ModelNotFound ends in InvalidUpload.
        long selfieId = intent.getLongExtra("selfie_id", -1);
        try {
            PendingUpload upload = datastore.find(PendingUpload.class, selfieId);
            return new SelfieUploadHandler(upload, datastore);
        } catch (Datastore.ModelNotFound e) {
            throw new InvalidUpload("PendingUpload not found for selfie id: " + selfieId, e);
        }
    }

    public SelfieUploadHandler(PendingUpload upload, Datastore datastore) {
        mUpload = upload;
        mDatastore = datastore;
    }

    public void upload(Api.UploadProgressListener progressListener) throws InvalidUpload {
        try {
            Api.getInstance().uploadSelfie(mUpload, progressListener);
        } catch (Datastore.ModelNotFound e) {
            throw new InvalidUpload("Selfie could not be found with id " + mUpload.getSelfieId(), e);
        } catch (FileNotFoundException e) {
            throw new InvalidUpload("Selfie photo not found for id: " + mUpload.getSelfieId(), e);
        }
    }

    public static class InvalidUpload extends Exception {
        /**
         * Null whenever the two-argument constructor is used, which is the constructor behind
         * every throw in this class.
         */
        public final Selfie selfie;

        public InvalidUpload(String message, Throwable cause) {
            this(message, null, cause);
        }

        public InvalidUpload(String message, Selfie selfie, Throwable cause) {
            super(message, cause);
            this.selfie = selfie;
        }
    }
}
