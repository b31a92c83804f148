/*
 * Room entity for the message table. It is immutable: Room builds it through the constructor,
 * whose parameter names match the fields. @Update and @Delete match rows by id, so an entity built
 * for them must carry the stored id.
 */
package sk.talberel.messenger.room;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One stored message, SMS (message_id 0) or free message (message_id = server id).
 */
@Entity(tableName = "message")
public class MessageEntity {

    /**
     * An id of 0 means "not stored yet"; SQLite assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name = "message_id")
    private int messageId;

    @ColumnInfo(name = "sms_id")
    private int smsId;

    private String address;

    private String body;

    /**
     * Each address's newest message is picked by the maximum of this value, and lists are sorted
     * by it.
     */
    private long date;

    private int type;

    /**
     * MessageDao.markAsRead sets this to 1 for a whole address.
     */
    @ColumnInfo(name = "is_read")
    private int isRead;

    /**
     * Room reads rows through this constructor, pairing each parameter with the field of the same
     * name.
     */
    public MessageEntity(int id, int messageId, int smsId, String address, String body, long date, int type, int isRead) {
        this.id = id;
        this.messageId = messageId;
        this.smsId = smsId;
        this.address = address;
        this.body = body;
        this.date = date;
        this.type = type;
        this.isRead = isRead;
    }

    public int getId() {
        return id;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getSmsId() {
        return smsId;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public int getIsRead() {
        return isRead;
    }
}
