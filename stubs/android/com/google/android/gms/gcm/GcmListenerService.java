/*
 * Stand-in for Google Cloud Messaging (play-services-gcm, which no registry here serves): see
 * README, "Stand-ins". Like the real service, it is started with the intent of
 * com.google.android.c2dm.intent.RECEIVE: a push arrives as that intent's extras, its sender as
 * the extra "from".
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null)
            onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {}
}
