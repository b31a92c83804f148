package data;

import java.util.List;

import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.Chat;

/**
 * A chat with its participants.
 */
public class ChatWithUsers {

    private final Chat chat;
    private final List<ChatContact> contacts;

    public ChatWithUsers(Chat chat, List<ChatContact> contacts) {
        this.chat = chat;
        this.contacts = contacts;
    }

    public Chat getChat() {
        return chat;
    }

    public List<ChatContact> getContacts() {
        return contacts;
    }

    /** The participant with the user's own number, or null when the user is not one. */
    public ChatContact getCurrentUser() {
        String myNumber = AppPreferences.getInstance().getString("my_phone_number");
        for (ChatContact contact : contacts) {
            if (myNumber.equals(contact.getAddress()))
                return contact;
        }
        return null;
    }

    /** The first participant other than the user: in a chat with one address, that address. */
    public ChatContact getUser() {
        ChatContact me = getCurrentUser();
        for (ChatContact contact : contacts) {
            if (contact != me)
                return contact;
        }
        return null;
    }
}
