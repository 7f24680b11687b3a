package com.lanratro.selfies.api;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Selfie;

import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Upload a Selfie for the current user or a new user.
 */
public class UploadSelfieRequest extends BaseUploadRequest implements Api.AuthorizableRequest {
    public static final String TAG = "Selfies.UploadSelfieRequest";
    public static final String URL = "https://api.selfies.example/v1/upload-image-user";

    private static final String USER_ID_FIELD = "user_id";
    private static final String CHANNEL_FIELD = "channel_name";
    private static final String NONCE_FIELD = "nonce";
    /**
     * A 60 second timeout with zero retries means a slow upload is never re-sent. The 2.0 backoff
     * multiplier only scales retries, so it does not apply.
     */
    private static final int REQUEST_TIMEOUT = 60000;
    private static final int REQUEST_RETRIES = 0;
    private static final float REQUEST_BACKOFF = 2.0f;

    private String mUserToken;
    private String mUserId;
    private final PendingUpload mUpload;
    private Api.UploadProgressListener mProgressListener;
    private Selfie mSelfie;

    /**
     * Upload a file.
     *
     * This could either be a new user (user is created and selfie is posted with this request) or
     * an update to an existing user.
     *
     * @param upload object describing the upload
     * @param selfie Selfie being uploaded
     * @param listener request success listener
     * @param errorListener request error listener
     * @param progressListener listener for progress of the upload
     * @throws java.io.FileNotFoundException if the file to upload is missing
     */
    public UploadSelfieRequest(PendingUpload upload, Selfie selfie, Response.Listener<JSONObject> listener,
        Response.ErrorListener errorListener, Api.UploadProgressListener progressListener)
                    throws FileNotFoundException {

        // urlForUpload has to be static because nothing of this instance can be used before the
        // super call returns.
        super(selfie, urlForUpload(upload), listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, REQUEST_RETRIES, REQUEST_BACKOFF));

        mUpload = upload;
        mProgressListener = progressListener;
        mSelfie = selfie;

        // A first selfie creates the user, so it carries the display name and Google token in
        // place of a bearer token.
        if (upload.isFirstSelfie()) {
            addField("display_name", upload.getDisplayName());
            addField("google_token", upload.getToken());
        }

        addField(NONCE_FIELD, upload.getNonce());

        if (selfie.hasChannel()) {
            addField(CHANNEL_FIELD, selfie.getChannel());
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A first selfie is sent without user headers because no account exists yet. Every other
        // upload needs setAuthToken to have supplied a token, or AuthFailureError is thrown.
        return (mUpload.isFirstSelfie()) ? Api.noUserHeaders() : getAuthHeaders();
    }

    @Override
    public String getBodyContentType() {
        // Volley asks for the content type when it starts writing the request, so this serves as
        // the start hook. That happens off the main thread, so the callback is posted to the main
        // looper.
        signalUploadStarted();
        return super.getBodyContentType();
    }

    private void signalUploadStarted() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // mProgressListener is not checked here and must be non-null.
                mProgressListener.onUploadStarted(mSelfie);
            }
        });
    }

    /**
     * Auth headers.
     *
     * @return headers including Bearer auth token
     * @throws com.android.volley.AuthFailureError if there is no auth token
     */
    private Map<String, String> getAuthHeaders() throws AuthFailureError {
        if (mUserToken == null) {
            throw new AuthFailureError("Missing bearer token");
        }
        return Api.authHeaders(mUserToken);
    }

    /**
     * Accepts an auth token for the current user.
     *
     * @param token current user auth token
     * @param userId current user id
     */
    @Override
    public void setAuthToken(String token, String userId) {
        mUserToken = token;
        mUserId = userId;

        // user_id is added as a form field only here, because the id is known only once the token
        // is set.
        addField(USER_ID_FIELD, userId);
    }

    /**
     * Returns the URL to be used for uploading a Selfies image.
     *
     * @param upload details of the Upload
     * @return URL as a String
     */
    public static String urlForUpload(PendingUpload upload) {
        String url;

        // A first selfie goes to the new-user endpoint; all other uploads go to URL.
        if (upload.isFirstSelfie()) {
            url = "https://api.selfies.example/v1/new-selfie-user";
        } else {
            url = UploadSelfieRequest.URL;
        }

        return url;
    }
}
