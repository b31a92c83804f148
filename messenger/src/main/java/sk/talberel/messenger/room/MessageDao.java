/*
 * Room DAO for the message table. Reads return LiveData that queries again whenever the table
 * changes. getMessagesGroupedByAddress keeps a row when its date equals the newest date of its
 * address. GROUP BY address then keeps one id per address even when two messages share that date;
 * for example, dates 5 and 9 for one address yield the id of the date-9 row. insert(ChatMessage)
 * turns a model message into an entity and delegates to the single-row insert.
 */
package sk.talberel.messenger.room;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

import sk.talberel.messenger.models.ChatMessage;

@Dao
public interface MessageDao {

    // Newest first: the conversation list is drawn reversed.
    @Query("SELECT * FROM message WHERE address = :address ORDER BY date DESC")
    LiveData<List<MessageEntity>> getMessagesByAddress(String address);

    // The newest message of each address, newest chat first.
    @Query("SELECT * FROM message WHERE id IN (SELECT id FROM message m WHERE m.date = (SELECT MAX(date) FROM message WHERE address = m.address) GROUP BY address) ORDER BY date DESC")
    LiveData<List<MessageEntity>> getMessagesGroupedByAddress();

    /**
     * Inserts several entities at once; every entity with id 0 gets a new generated id.
     */
    @Insert
    void insert(MessageEntity... messageEntities);

    // one message; gives its row id
    @Insert
    long insert(MessageEntity messageEntity);

    /**
     * Stores the message as a new row; gives its id.
     */
    default long insert(ChatMessage message) {
        // Passing 0 as the id makes Room generate one. The arguments follow the MessageEntity
        // constructor's order.
        return insert(new MessageEntity(0, message.getMessageId(), message.getSmsId(), message.getAddress(),
                message.getBody(), message.getDate(), message.getType(), message.getIsRead()));
    }

    @Update
    void update(MessageEntity... messageEntities);

    /**
     * Marks every message of the address as read, whichever direction it went.
     */
    @Query("UPDATE message SET is_read = 1 WHERE address = :address")
    void markAsRead(String address);

    /**
     * Per MessageEntity, rows with message_id 0 are SMS, so free messages survive this delete.
     */
    @Query("DELETE FROM message WHERE message_id = 0")
    void deleteAllSms();

    @Delete
    void delete(MessageEntity... messageEntities);

    /**
     * Room expands :addresses into one placeholder per element.
     */
    @Query("DELETE FROM message WHERE address IN (:addresses)")
    void deleteByAddress(List<String> addresses);
}
