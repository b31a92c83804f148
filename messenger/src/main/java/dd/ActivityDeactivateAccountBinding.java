/*
 * Inflates layout activity_deactivate_account and looks up its toolbar, region spinner,
 * country-code label, phone number field, deactivate button, progress bar and contact-support
 * button once, keeping them in final fields. The toolbar goes through AppBarBinding, and the rest
 * are plain findViewById results.
 */
package dd;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import databinding.AppBarBinding;
import sk.talberel.messenger.R;

/**
 * The views of layout activity_deactivate_account.
 */
public final class ActivityDeactivateAccountBinding {

    private final LinearLayout rootView;

    public final AppBarBinding toolbarLayout;

    public final Spinner spinnerRegion;

    public final TextView textCountryCode;

    public final EditText editPhoneNumber;

    public final Button buttonDeactivate;

    public final ProgressBar progressBar;

    public final Button buttonContactSupport;

    /**
     * findViewById returns null for an id the layout lacks, and the matching field then stays
     * null.
     */
    private ActivityDeactivateAccountBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // AppBarBinding.bind casts the included toolbar_layout view to a Toolbar.
        this.toolbarLayout = AppBarBinding.bind(rootView.findViewById(R.id.toolbar_layout));
        this.spinnerRegion = rootView.findViewById(R.id.spinner_region);
        this.textCountryCode = rootView.findViewById(R.id.text_country_code);
        this.editPhoneNumber = rootView.findViewById(R.id.edit_phone_number);
        this.buttonDeactivate = rootView.findViewById(R.id.button_deactivate);
        this.progressBar = rootView.findViewById(R.id.progress_bar);
        this.buttonContactSupport = rootView.findViewById(R.id.button_contact_support);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityDeactivateAccountBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_deactivate_account, null, false);
        // Inflated with no parent, so layout_ attributes on the root are ignored until it is
        // attached; the root must be a LinearLayout or the cast fails.
        return new ActivityDeactivateAccountBinding((LinearLayout) root);
    }
}
