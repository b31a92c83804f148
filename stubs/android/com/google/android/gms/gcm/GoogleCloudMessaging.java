/*
 * Stand-in for Google Cloud Messaging (play-services-gcm, which no registry here serves): see
 * README, "Stand-ins". There is no push service here: the registration token is made on this
 * device, once per process.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return token;
    }
}
