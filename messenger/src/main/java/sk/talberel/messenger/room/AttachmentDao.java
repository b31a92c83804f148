/*
 * Declares the database operations on attachment rows, which are all tied to a message id. Rows
 * can be inserted from entities or from Attachment models, updated by row id, and deleted per
 * message. A message's attachments can be read once as a list, or for several message ids as
 * LiveData that refreshes.
 */
package sk.talberel.messenger.room;

import androidx.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

import sk.talberel.messenger.models.Attachment;

@Dao
public interface AttachmentDao {

    @Insert
    void insert(AttachmentEntity... entities);

    /**
     * Stores the attachments as rows: message id, file name and path (as AttachmentViewModel).
     */
    default void insert(Attachment... attachments) {
        // An id of 0 lets the insert assign a fresh row id, so each call adds new rows.
        AttachmentEntity[] entities = new AttachmentEntity[attachments.length];
        for (int i = 0; i < attachments.length; i++) {
            entities[i] = new AttachmentEntity(0, attachments[i].getMessageId(), attachments[i].getFileName(), attachments[i].getFilePath());
        }
        insert(entities);
    }

    @Update
    void update(AttachmentEntity... entities);

    @Query("SELECT * FROM attachment WHERE message_id IN (:messageIds)")
    LiveData<List<AttachmentEntity>> getAttachmentsByMessageIds(Integer[] messageIds);

    @Query("SELECT * FROM attachment WHERE message_id = :messageId")
    List<AttachmentEntity> getAttachmentsByMessageId(Integer messageId);

    @Query("DELETE FROM attachment WHERE message_id = :messageId")
    void delete(int messageId);

    @Query("SELECT * FROM attachment WHERE message_id = :messageId")
    List<AttachmentEntity> getMessageAttachments(int messageId);
}
