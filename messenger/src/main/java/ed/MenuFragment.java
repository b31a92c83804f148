/*
 * Lists the devices the view model has gathered, Wi-Fi Direct peers first and paired Bluetooth
 * devices after them. A tap stores the chosen device and moves to ConnectedFragment. name gives a
 * display label for either kind of device and is shared with ConnectedFragment.
 */
package ed;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import hd.DirectShareViewModel;
import sk.talberel.messenger.R;

/**
 * Direct share's second step: the nearby devices found; a tap connects to one.
 */
public class MenuFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_direct_share_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        DirectShareViewModel viewModel = new ViewModelProvider(requireActivity()).get(DirectShareViewModel.class);
        // One combined list, so a row's position indexes both devices and names, which are built
        // in the same order.
        List<Object> devices = new ArrayList<>(viewModel.peers);
        devices.addAll(viewModel.pairedDevices);
        List<String> names = new ArrayList<>();
        for (Object device : devices) {
            names.add(name(device));
        }

        ListView list = view.findViewById(R.id.devices);
        // Shown in place of the list when names is empty.
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, item, position, id) -> {
            viewModel.chosenDevice = devices.get(position);
            viewModel.getScreen().setValue(new ConnectedFragment());
        });
    }

    /** A Bluetooth device's name needs BLUETOOTH_CONNECT, which listing it took. */
    @SuppressWarnings("MissingPermission")
    static String name(Object device) {
        // Anything that is not a WifiP2pDevice is cast to BluetoothDevice, and the cast throws for
        // any other type.
        if (device instanceof WifiP2pDevice) {
            return ((WifiP2pDevice) device).deviceName;
        }
        BluetoothDevice bluetoothDevice = (BluetoothDevice) device;
        // A device without a known name falls back to its hardware address, so a Bluetooth row
        // still gets a label.
        return bluetoothDevice.getName() != null ? bluetoothDevice.getName() : bluetoothDevice.getAddress();
    }
}
