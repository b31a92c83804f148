/*
 * Room DAO for the chat table, its participant rows and two reads over the message table. Room
 * generates every abstract method from its annotation. findOrCreate is the one hand-written
 * method: it chains getChatByAddress and insert inside one transaction, so reading a chat row and
 * making it happen as a single step.
 */
package sk.talberel.messenger.room;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;
import android.arch.persistence.room.Update;

import java.util.List;

import data.ChatContact;

/**
 * The chats and their participants. Calls run on the caller's thread: not on the main thread.
 */
@Dao
public abstract class ChatDao {

    /** Messages stored per address. */
    public static class AddressCount {
        /**
         * Room fills these two fields by column name, so the query's aliases must stay address and
         * count.
         */
        public String address;
        public int count;
    }

    @Insert
    public abstract long insert(ChatEntity chat);

    @Update
    public abstract void update(ChatEntity chat);

    @Query("SELECT * FROM chat WHERE id = :id")
    public abstract ChatEntity getChat(long id);

    @Query("SELECT * FROM chat WHERE address = :address LIMIT 1")
    public abstract ChatEntity getChatByAddress(String address);

    /** The chat of the address, made on first use. */
    @Transaction
    public ChatEntity findOrCreate(String address) {
        // The unique index on chat.address means at most one row can match.
        ChatEntity chat = getChatByAddress(address);
        if (chat == null) {
            chat = new ChatEntity();
            chat.setAddress(address);
            // insert returns the generated row id; copying it back lets the caller use the new
            // chat's id without a second query.
            chat.setId(insert(chat));
        }
        return chat;
    }

    /**
     * Participants of one chat, sorted by name.
     */
    @Query("SELECT * FROM chat_user WHERE chat_id = :chatId ORDER BY name")
    public abstract List<ChatContact> getContacts(long chatId);

    // a participant added again replaces their row
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertContacts(List<ChatContact> contacts);

    /**
     * Room expands :ids into one placeholder per list element.
     */
    @Query("SELECT * FROM message WHERE id IN (:ids) ORDER BY date DESC")
    public abstract List<MessageEntity> getMessages(List<Integer> ids);

    /**
     * Addresses with the most messages come first; addresses with equal counts are ordered by
     * address.
     */
    @Query("SELECT address, COUNT(*) AS count FROM message GROUP BY address ORDER BY count DESC, address")
    public abstract List<AddressCount> countMessagesByAddress();
}
