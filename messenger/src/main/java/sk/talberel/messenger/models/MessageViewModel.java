/*
 * Gives the UI access to stored messages through MessageRepository. Conversations are read as
 * LiveData, and ChatMessage lists are converted into MessageEntity arrays for insert, update and
 * delete. markAsRead, deleteAllSms and deleteByAddress pass their arguments straight through, and
 * deleteAllSms reports back through the listener it is given.
 */
package sk.talberel.messenger.models;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.room.MessageEntity;
import sk.talberel.messenger.room.MessageRepository;

public class MessageViewModel extends AndroidViewModel {

    private MessageRepository repository;

    public MessageViewModel(@NonNull Application application) {
        super(application);
        this.repository = new MessageRepository(application);
    }

    public LiveData<List<MessageEntity>> getMessagesByAddress(final String address) {
        return this.repository.getMessagesByAddress(address);
    }

    public LiveData<List<MessageEntity>> getMessagesGroupedByAddress() {
        return this.repository.getMessagesGroupedByAddress();
    }

    public void insert(ArrayList<ChatMessage> chatMessages) {
        this.repository.insert(toMessageEntities(chatMessages));
    }

    public void update(ArrayList<ChatMessage> chatMessages) {
        this.repository.update(toMessageEntities(chatMessages));
    }

    public void markAsRead(String address) {
        this.repository.markAsRead(address);
    }

    public void deleteAllSms(MessageRepository.MessageRepositoryListener listener) {
        this.repository.deleteAllSms(listener);
    }

    public void delete(ArrayList<ChatMessage> chatMessages) {
        this.repository.delete(toMessageEntities(chatMessages));
    }

    /**
     * The list of strings goes to the repository as it is, with no conversion.
     */
    public void deleteByAddress(ArrayList<String> messages) {
        this.repository.deleteByAddress(messages);
    }

    /**
     * Copies the three ids, address, body, date, direction and read flag, in list order.
     * Attachments, mmsId and the cached sticker are not carried over. An empty list gives an empty
     * array.
     */
    private MessageEntity[] toMessageEntities(ArrayList<ChatMessage> chatMessages) {
        MessageEntity[] messageEntities = new MessageEntity[chatMessages.size()];

        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage chatMessage = chatMessages.get(i);
            MessageEntity messageEntity = new MessageEntity(
                chatMessage.getId(),
                chatMessage.getMessageId(),
                chatMessage.getSmsId(),
                chatMessage.getAddress(),
                chatMessage.getBody(),
                chatMessage.getDate(),
                chatMessage.getType(),
                chatMessage.getIsRead()
            );

            messageEntities[i] = messageEntity;
        }

        return messageEntities;
    }
}
