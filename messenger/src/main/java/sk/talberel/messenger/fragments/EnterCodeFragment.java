/*
 * Handles the step where the user types the verification code sent to the region's phone number.
 * If no code is stored yet, one is requested from the API and the code returned is saved in
 * preferences. Otherwise the stored code is reused, and it is prefilled when
 * "verification_sms_received" is set. Verify compares the input with the stored code. On a match
 * it goes straight to "fragment_verification_complete" when a purchase token exists or the ad flag
 * is off, and otherwise a rewarded video comes first. Three wrappers (progress, error and input)
 * are shown or hidden to reflect the request's state.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Region;

public class EnterCodeFragment extends Fragment {

    /**
     * The host must be a VerificationActivity, since its region, rewarded ad and fragment
     * switching are all used here.
     */
    private VerificationActivity activity;

    private Region region;
    private AppPreferences preferences;

    private LinearLayout progressWrap;
    private LinearLayout errorWrap;
    private LinearLayout verificationWrap;

    private TextView errorMessage;

    public EnterCodeFragment() {
    }

    public static EnterCodeFragment newInstance() {
        return new EnterCodeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VerificationActivity) {
            activity = (VerificationActivity) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must be instance of VerificationActivity");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so activity is already set. The region gives the phone number for
        // sendVerificationCode.
        region = activity.getRegion();
        preferences = AppPreferences.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressWrap = view.findViewById(R.id.progress_wrap);
        errorWrap = view.findViewById(R.id.error_wrap);
        verificationWrap = view.findViewById(R.id.verification_wrap);
        errorMessage = view.findViewById(R.id.error_message);

        final EditText codeNumber = view.findViewById(R.id.verification_code);
        codeNumber.requestFocus();
        Helper.showSoftKeyboard(activity);

        final Button verify = view.findViewById(R.id.verify);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String verificationCode = codeNumber.getText().toString();

                // The empty check comes first, so an empty input always gets the empty-code
                // message, even if the stored code is also empty.
                if (verificationCode.isEmpty()) {
                    codeNumber.setError(getString(R.string.code_number_empty));
                } else if (!verificationCode.equals(preferences.getString("verification_code"))) {
                    codeNumber.setError(getString(R.string.code_invalid));
                } else if (!TextUtils.isEmpty(preferences.getString("purchase_token"))) {
                    Helper.hideSoftKeyboard(activity);
                    activity.changeFragment("fragment_verification_complete");
                } else if (AppPreferences.getInstance().getBoolean("show_ad_after_verify_step_3")) {
                    // Stored on the activity before the ad is shown, so that whoever handles the
                    // end of the ad knows which fragment to open.
                    VerificationActivity.nextFragment = "fragment_verification_complete";

                    Helper.hideSoftKeyboard(activity);

                    if (activity.getRewardedVideoAd().isLoaded()) {
                        activity.getRewardedVideoAd().show();
                    } else {
                        // While the ad loads, the flag is set and the button is locked on a
                        // loading label, so repeated taps cannot ask for another load.
                        activity.watchRewardedVideoFailed = true;
                        verify.setEnabled(false);
                        verify.setText(R.string.loading);

                        activity.loadRewardedVideoAd();
                    }
                } else {
                    Helper.hideSoftKeyboard(activity);
                    activity.changeFragment("fragment_verification_complete");
                }
            }
        });

        view.findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns from the error state to the progress state before asking for a new code.
                view.findViewById(R.id.error_wrap).setVisibility(View.GONE);
                view.findViewById(R.id.progress_wrap).setVisibility(View.VISIBLE);

                sendVerificationCode();
            }
        });

        // An empty stored code means no code has been received yet, so one is requested. A code
        // already stored is reused and no new request is sent.
        if (preferences.getString("verification_code").isEmpty()) {
            sendVerificationCode();
        } else {
            progressWrap.setVisibility(View.GONE);

            // Prefills the field only when the flag says the SMS arrived. Otherwise the user types
            // the code.
            if (preferences.getBoolean("verification_sms_received")) {
                EditText verificationCode = view.findViewById(R.id.verification_code);
                verificationCode.setText(preferences.getString("verification_code"), TextView.BufferType.EDITABLE);
            }

            verificationWrap.setVisibility(View.VISIBLE);
        }
    }

    private void sendVerificationCode() {
        ApiClient.sendVerificationCode(region.getPhoneNumber(), new ApiResponseHandler() {
            @Override
            public void requestSuccess(String status, String message, JSONObject data) {
                // If data lacks the key, an empty string is stored. Verify then cannot succeed,
                // since empty input is rejected first, and the next time the view is created a new
                // request is made.
                String verificationCode = "";
                try {
                    verificationCode = data.getString("verification_code");
                } catch (JSONException e) {
                    // do nothing
                }
                preferences.setString("verification_code", verificationCode);

                // On success the progress wrapper is swapped for the input wrapper and the
                // keyboard is opened for typing.
                progressWrap.setVisibility(View.GONE);
                verificationWrap.setVisibility(View.VISIBLE);

                Helper.showSoftKeyboard(activity);
            }

            @Override
            public void requestError(String status, String message, JSONObject data) {
                // A server-side failure and a network failure both show the error wrapper with its
                // try-again button. Only the message text differs.
                progressWrap.setVisibility(View.GONE);
                errorWrap.setVisibility(View.VISIBLE);

                errorMessage.setText(R.string.verification_error);
            }

            @Override
            public void onNetworkError() {
                progressWrap.setVisibility(View.GONE);
                errorWrap.setVisibility(View.VISIBLE);

                errorMessage.setText(R.string.network_error);
            }
        });
    }
}
