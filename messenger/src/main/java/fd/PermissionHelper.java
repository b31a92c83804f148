package fd;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.PermissionToken;

import sk.talberel.messenger.R;

/**
 * Tells why a permission is asked for before the system asks again.
 */
public class PermissionHelper {

    /** Direct share's permissions to find and connect nearby devices. */
    public static final int NEARBY_DEVICES = 7;

    public static void showRationaleDialog(Activity activity, PermissionToken token, int kind) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_required)
                .setMessage(kind == NEARBY_DEVICES ? R.string.nearby_devices_permission : R.string.permission_rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> token.continuePermissionRequest())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> token.cancelPermissionRequest())
                .show();
    }
}
