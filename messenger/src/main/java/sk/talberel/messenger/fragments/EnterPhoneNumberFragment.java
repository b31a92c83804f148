/*
 * Lets the user pick a country and type a phone number, then moves the phone verification flow on
 * to its next step. The region comes from the hosting VerificationActivity in onCreate. Each
 * spinner selection replaces it with an element of the supported list and writes it back through
 * activity.setRegion, so the fragment and the activity share the same object. On the verify click
 * the typed number is stored on the region and checked. Depending on a stored purchase token and
 * an ad preference, the flow then switches straight to the verify fragment or goes through a
 * rewarded video ad first.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Region;

public class EnterPhoneNumberFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already read the region from
     * it.
     */
    private VerificationActivity activity;
    /**
     * Starts as the activity's region and is replaced on every spinner selection; the verify click
     * writes the typed number into whichever object it holds then.
     */
    private Region region;

    public static EnterPhoneNumberFragment newInstance() {
        return new EnterPhoneNumberFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host is rejected at once with a ClassCastException, so later calls to
        // VerificationActivity methods can rely on the cast.
        if (context instanceof VerificationActivity) {
            activity = (VerificationActivity) context;
        } else {
            throw new ClassCastException(context.toString() + " must be instance of VerificationActivity");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ziskaj region z Activity
        region = activity.getRegion();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_phone_number, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The keyboard is shown straight away because the phone number field takes focus once a
        // country is picked.
        Helper.showSoftKeyboard(activity);

        final EditText phoneNumberText = (EditText) view.findViewById(R.id.phone_number);
        final Spinner countriesSpinner = (Spinner) view.findViewById(R.id.country_list);
        final EditText countryCode = (EditText) view.findViewById(R.id.country_code);

        // nastav vsetky podporovane regiony do spinnera
        final ArrayList<Region> regions = Region.getSupportedRegions();
        // The adapter shows each Region through its toString().
        ArrayAdapter<Region> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, regions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countriesSpinner.setAdapter(adapter);
        // SRC_ATOP paints white only over the background's existing pixels, so the spinner keeps
        // its shape and its arrow turns white.
        countriesSpinner.getBackground().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The visible selected item is the spinner's first child; it can be null before
                // layout, hence the check.
                TextView textview = (TextView) parent.getChildAt(0);
                if (textview != null) {
                    textview.setTextColor(getResources().getColor(android.R.color.white));
                }
                // The chosen list element becomes the shared region, and libphonenumber derives
                // its calling code from the region code, for example "SK" gives 421 and the field
                // shows "+421"; an unknown region code gives 0.
                region = (Region) countriesSpinner.getItemAtPosition(position);
                // nastav pre vybrany region countrycode
                region.setCountryCode(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.getRegionCode()));
                // Passed back so the activity and the following fragments work with the chosen
                // region and number.
                activity.setRegion(region);
                countryCode.setText("+" + region.getCountryCode());
                phoneNumberText.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects the region received from the activity so the selection listener can fill the
        // country code field for it; region must be non-null here.
        countriesSpinner.setSelection(Region.getRegionIndex(regions, region.getRegionCode()));
        // The no-argument watcher formats digits while they are typed, following the device's
        // default locale.
        phoneNumberText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // go to enter code
        final Button verify = (Button) view.findViewById(R.id.verify);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uloz vlozene cislo
                region.setPhoneNumber(phoneNumberText.getText().toString());
                // The empty case is checked first so it gets its own error message instead of the
                // format error.
                if (region.getPhoneNumber().isEmpty()) {
                    phoneNumberText.setError(getString(R.string.phone_number_empty));
                } else if (region.hasValidPhoneNumber()) {
                    // A non-empty purchase_token skips the ad step entirely.
                    if (!TextUtils.isEmpty(AppPreferences.getInstance().getString("purchase_token"))) {
                        Helper.hideSoftKeyboard(activity);
                        activity.changeFragment("fragment_verify_phone_number");
                    } else {
                        if (AppPreferences.getInstance().getBoolean("show_ad_after_verify_step_1")) {
                            // The target fragment is kept in a static field, so the activity knows
                            // where to go once the ad flow ends.
                            VerificationActivity.nextFragment = "fragment_verify_phone_number";
                            Helper.hideSoftKeyboard(activity);
                            if (activity.getRewardedVideoAd().isLoaded()) {
                                activity.getRewardedVideoAd().show();
                            } else {
                                // When no ad is ready, the failure is flagged and the button is
                                // disabled with a loading label, so it can't be tapped again while
                                // the activity loads an ad.
                                activity.watchRewardedVideoFailed = true;
                                verify.setEnabled(false);
                                verify.setText(R.string.loading);
                                activity.loadRewardedVideoAd();
                            }
                        } else {
                            // With the ad preference off, the flow continues exactly as in the
                            // purchase case.
                            Helper.hideSoftKeyboard(activity);
                            activity.changeFragment("fragment_verify_phone_number");
                        }
                    }
                } else {
                    phoneNumberText.setError(getString(R.string.phone_number_format));
                }
            }
        });
    }
}
