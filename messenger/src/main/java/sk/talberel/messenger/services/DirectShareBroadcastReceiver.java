/*
 * Keeps the direct-share screen's two device lists in step with system radio broadcasts. Each
 * delivery looks up the activity-scoped DirectShareViewModel, rewrites either its peers or its
 * pairedDevices list, and then reports the combined count through activity.setDeviceCount. Wi-Fi
 * Direct peers arrive asynchronously from WifiP2pManager.requestPeers, so that list is rewritten
 * inside the callback rather than in onReceive. loadPairedDevices is public and static, so the
 * activity can run the same clear, fill and count sequence without a receiver.
 */
package sk.talberel.messenger.services;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import androidx.lifecycle.ViewModelProvider;

import hd.DirectShareViewModel;
import sk.talberel.messenger.activities.DirectShareActivity;

/**
 * Direct share's radio events: new Wi-Fi Direct peers update the nearby devices, a discovery that
 * stopped starts again, and Bluetooth turning on or off adds or drops the paired devices.
 */
public class DirectShareBroadcastReceiver extends BroadcastReceiver {

    /**
     * May be null; only the peers branch reads it, and that branch checks for null first.
     */
    private final WifiP2pManager p2pManager;
    private final WifiP2pManager.Channel p2pChannel;
    private final DirectShareActivity activity;

    public DirectShareBroadcastReceiver(WifiP2pManager p2pManager, WifiP2pManager.Channel p2pChannel, DirectShareActivity activity) {
        this.p2pManager = p2pManager;
        this.p2pChannel = p2pChannel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // ViewModelProvider keyed on the activity returns the instance the activity itself holds,
        // so changes made here are what the screen reads.
        DirectShareViewModel viewModel = new ViewModelProvider(activity).get(DirectShareViewModel.class);
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action) && p2pManager != null) {
            p2pManager.requestPeers(p2pChannel, peers -> {
                // Cleared before refilling, so each callback leaves exactly the latest peer set
                // with nothing left over from earlier broadcasts.
                viewModel.peers.clear();
                viewModel.peers.addAll(peers.getDeviceList());
                activity.setDeviceCount(viewModel.getDeviceCount());
            });
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            // A missing extra defaults to STOPPED, so it also triggers a restart when Wi-Fi P2P is
            // available.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
            if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED && activity.isWifiP2pAvailable()) {
                activity.discoverPeers();
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Any state but STATE_ON, including the turning states or a missing extra, empties the
            // paired list.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON) {
                activity.withBluetoothConnect(() -> loadPairedDevices(activity));
            } else {
                viewModel.pairedDevices.clear();
                activity.setDeviceCount(viewModel.getDeviceCount());
            }
        }
    }

    /** Needs BLUETOOTH_CONNECT from Android 12 on. */
    @SuppressWarnings("MissingPermission")
    public static void loadPairedDevices(DirectShareActivity activity) {
        DirectShareViewModel viewModel = new ViewModelProvider(activity).get(DirectShareViewModel.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        viewModel.pairedDevices.clear();
        if (adapter != null && adapter.isEnabled()) {
            viewModel.pairedDevices.addAll(adapter.getBondedDevices());
        }
        activity.setDeviceCount(viewModel.getDeviceCount());
    }
}
