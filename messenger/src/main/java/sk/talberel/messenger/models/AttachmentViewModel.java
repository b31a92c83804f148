/*
 * Exposes attachment storage to the UI through an AttachmentRepository, which it creates from the
 * Application and keeps for the view model's life. Attachments are converted to an
 * AttachmentEntity array before insertion, and reads arrive either as LiveData for many message
 * ids or through a listener for one.
 */
package sk.talberel.messenger.models;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.room.AttachmentEntity;
import sk.talberel.messenger.room.AttachmentRepository;

public class AttachmentViewModel extends AndroidViewModel {

    private AttachmentRepository mRepository;

    public AttachmentViewModel(@NonNull Application application) {
        super(application);

        mRepository = new AttachmentRepository(application);
    }

    public void insert(ArrayList<Attachment> attachments) {
        mRepository.insert(toAttachmentEntities(attachments));
    }

    public void delete(int id) {
        mRepository.delete(id);
    }

    public LiveData<List<AttachmentEntity>> getAttachmentsByMessageIds(ArrayList<Integer> messageIds) {
        // The repository takes an array, so the list is copied into one; an empty list gives an
        // empty array.
        Integer[] ids = messageIds.toArray(new Integer[0]);
        return mRepository.getAttachmentsByMessageIds(ids);
    }

    public void getAttachmentsByMessageId(Integer messageId, AttachmentRepository.AttachmentListener attachmentListener) {
        mRepository.getAttachmentsByMessageId(messageId, attachmentListener);
    }

    private AttachmentEntity[] toAttachmentEntities(@NonNull ArrayList<Attachment> attachments) {
        final AttachmentEntity[] attachmentsEntities = new AttachmentEntity[attachments.size()];

        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            // Only message id, file name and file path are carried over; bytes, type and MMS part
            // id are not stored, and 0 is passed as the first value.
            attachmentsEntities[i] = new AttachmentEntity(
                    0,
                    attachment.getMessageId(),
                    attachment.getFileName(),
                    attachment.getFilePath());
        }

        return attachmentsEntities;
    }
}
