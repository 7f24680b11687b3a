package com.lanratro.selfies.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A convenience class to build a valid multipart/form-data request body.
 * <p/>
 * You can add multiple fields and parts; see {@link #addField(String, String)} and {@link
 * #addPart(String, String, String, String, InputStream)}). Build the request body by passing the
 * return value of {@link #getContentType()} to <pre>setRequestProperty(“Content-Type”, “return
 * value”)</pre> and {@link #toInputStream()} to <pre>[HttpUriRequest].setEntity(new
 * InputStreamEntity([return value], -1))</pre>.
 * <p/>
 * The only encoding this supports is UTF-8.
 */
public class MultipartBody {
    /**
     * Only UTF-8 is used for URL-encoding keys and filenames. Every Java platform must support it.
     */
    private static final String ENCODING = "UTF-8";
    public static final String MULTIPART_ENCODING = "multipart/form-data";

    /**
     * A new random boundary per instance. Every part delimiter and the closing delimiter are built
     * from this same value, so it must not change once parts are read.
     */
    protected UUID mBoundary = UUID.randomUUID();
    private List<Part> mParts = new ArrayList<Part>();

    public static String contentType(final String boundary) {
        return MULTIPART_ENCODING + "; boundary=" + boundary;
    }

    /**
     * Form-URL-encodes the input, so a space becomes '+' and non-ASCII characters become %XX UTF-8
     * escapes. Only field keys and filenames go through this; field values and file keys are
     * written as given.
     */
    public static String encode(final String input) {
        try {
            return URLEncoder.encode(input, ENCODING);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this path is not expected to run.
            throw new RuntimeException("Could not encode Multipart data", e);
        }
    }

    public String getContentType() {
        return contentType(mBoundary.toString());
    }

    public void addField(String key, String value) {
        addPart(new FieldPart(key, value));
    }

    public void addPart(String key, String filename, String contentType, String encoding, InputStream stream) {
        addPart(new FilePart(key, filename, contentType, encoding, stream));
    }

    /**
     * @param part multipart part to add to the body.
     */
    public void addPart(Part part) {
        mParts.add(part);
    }

    public UUID getBoundary() {
        return mBoundary;
    }

    /**
     * Return the body of the multipart/form-data request as an InputStream, which should be assigned to the request's
     * InputStreamEntity.
     * <p/>
     *
     * @return input stream containing the request body.
     */
    public InputStream toInputStream() {
        // Room for one stream per part plus the closing delimiter.
        List<InputStream> streams = new ArrayList<InputStream>(mParts.size() + 1);

        for (Part part : mParts) {
            // Parts are written in the order they were added. Each part's stream starts with its
            // own CRLF and delimiter line.
            streams.add(part.getInputStream());
        }

        // add an extra delimiter to the end of the body to finish up the multipart body
        String epilogue = "\r\n--" + mBoundary.toString() + "--";
        // The closing delimiter is the boundary followed by "--". Without it the receiver cannot
        // tell the last part has ended.
        streams.add(new ByteArrayInputStream(epilogue.getBytes()));

        // The streams are read one after another, and each is closed once it is exhausted.
        return new SequenceInputStream(Collections.enumeration(streams));
    }

    /**
     * Encapsulating class for fields and files in the multipart body.
     */
    interface Part {
        /**
         * Return InputStream with content to appear in multipart body.
         *
         * @return InputStream
         */
        public InputStream getInputStream();
    }

    /**
     * Representation of a File attached to the multipart body.
     */
    private class FilePart implements Part {
        private final String mKey;
        private final String mFilename;
        private final String mContentType;
        private final String mEncoding;
        private final InputStream mStream;

        /**
         * The stream is only stored here. It is read when the body from toInputStream() is
         * consumed.
         */
        FilePart(String key, String filename, String contentType, String encoding, InputStream stream) {
            mKey = key;
            mFilename = filename;
            mContentType = contentType;
            mEncoding = encoding;
            mStream = stream;
        }

        @Override
        public InputStream getInputStream() {
            // The delimiter is preceded by CRLF. For the first part this leaves an empty line
            // before the first boundary, which multipart parsing treats as preamble.
            String header = "\r\n--" + mBoundary.toString() + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + mKey + "\""
                    + "; filename=\"" + encode(mFilename) + "\"\r\n" + "Content-Type: " + mContentType
                    + "\r\n";

            // A null encoding leaves the Content-Transfer-Encoding header out.
            if (mEncoding != null) {
                header += "Content-Transfer-Encoding: " + mEncoding + "\r\n";
            }

            // extra space required to delimit the field/value part of the message body from the message.
            header += "\r\n";

            // Header bytes come first, then the caller's stream as-is.
            return new SequenceInputStream(new ByteArrayInputStream(header.getBytes()), mStream);
        }
    }

    /**
     * Representation of a field attached to the multipart body.
     */
    private class FieldPart implements Part {
        final String mKey;
        final String mValue;

        FieldPart(String key, String value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public InputStream getInputStream() {
            // Only the key is URL-encoded. The value follows the blank line unchanged.
            String part = "\r\n--" + mBoundary.toString() + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + encode(mKey) + "\""
                    + "\r\n\r\n"
                    // extra space here is required to delimit the field/value part of
                    // the request from the rest of the body. ^^^^
                    + mValue;

            return new ByteArrayInputStream(part.getBytes());
        }
    }
}
