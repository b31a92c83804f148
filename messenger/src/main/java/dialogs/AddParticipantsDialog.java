/*
 * Shows an alert with a title, a message and one OK button; with a null listener, OK only
 * dismisses it.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import sk.talberel.messenger.R;

/**
 * Tells the user that the participants were added.
 */
public class AddParticipantsDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached when the dialog is built.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.add_participants)
                .setMessage(R.string.participants_added)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
