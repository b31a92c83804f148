/*
 * Shows how many nearby devices there are and moves on to the device menu, with the
 * activity-scoped DirectShareViewModel as the shared state. onStart starts the lookups each time
 * the fragment starts: Wi-Fi Direct peers once ACCESS_FINE_LOCATION is granted, and paired
 * Bluetooth devices while the adapter is on. This class only starts those lookups and shows the
 * count that the view model publishes.
 */
package ed;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.BasePermissionListener;

import fd.PermissionHelper;
import hd.DirectShareViewModel;
import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.DirectShareActivity;
import sk.talberel.messenger.services.DirectShareBroadcastReceiver;

/**
 * Direct share's first step: looks for nearby devices, Wi-Fi Direct peers (after asking for the
 * location permission) and paired Bluetooth devices while Bluetooth is on, and counts them.
 */
public class DiscoveryFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_direct_share_discovery, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        DirectShareViewModel viewModel = new ViewModelProvider(requireActivity()).get(DirectShareViewModel.class);
        TextView count = view.findViewById(R.id.count);
        // Observed with the view's lifecycle, so the observer ends with the view and not with the
        // fragment; in getQuantityString the first n picks the plural form and the second fills in
        // the number, so n = 1 uses the singular text.
        viewModel.getCount().observe(getViewLifecycleOwner(),
                n -> count.setText(getResources().getQuantityString(R.plurals.nearby_devices, n, n)));
        // Setting the screen LiveData hands the switch to MenuFragment to whoever observes it.
        view.findViewById(R.id.next).setOnClickListener(v -> viewModel.getScreen().setValue(new MenuFragment()));
    }

    @Override
    public void onStart() {
        super.onStart();
        DirectShareActivity activity = (DirectShareActivity) requireActivity();

        // Wi-Fi Direct started up
        if (activity.isWifiP2pAvailable()) {
            // A denial reaches BasePermissionListener's empty handler, so no peer discovery
            // starts.
            Dexter.withContext(activity)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new BasePermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            activity.discoverPeers();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                            // The token lets the rationale dialog either continue or cancel the
                            // pending request.
                            PermissionHelper.showRationaleDialog(activity, token, PermissionHelper.NEARBY_DEVICES);
                        }
                    })
                    .check();
        }

        // getDefaultAdapter returns null on devices without Bluetooth, which the check covers; a
        // disabled adapter also skips loading paired devices.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            activity.withBluetoothConnect(() -> DirectShareBroadcastReceiver.loadPairedDevices(activity));
        }
    }
}
