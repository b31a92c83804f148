/*
 * Shows the verification-complete screen, then asks the host VerificationActivity to finish phone
 * verification 2000 ms after the view is created.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.VerificationActivity;

public class VerificationCompleteFragment extends Fragment {

    private VerificationActivity activity;

    public static VerificationCompleteFragment newInstance() {
        return new VerificationCompleteFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host other than VerificationActivity throws, so the delayed call below can rely on
        // the cast.
        if (context instanceof VerificationActivity) {
            activity = (VerificationActivity) context;
        } else {
            throw new ClassCastException(context.toString() + " must be instance of VerificationActivity");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verification_complete, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // po 2 sekundach dokonci overenie telefonneho cisla
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The no-argument Handler uses the looper of the main thread, where onViewCreated
                // runs, so finishPhoneVerification is called on the UI thread after 2000 ms.
                activity.finishPhoneVerification();
            }
        }, 2000);
    }
}
