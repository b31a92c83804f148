/*
 * Pairs a chat and its members with the number of messages counted for it. Both values are fixed
 * at construction.
 */
package model;

import data.ChatWithUsers;

/**
 * How many messages a chat holds.
 */
public class ChatStatistics {

    private final ChatWithUsers chatWithUsers;
    private final int messageCount;

    public ChatStatistics(ChatWithUsers chatWithUsers, int messageCount) {
        this.chatWithUsers = chatWithUsers;
        this.messageCount = messageCount;
    }

    public ChatWithUsers getChatWithUsers() {
        return chatWithUsers;
    }

    public int getMessageCount() {
        return messageCount;
    }
}
