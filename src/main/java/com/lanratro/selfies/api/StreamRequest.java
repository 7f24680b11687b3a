/*
 * Fetches a stream and turns the JSON response into a StreamResult by handing it to a pluggable
 * parser. Volley runs parseNetworkResponse on a worker thread, so the parser's datastore writes
 * happen there. Volley then calls deliverResponse on the main thread with the result.
 */
package com.lanratro.selfies.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrap the stream response data into an object.
 */
public class StreamRequest extends JsonRequest<StreamResult> {
    public static final String TAG = "Selfies.StreamRequest";

    public static final String URL = "https://api.selfies.example/v1/stream";

    private final Response.Listener<StreamResult> mListener;
    private final StreamParser mParser;

    /**
     * Implemented by the api StreamParser class and its reload subclass; any JSONException it
     * throws becomes a ParseError.
     */
    public interface StreamParser {
        StreamResult parse(JSONObject data) throws JSONException;
    }

    public StreamRequest(int method, String url, StreamParser parser,
            Response.Listener<StreamResult> listener, Response.ErrorListener errorListener) {
        // A null body and null listener go to the superclass; this class keeps its own listener
        // and delivers through deliverResponse.
        super(method, url, null, null, errorListener);

        mListener = listener;
        mParser = parser;
    }

    @Override
    protected void deliverResponse(StreamResult response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<StreamResult> parseNetworkResponse(NetworkResponse response) {
        Response<StreamResult> result;

        try {
            // HttpHeaderParser falls back to ISO-8859-1 when the response headers name no charset.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject json = new JSONObject(jsonString);
            result = Response.success(syncStreamSelfies(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    /**
     * Being protected, it can be overridden to sync the parsed JSON differently.
     */
    protected StreamResult syncStreamSelfies(final JSONObject response) throws JSONException {
        return mParser.parse(response);
    }
}
