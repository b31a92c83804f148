package sk.talberel.messenger.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Room access to the attachment table, keyed for lookups by the owning message's id.
 */
@Dao
public interface AttachmentDao {

    @Insert
    void insert(AttachmentEntity... entities);

    @Update
    void update(AttachmentEntity... entities);

    /**
     * An empty array gives "IN ()" with no placeholders; the result stays live and re-emits
     * whenever the attachment table changes.
     */
    @Query("SELECT * FROM attachment WHERE message_id IN (:messageIds)")
    LiveData<List<AttachmentEntity>> getAttachmentsByMessageIds(Integer[] messageIds);

    @Query("SELECT * FROM attachment WHERE message_id = :messageId")
    List<AttachmentEntity> getAttachmentsByMessageId(Integer messageId);

    @Query("DELETE FROM attachment WHERE message_id = :messageId")
    void delete(int messageId);

    @Query("SELECT * FROM attachment WHERE message_id = :messageId")
    List<AttachmentEntity> getMessageAttachments(int messageId);
}
