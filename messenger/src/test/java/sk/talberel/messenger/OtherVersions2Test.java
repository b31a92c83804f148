/*
 * Drives the PIN, intruder-attempt, app-lock settings and feature-unlock screens under Robolectric
 * and checks what each leaves behind: the stored PIN preference, the activity result, the next
 * started intent, toasts and the saved intruder attempts. The helpers build a PinActivity in a
 * chosen state, press keypad keys by resource name, read the screen title and save intruder
 * attempts backed by empty picture files. Each test seeds AppPreferences, the attempt store or a
 * static field before it builds its activity, then acts through clicks and reads the outcome from
 * views and Robolectric shadows.
 */
package sk.talberel.messenger;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import hd.IntruderAttempt;
import sk.talberel.messenger.activities.ChatListActivity;
import sk.talberel.messenger.activities.PinActivity;
import sk.talberel.messenger.activities.PinAttemptsActivity;
import sk.talberel.messenger.activities.PinAttemptsDetailActivity;
import sk.talberel.messenger.activities.SettingsAppLockActivity;
import sk.talberel.messenger.activities.UnlockActivity;
import sk.talberel.messenger.activities.UnlockModeActivity;
import sk.talberel.messenger.helpers.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other versions 2 (issue 10): the app lock screens. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersions2Test {

    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * Runs PinActivity through the full create, start and resume lifecycle, with "current_state"
     * set to the given mode and ChatListActivity named as the screen to open afterwards. As the
     * tests below show, 0 sets a new PIN, 2 checks the stored PIN and 3 removes it once the
     * current PIN is entered.
     */
    private static PinActivity pin(int state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinActivity.class).putExtra("current_state", state)
                .putExtra("next_activity_name", ChatListActivity.class.getName());
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    /** Presses the keys of the given digit positions (emoji keypad). */
    private static void type(Activity activity, int... keys) {
        // Keys are looked up by the resource name "digit_<n>", so one helper serves both the emoji
        // and the digit layout. A key number with no such id is not caught here.
        for (int key : keys) {
            activity.findViewById(activity.getResources().getIdentifier("digit_" + key, "id", activity.getPackageName())).performClick();
        }
    }

    /**
     * R.id.title holds the prompt on PinActivity and the feature name on UnlockActivity, so one
     * helper reads both.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Names the picture "<time>.jpg" so each attempt has its own file name to check. mkdirs
     * creates the attempts directory on first use. The 2 ms sleep keeps attempts saved one after
     * another from sharing a clock millisecond; the grid tests rely on the later one being shown
     * first.
     */
    private static IntruderAttempt attempt(String pin, long time) throws Exception {
        IntruderAttempt attempt = new IntruderAttempt(pin);
        File file = new File(IntruderAttempt.getDirectory(RuntimeEnvironment.getApplication()), time + ".jpg");
        file.getParentFile().mkdirs();
        // Only an empty file has to exist on disk; the stream is closed at once so no handle stays
        // open.
        new FileOutputStream(file).close();
        attempt.setFile(file);
        attempt.save();
        Thread.sleep(2);
        return attempt;
    }

    @Test
    public void newPinIsConfirmedThenStored() {
        PinActivity activity = pin(0);
        assertEquals("Enter a new PIN", title(activity));
        // In state 0 the first four keys are only kept, and the title moves on to the confirmation
        // step.
        type(activity, 1, 2, 3, 4);
        assertEquals("Confirm the new PIN", title(activity));
        type(activity, 1, 2, 3, 4);
        // The preference stores the encoded PIN rather than the key numbers; the expected value is
        // the one emoji keys 1 to 4 produce.
        assertEquals("128525128526128540128545", AppPreferences.getInstance().getString("password"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinMismatchShakesAndAsksForTheConfirmationAgain() {
        PinActivity activity = pin(0);
        type(activity, 1, 2, 3, 4);
        // The second entry is the first one reversed, so confirmation fails.
        type(activity, 4, 3, 2, 1);
        // The shake shows up as an animation set on dots_wrap.
        assertNotNull(activity.findViewById(R.id.dots_wrap).getAnimation());
        assertEquals("Confirm the new PIN", title(activity));
        assertEquals("", ((TextView) activity.findViewById(R.id.pin)).getText().toString());
        assertFalse(activity.isFinishing());
        // Confirming with the first entry still stores the PIN, so the mismatch cleared only the
        // confirmation and kept the first entry.
        type(activity, 1, 2, 3, 4);
        assertEquals("128525128526128540128545", AppPreferences.getInstance().getString("password"));
    }

    @Test
    public void rightPinIsAcceptedWithTheDigitKeypad() {
        // The value is seeded in the encoding the digit keypad produces, so the same key positions
        // match only after the keypad is switched.
        AppPreferences.getInstance().setString("password", "000001000002000003000004");
        PinActivity activity = pin(2);
        activity.findViewById(R.id.switch_keyboard).performClick();
        assertEquals("1", ((Button) activity.findViewById(R.id.digit_1)).getText().toString());
        type(activity, 1, 2, 3, 4);
        // The next screen starts through a TaskStackBuilder, which Robolectric does not record:
        // the right PIN is seen by the missing shake and the kept input.
        assertNull(activity.findViewById(R.id.dots_wrap).getAnimation());
        // Four keys leave 24 characters in the field, the same length as the stored value, which
        // shows the entry was not cleared.
        assertEquals(24, ((TextView) activity.findViewById(R.id.pin)).getText().length());
    }

    @Test
    public void wrongPinShakesAndOpensNothing() {
        AppPreferences.getInstance().setString("password", "128525128526128540128545");
        // With recording on, a wrong PIN also asks for an intruder photo.
        AppPreferences.getInstance().setBoolean("record_invalid_attempt", true);
        PinActivity activity = pin(2);
        type(activity, 1, 2, 3);
        // Backspace drops key 3, so the entry becomes keys 1, 2, 5, 4 and differs from the stored
        // 1, 2, 3, 4.
        activity.findViewById(R.id.backspace).performClick();
        type(activity, 5, 4);
        assertNotNull(activity.findViewById(R.id.dots_wrap).getAnimation());
        // A rejected PIN must not launch the next screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Enter your PIN", title(activity));
        assertEquals("", ((TextView) activity.findViewById(R.id.pin)).getText().toString());
        assertEquals("Wrong PIN: a photo was taken", ShadowToast.getTextOfLatestToast());
        // This machine has no camera, so no picture arrives and no attempt is saved.
        assertTrue(IntruderAttempt.getAll().isEmpty());
    }

    @Test
    public void currentPinRemovesThePin() {
        AppPreferences.getInstance().setString("password", "128525128526128540128545");
        // State 3 accepts the current PIN and then clears it, leaving an empty string in the
        // preference.
        PinActivity activity = pin(3);
        type(activity, 1, 2, 3, 4);
        assertEquals("", AppPreferences.getInstance().getString("password"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void attemptsGridOpensTheTappedAttempt() throws Exception {
        // Two attempts, with files 1.jpg and then 2.jpg.
        attempt("1", 1);
        attempt("2", 2);
        PinAttemptsActivity activity = Robolectric.buildActivity(PinAttemptsActivity.class).setup().get();
        assertEquals("Invalid PIN attempts", activity.getSupportActionBar().getTitle().toString());
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The grid is measured and laid out by hand so that it creates its child views before
        // getChildCount is read.
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        assertEquals(2, grid.getChildCount());
        // Child 1 is the older attempt, because the newest is shown first. The "id" extra carries
        // the tapped position, which the detail screen uses as its page index.
        grid.getChildAt(1).performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("id", -1));
    }

    @Test
    public void selectedAttemptsAreDeletedWithTheirPictures() throws Exception {
        attempt("1", 1);
        IntruderAttempt newest = attempt("2", 2);
        PinAttemptsActivity activity = Robolectric.buildActivity(PinAttemptsActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        // A long click on child 0, the newest attempt, starts selection mode, and the action bar
        // shows the count.
        grid.getChildAt(0).performLongClick();
        assertEquals("1 selected", activity.getSupportActionBar().getTitle().toString());
        // A bare menu item with id 0 is passed straight to onOptionsItemSelected; the assertions
        // below show that it deletes the selection.
        MenuItem delete = new RoboMenuItem(0);
        activity.onOptionsItemSelected(delete);
        List<IntruderAttempt> left = IntruderAttempt.getAll();
        assertEquals(1, left.size());
        assertEquals("1.jpg", left.get(0).getFile().getName());
        // Deleting an attempt also removes its picture from disk.
        assertFalse(newest.getFile().exists());
        assertEquals(1, grid.getAdapter().getItemCount());
        // Once the selection is deleted, the action bar returns to the normal title.
        assertEquals("Invalid PIN attempts", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void detailPagesThroughTheAttempts() throws Exception {
        attempt("1", 1);
        attempt("2", 2);
        // The list is read before the detail screen opens, so all.get(0) is the entry for page 0.
        List<IntruderAttempt> all = IntruderAttempt.getAll();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinAttemptsDetailActivity.class).putExtra("id", 1);
        PinAttemptsDetailActivity activity = Robolectric.buildActivity(PinAttemptsDetailActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The screen opens on the page named by the "id" extra.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(all.get(0).getTitle(), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void settingsSetTheLockAndTheIntruderPhoto() {
        SettingsAppLockActivity activity = Robolectric.buildActivity(SettingsAppLockActivity.class).setup().get();
        assertEquals("App lock", activity.getSupportActionBar().getTitle().toString());
        ((SwitchCompat) activity.findViewById(R.id.record_invalid_attempt)).setChecked(true);
        // The switch writes its preference as soon as it changes, with no save step.
        assertTrue(AppPreferences.getInstance().getBoolean("record_invalid_attempt"));
        SwitchCompat lock = activity.findViewById(R.id.app_lock);
        // With no PIN stored, turning the lock on leaves the switch off and opens PinActivity in
        // state 0 so that a new PIN can be set first.
        lock.performClick();
        assertFalse(lock.isChecked());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("current_state", -1));
    }

    @Test
    public void unlockWithoutAnAdUnlocksNothing() {
        // mode is a static field, so it has to be set before the activity is built; this test does
        // not reset it.
        UnlockActivity.mode = 1;
        UnlockActivity activity = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        assertEquals("Dark mode", title(activity));
        Button unlock = activity.findViewById(R.id.button_unlock);
        unlock.performClick();
        // While the ad loads, the button reads "Loading…" and is disabled so it can't be pressed
        // twice.
        assertEquals("Loading…", unlock.getText().toString());
        assertFalse(unlock.isEnabled());
        // Advancing the main looper by one second lets the load attempt end. With no ad shown, the
        // button is restored and the feature stays locked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Unlock", unlock.getText().toString());
        assertTrue(unlock.isEnabled());
        assertFalse(AppPreferences.getInstance().getBoolean("dark_mode_unlocked"));
        activity.findViewById(R.id.button_not_now).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unlockModeWithoutAnAdUnlocksNothing() {
        // Mode type 0 selects the street mode screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnlockModeActivity.class).putExtra("mode_type", 0);
        UnlockModeActivity activity = Robolectric.buildActivity(UnlockModeActivity.class, intent).setup().get();
        assertEquals("Street mode", title(activity));
        Button unlock = activity.findViewById(R.id.button_unlock);
        unlock.performClick();
        assertFalse(unlock.isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(unlock.isEnabled());
        assertFalse(AppPreferences.getInstance().getBoolean("street_mode_unlocked"));
        activity.findViewById(R.id.button_not_now).performClick();
        // Declining returns RESULT_CANCELED to the caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
