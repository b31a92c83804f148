/*
 * Shows the privacy terms during app setup and lets the user accept or decline them. The fragment
 * only works inside SetupAppActivity: onAttach keeps a reference to it, and the accept handler
 * later calls back into it. Accepting stores a true "privacy_accepted" flag through AppPreferences
 * and then asks the activity to open the chat list, while declining ends the whole process.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.SetupAppActivity;
import sk.talberel.messenger.helpers.AppPreferences;

public class AcceptPrivacyFragment extends Fragment {
    private SetupAppActivity activity;

    public static AcceptPrivacyFragment newInstance() {
        return new AcceptPrivacyFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host fails fast here with a ClassCastException, so the activity field is set
        // before the click handlers can run.
        if (context instanceof SetupAppActivity) {
            this.activity = (SetupAppActivity) context;
        } else {
            throw new ClassCastException(context.toString() + " must be instance of SetupAppActivity");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accept_privacy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // enable tappable links in subtitle
        final AppCompatTextView subtitle = view.findViewById(R.id.subtitle);
        // Without a movement method, links in the subtitle text are drawn but do not respond to
        // taps.
        subtitle.setMovementMethod(LinkMovementMethod.getInstance());

        // setup buttons
        final AppCompatButton btnPrimary = view.findViewById(R.id.button_primary);
        btnPrimary.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_btn_primary));
        btnPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written before navigating, so it is already stored when the chat
                // list starts.
                AppPreferences.getInstance().setBoolean("privacy_accepted", true);
                activity.startChatListActivity();
            }
        });

        final AppCompatButton btnSecondary = view.findViewById(R.id.button_secondary);
        btnSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Terminates the process with status 1 instead of finishing the activity.
                System.exit(1);
            }
        });
    }
}
