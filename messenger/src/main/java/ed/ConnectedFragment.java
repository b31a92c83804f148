/*
 * Connects to the device picked on the previous screen, read from the activity-scoped
 * DirectShareViewModel, and reports progress in a status text. A WifiP2pDevice gets a Wi-Fi Direct
 * connect request whose listener reports the outcome. Any other device is cast to a
 * BluetoothDevice, and an RFCOMM socket is opened to it on a background thread. show posts each
 * status update to the view, and disconnect closes the socket that connect stores in a field.
 */
package ed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.IOException;
import java.util.UUID;

import hd.DirectShareViewModel;
import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.DirectShareActivity;

/**
 * Direct share's last step: connects to the device chosen in the menu, by Wi-Fi Direct or by a
 * Bluetooth socket to the app's direct-share service, and shows whether that worked.
 */
public class ConnectedFragment extends Fragment {

    /** The app's direct-share Bluetooth service. */
    private static final UUID SERVICE = UUID.nameUUIDFromBytes("sk.talberel.messenger.directshare".getBytes());

    private TextView status;
    /**
     * volatile because connect writes it on its own thread, while disconnect may read and clear it
     * from another.
     */
    private volatile BluetoothSocket socket;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_direct_share_connected, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        DirectShareActivity activity = (DirectShareActivity) requireActivity();
        // Shared with MenuFragment through the activity scope; it holds the device tapped there.
        Object device = new ViewModelProvider(activity).get(DirectShareViewModel.class).chosenDevice;
        String name = MenuFragment.name(device);
        status = view.findViewById(R.id.status);
        status.setText(getString(R.string.connecting_to, name));
        view.findViewById(R.id.disconnect).setOnClickListener(v -> activity.onBackPressed());

        if (device instanceof WifiP2pDevice) {
            WifiP2pManager manager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = ((WifiP2pDevice) device).deviceAddress;
            // initialize returns a new channel on each call, and the listener's callbacks come on
            // the main looper passed to it.
            manager.connect(manager.initialize(activity, activity.getMainLooper(), null), config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    show(R.string.connected_to, name);
                }

                @Override
                public void onFailure(int reason) {
                    show(R.string.could_not_connect, name);
                }
            });
        } else {
            // A running discovery slows a connection down; stopping it needs BLUETOOTH_SCAN.
            activity.withBluetoothScan(() -> {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // A separate thread, because BluetoothSocket.connect blocks until the link is made
                // or fails.
                new Thread(() -> connect((BluetoothDevice) device, name)).start();
            });
        }
    }

    @SuppressWarnings("MissingPermission")
    private void connect(BluetoothDevice device, String name) {
        try {
            // Stored before connect so that disconnect can close a socket that is still
            // connecting; closing it makes connect throw, which lands in the catch below.
            socket = device.createRfcommSocketToServiceRecord(SERVICE);
            socket.connect();
            show(R.string.connected_to, name);
        } catch (IOException e) {
            // Closes and clears the half-open socket before reporting the failure.
            disconnect();
            show(R.string.could_not_connect, name);
        }
    }

    private void show(int text, String name) {
        // Null once the view is destroyed, and the update is then dropped.
        View view = getView();
        if (view != null) {
            // post moves setText onto the main thread, since connect calls this from its worker
            // thread.
            view.post(() -> status.setText(getString(text, name)));
        }
    }

    /** Closes the Bluetooth connection; Wi-Fi Direct's group is left by the activity. */
    public void disconnect() {
        // Reads the field once, so the null check and close act on the same socket even if another
        // thread changes the field; clearing it first makes a later call find null and do nothing.
        BluetoothSocket socket = this.socket;
        this.socket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
