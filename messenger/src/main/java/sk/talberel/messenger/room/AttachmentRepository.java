/*
 * Moves attachment database work off the calling thread. Insert and delete are handed to AsyncTask
 * subclasses and return at once. The single-message lookup reports back through AttachmentListener
 * on the main thread, and the multi-message lookup returns the DAO's LiveData directly.
 * getAllMessageAttachments instead queries on whatever thread calls it.
 */
package sk.talberel.messenger.room;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

public class AttachmentRepository {

    private AttachmentDao attachmentDao;

    public AttachmentRepository(Application application) {
        MessengerDatabase messengerDatabase = MessengerDatabase.getDatabase(application);
        attachmentDao = messengerDatabase.attachmentDao();
    }

    public void insert(AttachmentEntity... attachmentEntities) {
        // Returns before the rows are written, so callers cannot tell when, or whether, the insert
        // finished.
        new InsertAsyncTask(attachmentDao).execute(attachmentEntities);
    }

    public LiveData<List<AttachmentEntity>> getAttachmentsByMessageIds(Integer... messageIds) {
        // Needs no task, because the returned LiveData runs its query in the background once
        // observed.
        return attachmentDao.getAttachmentsByMessageIds(messageIds);
    }

    public void getAttachmentsByMessageId(Integer messageId, AttachmentListener listener) {
        new GetAttachmentsAsyncTask(attachmentDao, listener).execute(messageId);
    }

    public void delete(int messageId) {
        new DeleteAsyncTask(attachmentDao).execute(messageId);
    }

    public List<AttachmentEntity> getAllMessageAttachments(int messageId) {
        return attachmentDao.getMessageAttachments(messageId);
    }

    //insert asynctask to insert attachments into the database
    private static class InsertAsyncTask extends AsyncTask<AttachmentEntity, Void, Void> {
        private AttachmentDao attachmentDao;

        private InsertAsyncTask(AttachmentDao attachmentDao) {
            this.attachmentDao = attachmentDao;
        }


        @Override
        protected Void doInBackground(AttachmentEntity... attachmentEntities) {
            attachmentDao.insert(attachmentEntities);
            return null;
        }
    }



    // async task to load the attachments of a message and hand them to the listener
    private static class GetAttachmentsAsyncTask extends AsyncTask<Integer, Void, Void> {
        private AttachmentDao attachmentDao;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * main thread.
         */
        private List<AttachmentEntity> entities;
        private AttachmentListener listener;

        private GetAttachmentsAsyncTask(AttachmentDao attachmentDao, AttachmentListener listener) {
            this.attachmentDao = attachmentDao;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // Only the first id passed to execute is used, and the repository always passes
            // exactly one.
            entities = attachmentDao.getAttachmentsByMessageId(integers[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With a null listener the lookup still runs, but its result is dropped.
            if (listener != null) {
                listener.onComplete(entities);
            }
        }
    }


    // async task to delete the attachments of a message
    private static class DeleteAsyncTask extends AsyncTask<Integer, Void, Void> {

        private AttachmentDao attachmentDao;
        private DeleteAsyncTask(AttachmentDao attachmentDao) {
            this.attachmentDao = attachmentDao;
        }


        @Override
        protected Void doInBackground(Integer... integers) {
            attachmentDao.delete(integers[0]);
            return null;
        }
    }


    /**
     * Receives the attachment list on the main thread; the list is empty, not null, when the
     * message has no attachments.
     */
    public interface AttachmentListener {
        void onComplete(List<AttachmentEntity> attachments);
    }
}
