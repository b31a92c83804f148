/*
 * Drives the push services directly under Robolectric. The registration service handles one
 * intent, and the test waits for the stub server to record a token. Pushes are GCM RECEIVE intents
 * started into MyGcmListenerService, and the resulting notifications are read back from the
 * NotificationManager shadow.
 */
package sk.talberel.recommendedapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.recommendedapps.StubServerRule.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import sk.talberel.recommendedapps.activities.MessengerActivity;
import sk.talberel.recommendedapps.gcm.MyGcmListenerService;
import sk.talberel.recommendedapps.gcm.RegistrationIntentService;

/** Push: registering for it, and a push becoming a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    private static void push(String type, String message, String data) {
        // The extras follow a GCM message: type selects what the notification opens, message is
        // its text and data is a JSON string.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "000000000000").putExtra("type", type)
                .putExtra("message", message).putExtra("data", data);
        // Creates the service and delivers the intent through onStartCommand, with flags 0 and
        // start id 1.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationSendsThePushTokenToTheServer() throws Exception {
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class)).create().handleIntent();
        // The token can reach the server after handleIntent returns, so await runs the looper and
        // rechecks the recorded tokens.
        await(() -> rule.server.pushTokens.size() == 1);
    }

    @Test
    public void aPushShowsItsNotification() {
        push("1", "Read the news", "{\"title\":\"News\",\"url\":\"https://example.com/news\"}");
        push("0", "Your messengers", "{}");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(2, all.size());
        // No order of getAllNotifications is relied on: the one titled News is picked by its
        // title, and the other is taken as the app notification.
        Notification url = all.get(0).extras.getString(Notification.EXTRA_TITLE).equals("News") ? all.get(0) : all.get(1);
        Notification app = url == all.get(0) ? all.get(1) : all.get(0);
        assertEquals("Read the news", url.extras.getString(Notification.EXTRA_TEXT));
        // Type 1 opens the URL given in data. Type 0 opens MessengerActivity under the fixed title
        // Messenger.
        assertEquals("https://example.com/news", shadowOf(url.contentIntent).getSavedIntent().getDataString());
        assertEquals("Messenger", app.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MessengerActivity.class.getName(), shadowOf(app.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
