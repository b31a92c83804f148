package sk.talberel.messenger.models;

import android.net.Uri;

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
    // the stored chat (room.ChatEntity): its id, a group's name and server id, its ringtone
    private long id;
    private String name;
    private int serverId;
    private String ringtoneUri = "";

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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * A group's name; null for a chat with one address.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri == null ? "" : ringtoneUri;
    }

    /** A copy of the chat, to change and store beside the original. */
    public Chat copy() {
        Chat chat = new Chat();
        chat.address = address;
        chat.contactInfo = contactInfo;
        chat.lastMessage = lastMessage;
        chat.id = id;
        chat.name = name;
        chat.serverId = serverId;
        chat.ringtoneUri = ringtoneUri;
        return chat;
    }

    /**
     * The chat itself: the other versions reach a chat's id and name through its "chat" or
     * "conversation" row.
     */
    public Chat getChat() {
        return this;
    }

    public Chat getConversation() {
        return this;
    }

    public ContactInfo getContact() {
        return contactInfo;
    }

    public Uri getPhotoUri() {
        return contactInfo.getPhotoUri();
    }
}
