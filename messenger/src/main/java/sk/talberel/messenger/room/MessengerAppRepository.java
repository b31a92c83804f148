/*
 * Wraps MessengerAppDao for callers that hold an Application. insert and deleteAll run in
 * AsyncTasks. getAllGreaterThan returns LiveData, and getNumberOfUsage queries on the caller's
 * thread. deleteAll tells its listener on the main thread once every row is gone. A caller can
 * wait for that before inserting fresh rows.
 */
package sk.talberel.messenger.room;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import java.util.List;

/**
 * Writes run on AsyncTask's serial executor, so a task started after an insert sees its row.
 */
public class MessengerAppRepository {

    /**
     * Called on the main thread once deleteAll has finished.
     */
    public interface AsyncTaskListener {
        void onPostExecute();
    }

    private MessengerAppDao messengerAppDao;

    public MessengerAppRepository(Application application) {
        messengerAppDao = MessengerDatabase.getDatabase(application).messengerAppDao();
    }

    public void insert(MessengerAppEntity... messengerAppEntities) {
        new InsertAsyncTask(messengerAppDao).execute(messengerAppEntities);
    }

    /**
     * Deletes every stored use; the listener hears of it on the main thread.
     */
    public void deleteAll(AsyncTaskListener listener) {
        // The listener must not be null: onPostExecute calls it without a check.
        new DeleteAllAsyncTask(messengerAppDao, listener).execute();
    }

    public LiveData<List<MessengerAppEntity>> getAllGreaterThan(Long lastSync) {
        // Rows dated at or before lastSync are left out; the LiveData updates as new uses are
        // inserted.
        return messengerAppDao.getAllGreaterThan(lastSync);
    }

    /**
     * Queries synchronously; must not be called from the main thread.
     */
    public Integer getNumberOfUsage(String packageName) {
        // Returns 0, not null, for a package that was never used.
        return messengerAppDao.getNumberOfUsage(packageName);
    }

    private static class InsertAsyncTask extends AsyncTask<MessengerAppEntity, Void, Void> {
        private MessengerAppDao messengerAppDao;

        private InsertAsyncTask(MessengerAppDao messengerAppDao) {
            this.messengerAppDao = messengerAppDao;
        }

        @Override
        protected Void doInBackground(MessengerAppEntity... messengerAppEntities) {
            // Rows with id 0 get generated ids.
            messengerAppDao.insert(messengerAppEntities);
            return null;
        }
    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {
        private MessengerAppDao messengerAppDao;
        private AsyncTaskListener listener;

        private DeleteAllAsyncTask(MessengerAppDao messengerAppDao, AsyncTaskListener listener) {
            this.messengerAppDao = messengerAppDao;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Clears the whole table, including rows not yet synced.
            messengerAppDao.deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the delete has been committed.
            listener.onPostExecute();
        }
    }
}
