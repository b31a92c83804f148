package hd;

import android.app.Application;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import androidx.lifecycle.AndroidViewModel;

import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.room.ChatEntity;
import sk.talberel.messenger.room.MessengerDatabase;

/**
 * One stored chat, read and changed.
 */
public class ChatViewModel extends AndroidViewModel {

    private final MessengerDatabase db;

    public ChatViewModel(@NonNull Application application) {
        super(application);
        db = MessengerDatabase.getDatabase(application);
    }

    /** The stored chat, or an empty one (id 0) when there is none. Not on the main thread. */
    public Chat getChat(long chatId) {
        ChatEntity chat = db.chatDao().getChat(chatId);
        return chat == null ? new Chat() : chat.toChat();
    }

    public void updateChat(Chat chat) {
        ChatEntity entity = new ChatEntity(chat);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> db.chatDao().update(entity));
    }
}
