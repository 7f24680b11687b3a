package com.lanratro.selfies.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.StreamableRequest;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.net.MultipartBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a Selfie's image as a multipart/form-data body: the file part "image" (the captioned
 * image if the selfie has a caption, else the raw one) and the fields "caption", "parent_id" and
 * "type". Subclasses add their own fields with addField before the request is queued. The reply
 * is parsed as a JSON object.
 */
public class BaseUploadRequest extends Request<JSONObject> implements StreamableRequest {
    public static final String TAG = "Selfies.BaseUploadRequest";

    private static final String IMAGE_PART = "image";
    private static final String IMAGE_CONTENT_TYPE = "image/jpeg";
    private static final String CAPTION_FIELD = "caption";
    private static final String PARENT_ID_FIELD = "parent_id";
    private static final String TYPE_FIELD = "type";

    private final Response.Listener<JSONObject> mListener;
    private final MultipartBody mBody = new MultipartBody();
    private byte[] mBodyBytes;

    /**
     * @throws java.io.FileNotFoundException if the image file to upload is missing
     */
    public BaseUploadRequest(Selfie selfie, String url, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) throws FileNotFoundException {
        super(Method.POST, url, errorListener);
        mListener = listener;

        File image = selfie.hasCaption() ? selfie.getCaptionedImageFile() : selfie.getRawImageFile();
        mBody.addPart(IMAGE_PART, image.getName(), IMAGE_CONTENT_TYPE, null, new FileInputStream(image));

        if (selfie.hasCaption()) {
            addField(CAPTION_FIELD, selfie.getCaption());
        }
        if (selfie.hasParent()) {
            addField(PARENT_ID_FIELD, selfie.getParentId());
        }
        addField(TYPE_FIELD, String.valueOf(typeOf(selfie)));
    }

    private static int typeOf(Selfie selfie) {
        if (selfie.isOriginal()) {
            return Selfie.TYPE_ORIGINAL;
        }
        return selfie.isRecaption() ? Selfie.TYPE_RECAPTION : Selfie.TYPE_RESELFIE;
    }

    /**
     * Fields must be added before the body is read.
     */
    public void addField(String key, String value) {
        mBody.addField(key, value);
    }

    @Override
    public String getBodyContentType() {
        return mBody.getContentType();
    }

    /**
     * The body can be streamed only once, because the image file stream is read as it goes.
     */
    @Override
    public InputStream getBodyStream() {
        return mBody.toInputStream();
    }

    /**
     * Reads the body stream once and keeps the bytes, for stacks that send byte arrays.
     */
    @Override
    public byte[] getBody() {
        if (mBodyBytes == null) {
            InputStream in = getBodyStream();
            try {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    mBodyBytes = out.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to read the upload body", e);
            }
        }
        return mBodyBytes;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
