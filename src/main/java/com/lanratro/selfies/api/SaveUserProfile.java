/*
 * Sends a user's profile to the server as a form-encoded POST. setAuthToken must run before Volley
 * sends the request. getHeaders then builds the bearer headers from the stored token, and getBody
 * writes the stored user id plus the profile's optional twitter and website values.
 */
package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanratro.selfies.model.Profile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SaveUserProfile extends JsonObjectRequest implements Api.AuthorizableRequest {
    private static final String URL = "https://api.selfies.example/v1/save-selfie-profile";
    private static final String USER_ID_FIELD = "user_id";
    private static final String TWITTER = "twitter";
    private static final String WEBSITE = "website";
    /**
     * Passed to the superclass only to satisfy its constructor; the body actually sent comes from
     * getBody below.
     */
    private static final JSONObject EMPTY_BODY = new JSONObject();

    private String mUserToken;
    private String mUserId;
    private Profile mProfile;

    /**
     * Create request.
     *
     * @param profile updated user profile data
     * @param listener success listener
     * @param errorListener error listener
     */
    public SaveUserProfile(Profile profile,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, EMPTY_BODY, listener, errorListener);

        mProfile = profile;
    }

    @Override
    public String getBodyContentType() {
        // Matches the form encoding that getBody produces with the same params encoding.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override public void setAuthToken(String token, String userId) {
        mUserToken = token;
        mUserId = userId;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (mUserToken == null) {
            // Volley hands this error to the error listener, so a request that was never given a
            // token fails instead of going out without auth headers.
            throw new AuthFailureError("Missing bearer token");
        }
        return Api.authHeaders(mUserToken);
    }

    @Override
    public byte[] getBody() {
        Map<String,String> params = new HashMap<String,String>();
        params.put(USER_ID_FIELD, mUserId);
        // A twitter or website value the profile lacks is left out of the form entirely rather
        // than sent empty.
        if (mProfile.hasTwitter()) {
            params.put(TWITTER, mProfile.getTwitter());
        }

        if (mProfile.hasWebsite()) {
            params.put(WEBSITE, mProfile.getWebsite());
        }

        return Util.encodeParameters(params, getParamsEncoding());
    }
}
