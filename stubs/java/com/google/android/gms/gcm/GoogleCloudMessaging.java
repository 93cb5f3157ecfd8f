// Stand-in for Google Cloud Messaging's client (play-services-gcm), whose push service can't be
// reached here: register makes up a registration id on the device, and getMessageType reads the
// type that a delivered message carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Kept for the process, so repeated registrations of one sender get the same id. */
    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Never reaches a network; the IOException is the one the real client declares. */
    public String register(String... senderIds) throws IOException {
        return packageName + ":" + TextUtils.join(",", senderIds) + ":" + INSTANCE_ID;
    }

    /** The "message_type" extra of a delivered message; a message without it is a regular one. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
