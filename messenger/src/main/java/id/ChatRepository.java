package id;

import sk.talberel.messenger.room.ChatEntity;
import sk.talberel.messenger.room.MessengerDatabase;

/**
 * The stored chats as the receivers of other versions change them. Calls run on the caller's
 * thread: not on the main thread.
 */
public class ChatRepository {

    private final MessengerDatabase db;

    public ChatRepository(MessengerDatabase db) {
        this.db = db;
    }

    /**
     * Marks the stored messages of the chat read; an unknown chat changes nothing.
     */
    public void markAsRead(long chatId) {
        ChatEntity chat = db.chatDao().getChat(chatId);
        if (chat != null && chat.getAddress() != null) {
            db.messageDao().markAsRead(chat.getAddress());
        }
    }
}
