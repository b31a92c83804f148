/*
 * Reports each received broadcast to its listener as connected or not. The intent's contents are
 * not read; the answer comes from ApiClient.isNetworkAvailable at the moment of delivery.
 */
package sk.talberel.messenger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sk.talberel.messenger.api.ApiClient;

/**
 * Registered by a screen for CONNECTIVITY_ACTION; tells it whether a network is now connected.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    public interface NetworkReceiverInterface {
        void onNetworkStatusChange(boolean isConnected);
    }

    private NetworkReceiverInterface listener;

    public NetworkBroadcastReceiver(NetworkReceiverInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onNetworkStatusChange(ApiClient.isNetworkAvailable());
    }
}
