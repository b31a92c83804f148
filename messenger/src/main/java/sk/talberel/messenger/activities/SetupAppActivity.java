/*
 * Runs first-time setup in one fragment container. The default SMS app fragment comes first, then
 * verification, which is skipped for the chat list once the device_paired preference is set.
 * Fragments move the flow on through changeFragment.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import sk.talberel.messenger.R;
import sk.talberel.messenger.fragments.DefaultSmsAppFragment;
import sk.talberel.messenger.fragments.VerificationFragment;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.interfaces.OnFragmentInteractionListener;

/**
 * Activity for setting the default sms app and verification.
 */
public class SetupAppActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_app);
        // After recreation the fragment manager restores the shown fragment, so only a fresh start
        // adds the first one.
        if (savedInstanceState == null) {
            changeFragment("fragment_default_sms_app");
        }
    }

    @Override
    public void changeFragment(String fragmentName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (fragmentName) {
            case "fragment_default_sms_app":
                fragmentManager.beginTransaction().replace(R.id.fragment_container, DefaultSmsAppFragment.newInstance()).commit();
                break;
            case "fragment_verification":
                if (AppPreferences.getInstance().getBoolean("device_paired")) {
                    startChatListActivity();
                } else {
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                            .replace(R.id.fragment_container, VerificationFragment.newInstance()).commit();
                }
                break;
        }

    }

    /**
     * finish() takes setup off the back stack, so back from the chat list does not return here.
     */
    public void startChatListActivity() {
        Intent intent = new Intent(SetupAppActivity.this, ChatListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
