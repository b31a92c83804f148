/*
 * Screen for sharing with nearby devices over Wi-Fi Direct and Bluetooth, hosting discovery, menu
 * and connected fragments. onCreate sets up the P2P channel when the device supports it, builds
 * the intent filter for P2P and Bluetooth state broadcasts, and lets the view model's screen
 * LiveData decide which fragment is shown. The broadcast receiver is created and registered in
 * onStart and unregistered in onStop, so it gets events only between those calls. Fragments call
 * the public methods to discover peers, remove the group, report the device count and run
 * Bluetooth work behind runtime permission checks.
 */
package sk.talberel.messenger.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.BasePermissionListener;

import ed.ConnectedFragment;
import ed.DiscoveryFragment;
import ed.MenuFragment;

import fd.AdBanner;
import fd.PermissionHelper;

import hd.DirectShareViewModel;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.services.DirectShareBroadcastReceiver;

public class DirectShareActivity extends AppCompatActivity {

    /**
     * Stays null when Wi-Fi Direct is not available; removeGroup and discoverPeers expect it to be
     * set, so call them only when isWifiP2pAvailable returns true.
     */
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private BroadcastReceiver receiver;
    /**
     * Built once in onCreate; it gets the P2P actions only when initWifiP2p succeeds and the
     * Bluetooth action only when an adapter exists.
     */
    private IntentFilter intentFilter;
    private boolean wifiP2pAvailable;
    private DirectShareViewModel viewModel;

    /**
     * On grant the action is posted to the main looper, so it runs on the UI thread whichever
     * thread the listener is called on. No denial handler is overridden, so a denied request does
     * not run the action; when a rationale is due the helper shows a dialog holding the token.
     */
    private void requestPermissionThen(String permission, Runnable action) {
        Dexter
                .withContext(this)
                .withPermission(permission)
                .withListener(
                        new BasePermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                new Handler(Looper.getMainLooper()).post(action);
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                                PermissionHelper.showRationaleDialog(DirectShareActivity.this, token, PermissionHelper.NEARBY_DEVICES);
                            }
                        }
                )
                .check();
    }

    /**
     * Returns false at the first missing piece, checked in this order: the system feature, the
     * Wi-Fi service, P2P support, the P2P service, then a channel on the main looper.
     */
    private boolean initWifiP2p() {
        PackageManager packageManager = getPackageManager();

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) return false;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return false;

        if (!wifiManager.isP2pSupported()) return false;

        p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) return false;

        // The null listener means channel loss is not reported to this activity.
        p2pChannel = p2pManager.initialize(this, getMainLooper(), null);

        return p2pChannel != null;
    }

    private void showFragment(Fragment fragment) {
        // Remembered so that onBackPressed can decide where back navigation goes.
        currentFragment = fragment;

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.animator.fade_in,
                        R.animator.fade_out
                )
                .replace(
                        R.id.frame_layout,
                        fragment
                )
                .commit();
    }

    public void removeGroup() {
        p2pManager.removeGroup(p2pChannel, null);
    }

    public void discoverPeers() {
        // Without fine location permission the discovery request is skipped and the caller gets no
        // feedback.
        if (AndroidApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            p2pManager.discoverPeers(p2pChannel, null);
        }
    }

    public boolean isWifiP2pAvailable() {
        return wifiP2pAvailable;
    }

    public void setDeviceCount(int count) {
        // Publishes the count through the view model's LiveData; setValue has to be called on the
        // main thread.
        viewModel.getCount().setValue(count);
    }

    public void withBluetoothConnect(Runnable action) {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31 (S); on
        // earlier versions the action runs straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (AndroidApp.hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
            ) {
                action.run();
            } else {
                requestPermissionThen(Manifest.permission.BLUETOOTH_CONNECT, action);
            }
        } else {
            action.run();
        }
    }

    public void withBluetoothScan(Runnable action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (AndroidApp.hasPermission(Manifest.permission.BLUETOOTH_SCAN)
            ) {
                action.run();
            } else {
                requestPermissionThen(Manifest.permission.BLUETOOTH_SCAN, action);
            }
        } else {
            action.run();
        }
    }

    private Fragment currentFragment;

    @Override
    public void onBackPressed() {
        // Before onCreate has set up the view model, back behaves as usual.
        if (viewModel == null) {
            super.onBackPressed();
            return;
        }

        // Back steps through the flow: the menu returns to discovery, the connected screen removes
        // the P2P group and disconnects before returning to the menu, and any other fragment
        // closes the activity.
        if (currentFragment instanceof MenuFragment) {
            viewModel.getScreen().setValue(new DiscoveryFragment());
        } else if (currentFragment instanceof ConnectedFragment) {
            if (p2pManager != null) {
                p2pManager.removeGroup(p2pChannel, null);
            }
            ((ConnectedFragment) currentFragment).disconnect();
            viewModel.getScreen().setValue(new MenuFragment());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_share);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Records that the screen has been opened at least once; the check avoids writing the
        // value again.
        if (!AppPreferences.getInstance().getBoolean("direct_share_clicked")) {
            AppPreferences.getInstance().put("direct_share_clicked", true);
        }

        intentFilter = new IntentFilter();

        // wifiP2pAvailable is true whenever P2P starts up, before any discovery has run.
        if (initWifiP2p()) {
            wifiP2pAvailable = true;

            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        }

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        if (defaultAdapter != null) {
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        viewModel = new ViewModelProvider(this).get(DirectShareViewModel.class);

        viewModel.getScreen()
                .observe(
                        this,
                        fragment -> {
                            showFragment(fragment);
                        }
                );

        // Only a fresh start sets the first screen; after a configuration change the view model
        // keeps the current screen and the new observer shows it again.
        if (savedInstanceState == null) {
            viewModel.getScreen().setValue(new DiscoveryFragment());
        }

        AdBanner.loadBanner((ViewGroup) findViewById(R.id.ad_view_container), getWindowManager().getDefaultDisplay());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow takes the same path as the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver on every start, given the P2P manager and channel, which are null when
        // Wi-Fi Direct is unavailable.
        receiver = new DirectShareBroadcastReceiver(p2pManager, p2pChannel, this);
        registerReceiver(
                receiver,
                intentFilter
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each registration in onStart is paired with this unregister.
        unregisterReceiver(receiver);
    }
}
