/*
 * Robolectric tests of the settings screen: the night mode, notification and default SMS switches
 * are kept across fresh instances and change what other code does, and the drawer can open
 * Settings again. settings() builds a new activity on every call, so a second call shows what the
 * first one stored. The default SMS tests set the platform default through ShadowTelephony. They
 * read the ACTION_CHANGE_DEFAULT intent the screen starts for a result, then feed a result back
 * with receiveResult to see how the switch reacts.
 */
package sk.talberel.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;

import sk.talberel.messenger.activities.BaseActivity;
import sk.talberel.messenger.activities.ChatListActivity;
import sk.talberel.messenger.activities.SettingsActivity;
import sk.talberel.messenger.activities.SetupAppActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.DrawableUtil;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.ContactInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen, reached from the drawer (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * Each call builds and starts a separate activity; earlier instances are never destroyed.
     */
    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void nightModeAndNotificationsAreKeptAndUsed() {
        // A click on the night switch sets the process-wide default night mode straight away; a
        // new instance must show the switch checked and night in its configuration.
        settings().findViewById(R.id.night_mode).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        SettingsActivity again = settings();
        assertTrue(((SwitchCompat) again.findViewById(R.id.night_mode)).isChecked());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Notifications start switched on; after turning them off, the notification helper posts
        // nothing for a message.
        assertTrue(((SwitchCompat) again.findViewById(R.id.enable_notifications)).isChecked());

        again.findViewById(R.id.enable_notifications).performClick();
        assertFalse(((SwitchCompat) settings().findViewById(R.id.enable_notifications)).isChecked());
        NotificationUtils.createMessageNotification(new ContactInfo(), new ChatMessage(1, 0, 1, "+421900000001", "hi", 1000L, 1, 0));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * With another app as default, the switch starts off. "Not now" closes the dialog with it
     * still off, and the primary button asks the system to make this app default; a declined
     * answer turns it off again. As default, the switch asks to hand back to the earlier package,
     * and a declined answer keeps it on.
     */
    @Test
    public void defaultSmsSwitchAsksInADialogAndHandsBackWhenOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        SmsStore.install().add("+421900000001", "hello", 1000, 1, 1);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        SettingsActivity activity = settings();
        SwitchCompat sms = activity.findViewById(R.id.default_sms_app);
        assertFalse(sms.isChecked());

        sms.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.default_dialog_subtitle), ((TextView) dialog.findViewById(R.id.subtitle)).getText().toString());
        dialog.findViewById(R.id.button_not_now).performClick();
        assertFalse(sms.isChecked());
        assertFalse(dialog.isShowing());

        sms.performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_primary).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(activity.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertFalse(dialog.isShowing());
        // The one SMS put in the store must reach the app's own message table; messages() reads
        // that table on another thread, so the test polls until the row appears.
        SmsStore.until(() -> SmsStore.messages().size() == 1);
        // the system prompt declined: the switch is off again
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(sms.isChecked());

        // Only the default package changes here, so the earlier default this test began with is
        // still the package the screen hands back to.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        activity = settings();
        sms = activity.findViewById(R.id.default_sms_app);
        assertTrue(sms.isChecked());
        sms.performClick();
        Intent handBack = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.messaging", handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        shadowOf(activity).receiveResult(handBack, Activity.RESULT_CANCELED, null);
        // A cancelled hand-back leaves this app as default, so the switch must stay checked.
        assertTrue(sms.isChecked());
    }

    // setup's "Next" records the earlier default; the first chat list start keeps it for Settings to hand back
    @Test
    public void switchOffAfterSetupHandsBackTheEarlierDefault() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        SetupAppActivity setup = Robolectric.buildActivity(SetupAppActivity.class).setup().get();
        setup.findViewById(R.id.button_primary).performClick();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(setup.getPackageName());
        // the chat list's first start; Robolectric's channel group list is immutable: a group exists already
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .createNotificationChannelGroup(new NotificationChannelGroup("default_group", "Default"));
        // Only setup() is run on the chat list; this first start is what keeps the earlier default
        // recorded by setup's Next.
        Robolectric.buildActivity(ChatListActivity.class).setup();

        SettingsActivity activity = settings();
        // Settings is reached directly after setup and the chat list, and its switch must name the
        // package that was default before setup.
        activity.findViewById(R.id.default_sms_app).performClick();
        Intent handBack = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.messaging", handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    /** Another screen with the drawer, as the chat list is. */
    public static class OtherScreen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reuses the settings layout just to have content; the drawer the test reads is
            // BaseActivity's drawer field.
            setContentView(R.layout.activity_settings);
        }
    }

    /**
     * Settings is built and then fully destroyed first; selecting Settings in another screen's
     * drawer must still start SettingsActivity.
     */
    @Test
    public void drawerOpensSettingsAgainAfterSettingsClosed() throws Exception {
        OtherScreen screen = Robolectric.buildActivity(OtherScreen.class).setup().get();
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy();

        // The drawer field is not public, so reflection is used to reach it.
        Field drawer = BaseActivity.class.getDeclaredField("drawer");
        drawer.setAccessible(true);
        ((Drawer) drawer.get(screen)).setSelection(DrawableUtil.SETTINGS, true);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
