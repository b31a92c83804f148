/*
 * Asks the user to confirm the phone number shown, which is the host VerificationActivity's region
 * number in international form, and on "yes" moves the flow on to the enter-code step. onAttach
 * stores the host, and onViewCreated and both click handlers rely on that stored reference. A
 * non-empty PURCHASE_TOKEN preference skips the ad. Otherwise, when SHOW_AD_AFTER_VERIFY_STEP_2 is
 * true (its default), the next step is only recorded and a rewarded video is shown or loaded. When
 * that preference is false, the step opens at once.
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
import android.widget.TextView;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Constants;
import sk.talberel.messenger.helpers.Helper;

public class VerifyPhoneNumberFragment extends Fragment {

    private VerificationActivity activity;

    public VerifyPhoneNumberFragment(){
    }

    public static VerifyPhoneNumberFragment newInstance() {
        return new VerifyPhoneNumberFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a VerificationActivity, so any other host fails here at attach time
        // rather than later, on the first click or while the view is built.
        if (context instanceof VerificationActivity)
            this.activity = (VerificationActivity) context;
        else throw new ClassCastException(context.toString() + " must be instance of VerificationActivity");

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify_phone_number, container,false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.phone_number)).setText((activity.getRegion().getPhoneNumberInternational()));
        // This is final because the anonymous listener below disables the button and replaces its
        // text.
        final Button yesBtn = (Button) view.findViewById(R.id.yes);
        Button noBtn = (Button) view.findViewById(R.id.no);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // with a purchase token, open the next screen directly without ad
                if (!TextUtils.isEmpty(AppPreferences.getInstance().getString(Constants.PURCHASE_TOKEN))) {
                    activity.changeFragment(Constants.FRAGMENT_ENTER_CODE);
                }
                else if (AppPreferences.getInstance().getBoolean(Constants.SHOW_AD_AFTER_VERIFY_STEP_2, true)) {
                    // On the ad path this handler never switches the fragment itself; it leaves
                    // the destination in the activity's static field and hands control to the ad.
                    VerificationActivity.nextFragment = Constants.FRAGMENT_ENTER_CODE;
                    Helper.hideSoftKeyboard(activity);

                    if (activity.getRewardedVideoAd().isLoaded())
                        activity.getRewardedVideoAd().show();
                    else {
                        // When no ad is loaded yet, the button is disabled and shows the loading
                        // text while a fresh load starts; nothing in this file enables it again.
                        activity.watchRewardedVideoFailed = true;
                        yesBtn.setEnabled(false);
                        yesBtn.setText(R.string.loading);

                        activity.loadRewardedVideoAd();
                    }
                }
                else activity.changeFragment(Constants.FRAGMENT_ENTER_CODE);
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "No" behaves exactly like the system Back key, so the activity alone decides
                // which screen comes before this one.
                activity.onBackPressed();
            }
        });
    }
}
