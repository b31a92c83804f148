package hd;

import java.util.List;

import sk.talberel.messenger.models.ChatMessage;

/**
 * The favourite messages as a list shows them, with the list's title.
 */
public class FavoriteState {

    private final List<ChatMessage> messages;
    private final String title;

    public FavoriteState(List<ChatMessage> messages, String title) {
        this.messages = messages;
        this.title = title;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public String getTitle() {
        return title;
    }
}
