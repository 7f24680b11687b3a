/*
 * Uploads the contact email addresses in a cursor as hashes in one POST together with the user id.
 * Each address is prefixed, lower-cased, SHA-256 hashed and hex-encoded, then added as one more
 * repeat of the same form parameter. setAuthToken must be called before the request runs, because
 * getHeaders refuses to go on without a token and getBody reads the user id it stores. The cursor
 * is read again in full each time Volley asks for the body, and this class never closes it.
 */
package com.lanratro.selfies.api;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class EmailUploadRequest extends JsonObjectRequest implements Api.AuthorizableRequest {
    public static final String TAG = "Selfies.EmailUploadRequest";
    public static final String URL = "https://api.photos.example/v1/emails";
    private static final String DIGEST_TYPE = "SHA-256";
    private static final String PARAM = "email[]";
    private static final String EQUALS = "=";
    private static final String AMPERSAND = "&";
    private static final String EMAIL_PREFIX = "mailto://";
    /**
     * Must expose the Email.DATA column; if it doesn't, getBody throws a RuntimeException.
     */
    private final Cursor mEmailCursor;
    private String mToken;
    private String mUserId;

    EmailUploadRequest(Cursor emailCursor, Response.Listener<JSONObject> listener,
        Response.ErrorListener errorListener) {
        super(Method.POST, URL, null, listener, errorListener);

        mEmailCursor = emailCursor;
    }

    @Override public void setAuthToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    @Override public Map<String, String> getHeaders() throws AuthFailureError {
        if (mToken == null) {
            throw new AuthFailureError("Missing bearer token");
        }
        return Api.authHeaders(mToken);
    }

    @Override public byte[] getBody() {
        String enc = getParamsEncoding();
        try {
            MessageDigest digest = MessageDigest.getInstance(DIGEST_TYPE);
            // The body starts with the user id pair. Each row then adds an ampersand and, if it
            // has an address, a hashed email pair, so a row with a null address adds only the
            // ampersand.
            StringBuilder body = new StringBuilder("user_id" + EQUALS + mUserId);

            int emailIndex = mEmailCursor.getColumnIndexOrThrow(Email.DATA);
            // The encoded parameter name and equals sign are built once and reused for every row.
            String params = Util.encodeString(PARAM, enc) + EQUALS;

            // Reads every row from the first, also when Volley builds the body again for a retry.
            mEmailCursor.moveToPosition(-1);
            while (mEmailCursor.moveToNext()) {
                body.append(AMPERSAND);
                digest.reset();
                String email = mEmailCursor.getString(emailIndex);
                if (email != null) {
                    // Lower-casing before hashing gives differently cased copies of one address
                    // the same hash, whatever the device's locale.
                    email = EMAIL_PREFIX + email.toLowerCase(Locale.ROOT);
                    // SHA-256 yields 32 bytes, which become 64 hex characters.
                    char[] hash = bytesToHex(digest.digest(email.getBytes()));
                    String hex = Util.encodeString(hash, enc);
                    body.append(params).append(hex);
                }
            }
            // Converts the assembled string to bytes in the request's params encoding.
            return body.toString().getBytes(enc);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(
                "Unable to read email column index", e); // Low probability, only if there is an issue with the code above...
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Ecoding not supported " + enc, e); // Not going to happen
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Algorithm not supported "+DIGEST_TYPE, e); // Not gonna happen
        }
    }

    @Override public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }


    /**
     * Converts the bytes to lowercase hex characters
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first. Masking with 0xFF maps a negative byte
     * into 0 to 255 so the shift gives a valid table index. For example, byte -81 gives v = 175; v
     * >>> 4 = 10 picks 'a', and v & 0x0F = 15 picks 'f', giving "af".
     */
    public static char[] bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0, i = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[i++] = hexArray[v >>> 4];
            hexChars[i++] = hexArray[v & 0x0F];
        }
        return hexChars;
    }
}
