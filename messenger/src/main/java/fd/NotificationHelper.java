package fd;

import android.app.NotificationManager;
import android.content.Context;

import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;

/**
 * The notifications of other versions, shown by helpers.NotificationUtils.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * The notification of a received message, named after the chat's contact.
     */
    public static void showMessageNotification(ChatMessage message, Chat chat) {
        NotificationUtils.createMessageNotification(chat.getContactInfo(), message);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }
}
