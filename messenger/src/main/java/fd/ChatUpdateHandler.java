package fd;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.models.Chat;

/**
 * What follows a change of a stored chat.
 */
public final class ChatUpdateHandler {

    private ChatUpdateHandler() {
    }

    /**
     * A chat's notification channel ("chat_" + id) keeps the sound it was made with: when the
     * chat's ringtone changes, the channel goes, so that it is made again with the new sound.
     */
    public static void onChatUpdated(Chat newChat, Chat oldChat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !newChat.getRingtoneUri().equals(oldChat.getRingtoneUri())) {
            NotificationManager manager = (NotificationManager) AndroidApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.deleteNotificationChannel("chat_" + oldChat.getId());
        }
    }
}
