// Stand-in for Google Play services' GoogleCloudMessaging: register returns a registration id made from the
// package and sender ids (no push server is reached); getMessageType tells GCM message intents
// (action com.google.android.c2dm.intent.RECEIVE) from others.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Push registration and message classification.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /**
     * Registers this app for messages from the given senders.
     *
     * @return the registration id, the same for the same package and senders
     * @throws IOException when no sender is given
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("MISSING_SENDER");
        }
        return "gcm-registration:" + mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }

    /**
     * The type of a received GCM intent: its message_type extra, or {@link #MESSAGE_TYPE_MESSAGE}; null for an
     * intent that is no GCM message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
