/*
 * Tests the setup screens, phone-number verification and the unlock-features flow under
 * Robolectric against the stub server started by StubServerRule. Each test builds fresh
 * activities, taps their buttons and checks which fragment sits in R.id.fragment_container or
 * which activity was started next. The helpers idle and fragment run pending main-looper work
 * before reading the screen, and next reads the next started activity. Work on other threads is
 * awaited through SmsStore.until and StartTest.advanceUntil, while server-side effects are read
 * from rule.server.
 */
package sk.talberel.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import sk.talberel.messenger.activities.ChatListActivity;
import sk.talberel.messenger.activities.SetupAppActivity;
import sk.talberel.messenger.activities.UnlockFeaturesActivity;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.fragments.AcceptPrivacyFragment;
import sk.talberel.messenger.fragments.DefaultSmsAppFragment;
import sk.talberel.messenger.fragments.EnterPhoneNumberFragment;
import sk.talberel.messenger.fragments.VerificationFragment;
import sk.talberel.messenger.fragments.VerifyPhoneNumberFragment;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.Region;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setup, phone verification and unlocking features (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    /**
     * A fresh stub server per test, with the app's static state reset, so each verification starts
     * at the number entry.
     */
    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * The form that "0905 123 456" takes with the SK prefix: the leading 0 is dropped and +421
     * added.
     */
    private static final String NUMBER = "+421905123456";

    private static void idle() {
        // Runs tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment fragment(AppCompatActivity activity) {
        // Idling first lets pending fragment transactions commit before the lookup.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String next(Activity activity) {
        // Each call consumes one started intent; with none pending, the call throws instead of
        // returning null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void setupMakesAppDefaultImportsSmsThenOffersVerification() throws Exception {
        // The SMS import needs this permission to read the store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        SmsStore.install().add("+421900000001", "hello", 1000, 1, 1);
        SetupAppActivity setup = Robolectric.buildActivity(SetupAppActivity.class).setup().get();
        assertTrue(fragment(setup) instanceof DefaultSmsAppFragment);

        // The primary button asks the system to make this app the default SMS app.
        setup.findViewById(R.id.button_primary).performClick();
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals(setup.getPackageName(), request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // Simulates the user accepting, which starts the import.
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, null);

        // The one message added above has been imported.
        SmsStore.until(() -> SmsStore.messages().size() == 1);
        assertTrue(fragment(setup) instanceof VerificationFragment);
        setup.findViewById(R.id.button_primary).performClick();
        assertEquals(VerificationActivity.class.getName(), next(setup));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void skipPairedDeviceAndPrivacyGoToChatList() {
        SetupAppActivity setup = Robolectric.buildActivity(SetupAppActivity.class).setup().get();
        // The secondary button skips verification.
        setup.findViewById(R.id.button_secondary).performClick();
        assertEquals(ChatListActivity.class.getName(), next(setup));

        AppPreferences.getInstance().setBoolean("device_paired", true);
        setup = Robolectric.buildActivity(SetupAppActivity.class).setup().get();
        // Already paired, the verification step is skipped and the chat list opens directly.
        setup.changeFragment("fragment_verification");
        assertEquals(ChatListActivity.class.getName(), next(setup));

        setup = Robolectric.buildActivity(SetupAppActivity.class).setup().get();
        // commitNow places the privacy fragment synchronously, so its button exists for the click
        // below.
        setup.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, AcceptPrivacyFragment.newInstance()).commitNow();
        setup.findViewById(R.id.button_primary).performClick();
        assertTrue(AppPreferences.getInstance().getBoolean("privacy_accepted"));
        assertEquals(ChatListActivity.class.getName(), next(setup));
    }

    /** Picks Slovakia, types the number and taps verify. */
    private static EditText enterNumber(VerificationActivity activity, String number) {
        Spinner countries = activity.findViewById(R.id.country_list);
        // getRegionIndex gives the position of "SK" in the list of supported regions.
        countries.setSelection(Region.getRegionIndex(Region.getSupportedRegions(), "SK"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // a layout pass selects it
        EditText field = activity.findViewById(R.id.phone_number);
        field.setText(number);
        activity.findViewById(R.id.verify).performClick();
        return field;
    }

    @Test
    public void verificationStoresTheNumberAndRegistersIt() throws Exception {
        StartTest.start();   // the stub server's own app-data
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();

        // An empty number is refused with its own error.
        assertEquals(activity.getString(R.string.phone_number_empty), enterNumber(activity, "").getError());
        // Selecting SK fills in its calling code.
        assertEquals("+421", ((TextView) activity.findViewById(R.id.country_code)).getText().toString());
        // A number too short for the format is refused.
        assertEquals(activity.getString(R.string.phone_number_format), enterNumber(activity, "0905 12").getError());
        enterNumber(activity, "0905 123 456");
        assertTrue(fragment(activity) instanceof VerifyPhoneNumberFragment);
        // The confirmation step shows the number in its formatted form.
        assertEquals("+421 905 123 456", ((TextView) activity.findViewById(R.id.phone_number)).getText().toString());
        activity.findViewById(R.id.no).performClick();
        // Answering no returns to number entry.
        assertTrue(fragment(activity) instanceof EnterPhoneNumberFragment);

        enterNumber(activity, "0905 123 456");
        idle();
        // Yes requests a code from the server; the code field becomes visible once that request
        // has finished.
        activity.findViewById(R.id.yes).performClick();
        SmsStore.until(() -> activity.findViewById(R.id.verification_wrap).getVisibility() == View.VISIBLE);
        // The stub server keeps the code it issued, keyed by the normalized number.
        String code = rule.server.verificationCodes.get(NUMBER);
        EditText field = activity.findViewById(R.id.verification_code);
        Button verify = activity.findViewById(R.id.verify);
        verify.performClick();
        assertEquals(activity.getString(R.string.code_number_empty), field.getError());
        // Picks a value sure to differ from the real code: "1111" when the code is "0000", else
        // "0000".
        field.setText(code.equals("0000") ? "1111" : "0000");
        verify.performClick();
        assertEquals(activity.getString(R.string.code_invalid), field.getError());
        field.setText(code);
        verify.performClick();

        // Stores the number, marks the device paired, returns RESULT_OK and finishes.
        StartTest.advanceUntil(activity::isFinishing);
        assertEquals(NUMBER, AppPreferences.getInstance().getString("my_phone_number"));
        assertTrue(AppPreferences.getInstance().getBoolean("device_paired"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SmsStore.until(() -> {
            // The registered set is written on the server's thread, so it is read under the
            // server's lock.
            synchronized (rule.server) {
                return rule.server.registered.contains(NUMBER);
            }
        });
    }

    @Test
    public void adGateHoldsTheConfirmedNumberWhileNoVideoFills() {
        // as stored from a server whose app-data answers true
        AppPreferences.getInstance().setBoolean("show_ad_after_verify_step_2", true);
        // The controller is kept to drive the lifecycle at the end.
        ActivityController<VerificationActivity> controller = Robolectric.buildActivity(VerificationActivity.class).setup();
        VerificationActivity activity = controller.get();
        enterNumber(activity, "0905 123 456");
        idle();
        Button yes = activity.findViewById(R.id.yes);
        yes.performClick();
        // Five seconds of looper time with no video filling leave the screen on the confirmation,
        // with yes disabled showing the loading text.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(fragment(activity) instanceof VerifyPhoneNumberFragment);
        assertFalse(yes.isEnabled());
        assertEquals(activity.getString(R.string.loading), yes.getText().toString());

        // given up there, a later verification starts again at the number
        activity.finish();
        // Full teardown; the next activity starts back at number entry, so giving up there does
        // not leave the flow at the confirmed number.
        controller.pause().stop().destroy();
        assertTrue(fragment(Robolectric.buildActivity(VerificationActivity.class).setup().get()) instanceof EnterPhoneNumberFragment);
    }

    @Test
    public void codeRequestErrorsShowTheirMessages() throws Exception {
        // With no ad in the way, yes asks for the code directly.
        AppPreferences.getInstance().setBoolean("show_ad_after_verify_step_2", false);
        rule.server.endpoint(StubServer.MESSENGER, "send-verification-code", request -> {
            // Any code request now fails with a server error.
            throw new StubServer.Failure("500", "no codes today");
        });
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        enterNumber(activity, "0905 123 456");
        idle();
        activity.findViewById(R.id.yes).performClick();
        idle();
        TextView error = activity.findViewById(R.id.error_message);
        // A server failure shows the verification error text.
        SmsStore.until(() -> error.getText().toString().equals(activity.getString(R.string.verification_error)));

        System.setProperty("messenger.server", "http://127.0.0.1:1/");   // nothing listens there
        // With no server listening, try again fails to connect, showing the network error instead
        // of the server error.
        activity.findViewById(R.id.try_again).performClick();
        SmsStore.until(() -> error.getText().toString().equals(activity.getString(R.string.network_error)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_wrap).getVisibility());
    }

    @Test
    public void unlockFeaturesNeedsNetworkThenAWatchedVideoAndVerification() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after simulating its loss.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        UnlockFeaturesActivity unlock = Robolectric.buildActivity(UnlockFeaturesActivity.class).setup().get();
        Button watch = unlock.findViewById(R.id.button_secondary);

        // No active network: tapping watch shows the no-internet toast instead of loading a video.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        watch.performClick();
        assertEquals(unlock.getString(R.string.no_internet_text), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        watch.performClick();
        // The button is disabled while a video loads.
        assertFalse(watch.isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After a second of looper time the load has failed, so the button is usable again and the
        // failure toast is shown.
        assertTrue(watch.isEnabled());
        assertEquals(unlock.getString(R.string.rewarded_video_failed), ShadowToast.getTextOfLatestToast());

        // a tap while no video is ready, then what the ad SDK reports for a video that loads and is
        // watched to the end; verification comes back without success: the user can try again
        watch.performClick();
        // A tap while loading, then a load, a reward and a close; together they start verification
        // for result.
        unlock.onRewardedVideoAdLoaded();
        unlock.onRewarded(null);
        unlock.onRewardedVideoAdClosed();
        // A cancelled verification re-enables the button with its original watch text.
        shadowOf(unlock).receiveResult(shadowOf(unlock).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(watch.isEnabled());
        assertEquals(unlock.getString(R.string.watch_ad), watch.getText().toString());

        // A second reward and close start verification again without another load.
        unlock.onRewarded(null);
        unlock.onRewardedVideoAdClosed();
        Intent verification = shadowOf(unlock).getNextStartedActivityForResult().intent;
        assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());
        shadowOf(unlock).receiveResult(verification, Activity.RESULT_OK, null);
        // A successful verification finishes the unlock screen with RESULT_OK.
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());

        unlock = Robolectric.buildActivity(UnlockFeaturesActivity.class).setup().get();
        // Not now finishes with RESULT_CANCELED, without a video or verification.
        unlock.findViewById(R.id.button_not_now).performClick();
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).getResultCode());
    }
}
