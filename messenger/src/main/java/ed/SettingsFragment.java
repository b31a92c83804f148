/*
 * Binds the three app-lock controls to AppPreferences. The lock switch stores nothing itself: it
 * mirrors whether a "password" value is set, opens PinActivity on a tap and is set again in
 * onResume after PinActivity returns. The record switch writes record_invalid_attempt directly and
 * asks for the camera when it is turned on.
 */
package ed;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.PinActivity;
import sk.talberel.messenger.activities.PinAttemptsActivity;
import sk.talberel.messenger.helpers.AppPreferences;

/**
 * The app-lock settings: the lock itself (a PIN, set and removed through PinActivity), the photo
 * of whoever enters a wrong PIN ("record_invalid_attempt"), and the list of those attempts.
 */
public class SettingsFragment extends Fragment {

    private SwitchCompat appLockSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_app_lock, container, false);
        AppPreferences prefs = AppPreferences.getInstance();

        appLockSwitch = view.findViewById(R.id.app_lock);
        appLockSwitch.setOnClickListener(v -> {
            // The switch follows the stored PIN, which changes only when PinActivity succeeds.
            boolean locked = isLocked();
            // The tap has already flipped the switch, and this puts it back to the stored state.
            appLockSwitch.setChecked(locked);
            // Passes 3 when a PIN is stored and 0 when none is.
            startActivity(new Intent(getContext(), PinActivity.class).putExtra("current_state", locked ? 3 : 0));
        });

        SwitchCompat recordSwitch = view.findViewById(R.id.record_invalid_attempt);
        // Set before the listener is attached, so loading the stored value neither writes it back
        // nor asks for the camera.
        recordSwitch.setChecked(prefs.getBoolean("record_invalid_attempt"));
        recordSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Stored before the camera request, whatever its outcome.
            prefs.put("record_invalid_attempt", checked);

            if (checked) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            }
        });

        view.findViewById(R.id.invalid_pin_attempts).setOnClickListener(v -> startActivity(new Intent(getContext(), PinAttemptsActivity.class)));

        return view;
    }

    private boolean isLocked() {
        return !AppPreferences.getInstance().getString("password").isEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a PIN set or removed in PinActivity while this screen was paused.
        appLockSwitch.setChecked(isLocked());
    }
}
