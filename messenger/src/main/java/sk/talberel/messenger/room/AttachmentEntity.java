/*
 * Maps one row of the attachment table, linking a stored file's name and path to its message
 * through message_id.
 */
package sk.talberel.messenger.room;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "attachment")
public class AttachmentEntity {
    /**
     * Because of autoGenerate, an id of 0 on insert is replaced by a new row id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name = "message_id")
    private int messageId;

    @ColumnInfo(name = "file_name")
    private String fileName;

    @ColumnInfo(name = "file_path")
    private String filePath;

    /**
     * There are no setters; the read queries rebuild each entity through this constructor.
     */
    public AttachmentEntity(int id, int messageId, String fileName, String filePath) {
        this.id = id;
        this.messageId = messageId;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public int getId() {
        return id;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
