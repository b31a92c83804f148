/*
 * Registered for MMS broadcasts, but onReceive takes no action on any intent it gets.
 */
package sk.talberel.messenger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MMSBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "MMSBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // do nothing..
    }
}
