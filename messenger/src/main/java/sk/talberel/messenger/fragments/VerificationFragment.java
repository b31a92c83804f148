/*
 * Turns the shared setup layout into an unlock prompt inside SetupAppActivity. onViewCreated
 * replaces the title, subtitle and image, hides the description and wires two buttons. The primary
 * button starts VerificationActivity and finishes the setup activity. The secondary button passes
 * control to activity.startChatListActivity.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.SetupAppActivity;
import sk.talberel.messenger.activities.VerificationActivity;

public class VerificationFragment extends Fragment {

    /**
     * Set in onAttach; any other host throws a ClassCastException.
     */
    private SetupAppActivity activity;

    public static VerificationFragment newInstance() {
        return new VerificationFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SetupAppActivity) {
            activity = (SetupAppActivity) context;
        } else {
            throw new ClassCastException(context.toString() + " must be instance of SetupAppActivity");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is shared, so every visible text and image below is set in code rather than
        // taken from the XML.
        return inflater.inflate(R.layout.fragment_setup_app, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.title);
        title.setText(R.string.unlock_feature);

        AppCompatTextView subtitle = (AppCompatTextView) view.findViewById(R.id.subtitle);
        subtitle.setText(R.string.verify_dialog_subtitle);

        AppCompatImageView image = (AppCompatImageView) view.findViewById(R.id.image);
        image.setImageResource(R.drawable.dialog_unlock_feature);

        View description = view.findViewById(R.id.description);
        // GONE also removes the view from the layout pass, so it takes no space, unlike INVISIBLE.
        description.setVisibility(View.GONE);

        AppCompatButton primary = (AppCompatButton) view.findViewById(R.id.button_primary);
        // The green rounded drawable replaces the button's whole background.
        primary.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_btn_green));
        primary.setText(getText(R.string.unlock));
        primary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, VerificationActivity.class));
                // Finishing the setup activity keeps the back button in verification from
                // returning to this prompt.
                activity.finish();
            }
        });

        AppCompatButton secondary = (AppCompatButton) view.findViewById(R.id.button_secondary);
        secondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment itself neither finishes nor navigates here; the activity decides
                // what follows.
                activity.startChatListActivity();
            }
        });
    }
}
