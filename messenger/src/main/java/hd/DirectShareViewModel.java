package hd;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.p2p.WifiP2pDevice;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Direct share's state: the step on screen, the nearby devices (Wi-Fi Direct peers and paired
 * Bluetooth devices) and how many there are. The device chosen in the menu is the one the
 * connected step connects to.
 */
public class DirectShareViewModel extends ViewModel {

    private final MutableLiveData<Fragment> screen = new MutableLiveData<>();
    private final MutableLiveData<Integer> count = new MutableLiveData<>(0);

    public final List<WifiP2pDevice> peers = new ArrayList<>();
    public final List<BluetoothDevice> pairedDevices = new ArrayList<>();
    public Object chosenDevice;

    public MutableLiveData<Fragment> getScreen() {
        return screen;
    }

    public MutableLiveData<Integer> getCount() {
        return count;
    }

    public int getDeviceCount() {
        return peers.size() + pairedDevices.size();
    }
}
