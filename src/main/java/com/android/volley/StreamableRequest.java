package com.android.volley;

import java.io.InputStream;

/**
 * Interface for requests that support uploading a streamable request body.
 */
public interface StreamableRequest {
    /**
     * Supplies the request body as a stream to upload.
     */
    public InputStream getBodyStream();
}
