/*
 * Wraps ContactDao for callers that hold an Application. Reads go straight to the DAO. insert and
 * delete each start an AsyncTask whose doInBackground makes the DAO call. Neither write reports
 * back, so callers can't tell when it has finished; a LiveData from getContactByAddress shows the
 * change once it lands.
 */
package sk.talberel.messenger.room;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import java.util.List;

/**
 * Writes run on AsyncTask threads so callers on the main thread do not block.
 */
public class ContactRepository {

    private ContactDao contactDao;

    public ContactRepository(Application application) {
        // Every repository shares the single database instance.
        contactDao = MessengerDatabase.getDatabase(application).contactDao();
    }

    /**
     * Queries synchronously; must not be called from the main thread.
     */
    public List<ContactEntity> getAllContacts() {
        return contactDao.getAllContacts();
    }

    /**
     * Safe to call on any thread: the LiveData runs the query itself, off the main thread.
     */
    public LiveData<ContactEntity> getContactByAddress(String address) {
        return contactDao.getContactByAddress(address);
    }

    public void insert(ContactEntity... contactEntities) {
        // AsyncTask.execute runs tasks one at a time, in submission order, so an insert followed
        // by a delete is applied in that order.
        new InsertAsyncTask(contactDao).execute(contactEntities);
    }

    public void delete(ContactEntity... contactEntities) {
        new DeleteAsyncTask(contactDao).execute(contactEntities);
    }

    /**
     * Static nested tasks hold only the DAO, not the repository.
     */
    private static class InsertAsyncTask extends AsyncTask<ContactEntity, Void, Void> {
        private ContactDao contactDao;

        private InsertAsyncTask(ContactDao contactDao) {
            this.contactDao = contactDao;
        }

        @Override
        protected Void doInBackground(ContactEntity... contactEntities) {
            contactDao.insert(contactEntities);
            return null;
        }
    }

    /**
     * Deletes are matched by id; the other fields of the passed entities don't matter.
     */
    private static class DeleteAsyncTask extends AsyncTask<ContactEntity, Void, Void> {
        private ContactDao contactDao;

        private DeleteAsyncTask(ContactDao contactDao) {
            this.contactDao = contactDao;
        }

        @Override
        protected Void doInBackground(ContactEntity... contactEntities) {
            contactDao.delete(contactEntities);
            return null;
        }
    }
}
