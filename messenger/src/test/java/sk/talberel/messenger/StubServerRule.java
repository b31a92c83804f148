package sk.talberel.messenger;

import android.arch.lifecycle.ViewModelProvider;

import com.karumi.dexter.Dexter;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.room.MessengerDatabase;
import stubserver.StubServer;

/**
 * Runs the stub server on this machine for one test and points the app's server setting at it.
 * It also clears the app's static state, which would otherwise outlive Robolectric's application
 * from one test to the next.
 */
public class StubServerRule extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = new StubServer(0).start();
        System.setProperty("messenger.server", server.url());
        clear(AppPreferences.class, "preferences");
        clear(AndroidApp.class, "myContactInfo");
        VerificationActivity.nextFragment = "fragment_enter_phone_number";
        VerificationActivity.isActive = false;
        clear(MessengerDatabase.class, "INSTANCE");
        // holds the first test's application, whose view models would open that test's database
        clear(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        // the same for the AndroidX view models of the other versions' screens
        clear(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        clear(Dexter.class, "instance");
        ChatActivity.isActive = false;
        // AndroidX recreates the activities it still knows of, those of earlier tests too, when
        // the night mode changes
        ((java.util.Collection<?>) get(androidx.appcompat.app.AppCompatDelegate.class, "sActivityDelegates")).clear();
        AndroidApp.changeNightMode(false);
    }

    @Override
    protected void after() {
        server.stop();
    }

    private static Object get(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
