package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request that updates the user profile details.
 */
public class UpdateUserRequest extends JsonObjectRequest implements Api.AuthorizableRequest {
    public static final String TAG = "Selfies.Api";

    public static final String URL = "https://api.selfies.example/v1/update-selfie-user";
    public static final String DISPLAY_NAME_FIELD = "display_name";
    public static final String GOOGLE_TOKEN_FIELD = "google_token";
    public static final String USER_ID_FIELD = "user_id";
    public static final String EMAIL_FIELD = "email";
    public static final String GCM_REGISTRATION_ID_FIELD = "gcm_registration_id";

    private static final JSONObject EMPTY_BODY = new JSONObject();

    private String mUserToken;
    private String mUserId;
    /**
     * Each of these is optional; a null value leaves its field out of the body.
     */
    private final CharSequence mUsername;
    private final CharSequence mGoogleToken;
    private final CharSequence mGcmId;

    /**
     * Creates a request that updates the user profile details or credentials.
     *
     * @param username user name
     * @param googleToken google token
     * @param gcmId GCM registration id
     * @param listener success listener
     * @param errorListener error listener
     */
    public UpdateUserRequest(CharSequence username, CharSequence googleToken, CharSequence gcmId,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        // The empty JSON body only satisfies the superclass; getBody builds the form data actually
        // sent.
        super(Method.POST, URL, EMPTY_BODY, listener, errorListener);

        mUsername = username;
        mGoogleToken = googleToken;
        mGcmId = gcmId;
    }

    /**
     * Creates a request that updates the user profile details or credentials.
     *
     * @param username user name
     * @param googleToken google token
     * @param listener success listener
     * @param errorListener error listener
     */
    public UpdateUserRequest(CharSequence username, CharSequence googleToken,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The GCM id is left null here, so no gcm_registration_id field is sent.
        this(username, googleToken, null, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        // Must match the form-encoded bytes from getBody rather than the JSON type the superclass
        // declares.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    /**
     * Accepts an auth token for the current user.
     *
     * @param token current user auth token
     * @param userId current user id
     */
    @Override public void setAuthToken(String token, String userId) {
        mUserToken = token;
        mUserId = userId;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Fails before sending when setAuthToken has not supplied a token.
        if (mUserToken == null) {
            throw new AuthFailureError("Missing bearer token");
        }
        return Api.authHeaders(mUserToken);
    }

    @Override
    public byte[] getBody() {
        Map<String,String> params = new HashMap<String,String>();
        // user_id comes from setAuthToken and is always put; the remaining fields are added only
        // when non-null.
        params.put(USER_ID_FIELD, mUserId);

        if (mUsername != null) {
            // toString turns any CharSequence, such as an editable text buffer, into a plain
            // String for encoding.
            params.put(DISPLAY_NAME_FIELD, mUsername.toString());
        }

        if (mGoogleToken != null) {
            params.put(GOOGLE_TOKEN_FIELD, mGoogleToken.toString());
        }

        if (mGcmId != null) {
            params.put(GCM_REGISTRATION_ID_FIELD, mGcmId.toString());
        }

        return Util.encodeParameters(params, getParamsEncoding());
    }
}
