package sk.talberel.messenger.models;

import java.util.ArrayList;

import sk.talberel.messenger.helpers.Helper;

/**
 * One conversation: its address, the contact behind it, its newest message and, in a chat screen,
 * its messages.
 */
public class Chat {
    private String address;
    private ContactInfo contactInfo = new ContactInfo();
    private ChatMessage lastMessage;
    private ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    private boolean selected = false;

    public String getAddress() {
        return address;
    }

    /**
     * Stores the address in the form messages use (E.164 when valid), so it compares equal to
     * their addresses, and looks up the contact behind it.
     */
    public void setAddress(String address) {
        ChatMessage message = new ChatMessage();
        message.setAddress(address);
        this.address = message.getAddress();
        this.contactInfo = Helper.getContactInfoByAddress(this.address);
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public ArrayList<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
