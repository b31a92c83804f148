/*
 * Settings screen with three switches: night mode, notifications and default SMS app. Night mode
 * and notifications flip a field, store it in AppPreferences and log an analytics event. The SMS
 * switch works with a CustomDialog when turning on, and with the system change-default request
 * when turning off. onActivityResult, onPrimaryClicked and onNotNowClicked put the switch back in
 * line with the outcome. The package that was the SMS default before this app is saved under
 * default_sms_app so it can be restored later.
 */
package sk.talberel.messenger.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.MessageParser;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.room.MessageRepository;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, CustomDialog.CustomDialogInterface {

    /**
     * Request code for giving the SMS role back to the saved package; onActivityResult matches on
     * it.
     */
    private static final int DEFAULT_SMS_REQUEST_CODE = 0;
    /** Request code for making this app the default SMS app. */
    private static final int BECOME_DEFAULT_SMS_REQUEST_CODE = 1;
    private boolean isDefaultSms;
    private SwitchCompat defaultSmsView;
    private CustomDialog dialog;
    AppPreferences preferences;
    private boolean nightModeEnabled;
    private boolean notificationsEnabled;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        preferences = AppPreferences.getInstance();

        nightModeEnabled = preferences.getBoolean("night_mode");
        // Notifications default to on when never set, while night mode defaults to the getBoolean
        // default.
        notificationsEnabled = preferences.getBoolean("notifications", true);

        SwitchCompat nightModeSwitch = findViewById(R.id.night_mode);
        nightModeSwitch.setOnClickListener(this);
        nightModeSwitch.setChecked(nightModeEnabled);

        SwitchCompat notificationsSwitch = findViewById(R.id.enable_notifications);
        notificationsSwitch.setOnClickListener(this);
        notificationsSwitch.setChecked(notificationsEnabled);

        isDefaultSms = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));

        defaultSmsView = findViewById(R.id.default_sms_app);
        defaultSmsView.setOnClickListener(this);
        defaultSmsView.setChecked(isDefaultSms);

        // Saves the current default only while it is another package, so the saved value is never
        // this app.
        if (!isDefaultSms) {
            preferences.setString("default_sms_app", Telephony.Sms.getDefaultSmsPackage(this));
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.default_sms_app:
                // The field is flipped before the outcome is known; the dialog callbacks or
                // onActivityResult set it back if the change does not happen.
                isDefaultSms = !isDefaultSms;
                if (isDefaultSms) {
                    dialog = new CustomDialog(this, false, CustomDialog.TYPE_DEFAULT_SMS);
                    dialog.show();
                } else {
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    // Turning off asks the system to make the saved package the default again.
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, preferences.getString("default_sms_app"));
                    startActivityForResult(intent, DEFAULT_SMS_REQUEST_CODE);
                }
                break;
            case R.id.night_mode:
                nightModeEnabled = !nightModeEnabled;
                preferences.setBoolean("night_mode", nightModeEnabled);
                AndroidApp.changeNightMode(nightModeEnabled);
                // Applies the new global night mode to this activity at once, so the screen
                // redraws without a restart.
                SettingsActivity.this.getDelegate().setLocalNightMode(AppCompatDelegate.getDefaultNightMode());
                Bundle bundle = new Bundle();
                bundle.putBoolean("enabled", nightModeEnabled);
                firebaseAnalytics.logEvent("night_mode", bundle);
                break;
            case R.id.enable_notifications:
                notificationsEnabled = !notificationsEnabled;
                preferences.setBoolean("notifications", notificationsEnabled);
                bundle = new Bundle();
                bundle.putBoolean("enabled", notificationsEnabled);
                firebaseAnalytics.logEvent("notifications", bundle);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelling the hand-back means this app is still the default, so the switch and field go
        // back to on. Declining to make this app the default puts them back to off.
        if (requestCode == DEFAULT_SMS_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            defaultSmsView.setChecked(true);
            isDefaultSms = true;
        } else if (requestCode == BECOME_DEFAULT_SMS_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            defaultSmsView.setChecked(false);
            isDefaultSms = false;
        }
    }

    /**
     * Asks the system to make this app the default SMS app, then clears the stored SMS. The
     * phone's messages are loaded into the database only after the delete completes, so old and
     * new rows never mix.
     */
    @Override
    public void onPrimaryClicked() {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        startActivityForResult(intent, BECOME_DEFAULT_SMS_REQUEST_CODE);
        ViewModelProviders.of(this).get(MessageViewModel.class).deleteAllSms(new MessageRepository.MessageRepositoryListener() {
            @Override
            public void onComplete() {
                MessageParser.saveSmsToDb(SettingsActivity.this);
            }
        });
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Declining leaves the default unchanged, so the switch flipped in onClick goes back to off.
     */
    @Override
    public void onNotNowClicked() {
        defaultSmsView.setChecked(false);
        isDefaultSms = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
