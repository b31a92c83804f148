/*
 * Takes the user through making this app the default SMS handler during setup. The primary button
 * saves the current default app's package in preferences and opens the system dialog that asks to
 * make this app the default. If the user accepts, the stored messages are deleted through the view
 * model and then imported again with MessageParser, and the setup activity switches to the
 * verification step. The secondary button skips this and opens the chat list. The host must be a
 * SetupAppActivity, because every handler calls back into it.
 */
package sk.talberel.messenger.fragments;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.SetupAppActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.MessageParser;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.room.MessageRepository;

public class DefaultSmsAppFragment extends Fragment {

    /**
     * Tags the change-default request so that onActivityResult can recognise its answer; results
     * with any other code are ignored.
     */
    private static final int RESULT_REQUEST_CODE = 1;
    /**
     * Set in onAttach and read later by the click handlers and the result callback, so it is never
     * null once the view exists.
     */
    private SetupAppActivity activity;

    public DefaultSmsAppFragment() {
        // Required empty public constructor
    }

    public static DefaultSmsAppFragment newInstance() {
        return new DefaultSmsAppFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host fails at once when attached, rather than later when a handler calls
        // changeFragment or startChatListActivity.
        if (context instanceof SetupAppActivity) {
            activity = (SetupAppActivity) context;
        } else {
            throw new ClassCastException(context.toString()
                + " must be instance of SetupAppActivity");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_app, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatTextView description = view.findViewById(R.id.description);
        // Without a movement method, links inside the description text are drawn but do not
        // respond to taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        AppCompatButton primary_btn = view.findViewById(R.id.button_primary);
        primary_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_btn_primary));
        primary_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the current default, to be handed back from Settings, unless it is this app.
                if (!activity.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(activity))) {
                    AppPreferences.getInstance().setString("default_sms_app", Telephony.Sms.getDefaultSmsPackage(activity));
                }
                // Calling startActivityForResult on the fragment, not the activity, sends the
                // answer back to this fragment's onActivityResult.
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
                startActivityForResult(intent, RESULT_REQUEST_CODE);
            }
        });

        AppCompatButton secondary_btn = view.findViewById(R.id.button_secondary);
        secondary_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startChatListActivity();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an accepted change goes on. If the user cancels, nothing happens and the setup
        // screen stays in place.
        if (requestCode == RESULT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The import runs in the deletion's completion callback, so it starts only after the
            // old rows are gone and the delete cannot remove freshly imported messages.
            ViewModelProviders.of(this).get(MessageViewModel.class).deleteAllSms(
                    new MessageRepository.MessageRepositoryListener() {
                        @Override
                        public void onComplete() {
                            MessageParser.saveSmsToDb(activity);
                        }
                    }
            );

            // This runs straight away, without waiting for the deletion or the import to finish,
            // so the verification step can appear while the import is still running.
            activity.changeFragment("fragment_verification");
        }
    }
}
