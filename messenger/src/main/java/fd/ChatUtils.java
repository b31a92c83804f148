package fd;

import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.room.MessengerDatabase;

/**
 * The stored chats as the receivers of other versions reach them. Calls run on the caller's
 * thread: not on the main thread.
 */
public final class ChatUtils {

    private ChatUtils() {
    }

    /**
     * The chat of the address (in the form messages keep it) with its contact; stored on first use.
     */
    public static Chat findOrCreateChat(MessengerDatabase db, String address) {
        Chat chat = new Chat();
        chat.setAddress(address);
        chat.setId(db.chatDao().findOrCreate(chat.getAddress()).getId());
        return chat;
    }
}
