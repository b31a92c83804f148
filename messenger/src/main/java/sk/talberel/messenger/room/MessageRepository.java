/*
 * Wraps MessageDao for callers that hold an Application. Read methods return the DAO's LiveData
 * unchanged. Each write wraps its DAO call in a Runnable and hands it to run. run starts a
 * WriteAsyncTask that calls the Runnable in doInBackground, then notifies an optional listener in
 * onPostExecute. Only deleteAllSms accepts a listener; every other write reports nothing back.
 */
package sk.talberel.messenger.room;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs writes on AsyncTask threads; reads come as LiveData, which queries off the main thread.
 */
public class MessageRepository {

    private MessageDao messageDao;

    public MessageRepository(Application application) {
        messageDao = MessengerDatabase.getDatabase(application).messageDao();
    }

    public LiveData<List<MessageEntity>> getMessagesByAddress(String address) {
        return messageDao.getMessagesByAddress(address);
    }

    public LiveData<List<MessageEntity>> getMessagesGroupedByAddress() {
        return messageDao.getMessagesGroupedByAddress();
    }

    public void insert(final MessageEntity... messageEntities) {
        // The varargs array is captured by the anonymous Runnable, which is why the parameter is
        // final.
        run(new Runnable() { public void run() { messageDao.insert(messageEntities); } }, null);
    }

    public void update(final MessageEntity... messageEntities) {
        run(new Runnable() { public void run() { messageDao.update(messageEntities); } }, null);
    }

    public void markAsRead(final String address) {
        run(new Runnable() { public void run() { messageDao.markAsRead(address); } }, null);
    }

    /**
     * Deletes the SMS rows (free messages stay); the listener hears of it on the main thread.
     */
    public void deleteAllSms(MessageRepositoryListener listener) {
        run(new Runnable() { public void run() { messageDao.deleteAllSms(); } }, listener);
    }

    public void delete(final MessageEntity... messageEntities) {
        run(new Runnable() { public void run() { messageDao.delete(messageEntities); } }, null);
    }

    public void deleteByAddress(final ArrayList<String> addresses) {
        run(new Runnable() { public void run() { messageDao.deleteByAddress(addresses); } }, null);
    }

    /**
     * A new task per write. execute uses AsyncTask's serial executor, so writes run one after
     * another in the order they were requested.
     */
    private static void run(Runnable write, MessageRepositoryListener listener) {
        new WriteAsyncTask(write, listener).execute();
    }

    private static class WriteAsyncTask extends AsyncTask<Void, Void, Void> {
        private Runnable write;
        private MessageRepositoryListener listener;

        private WriteAsyncTask(Runnable write, MessageRepositoryListener listener) {
            this.write = write;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread, so Room accepts the query here.
            write.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Writes started without a listener pass null.
            if (listener != null) {
                // onPostExecute runs on the main thread, after the write has finished.
                listener.onComplete();
            }
        }
    }

    /**
     * Lets a caller act, on the main thread, once a write has finished.
     */
    public interface MessageRepositoryListener {
        void onComplete();
    }
}
