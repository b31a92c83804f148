/*
 * Lets the UI store and query messenger app records through MessengerAppRepository, converting an
 * App into a MessengerAppEntity on insert. Queries return LiveData of the records above a
 * last-sync value, or the usage count for one package name. deleteAll reports back through its
 * listener.
 */
package sk.talberel.messenger.models;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import java.util.List;

import sk.talberel.messenger.room.MessengerAppEntity;
import sk.talberel.messenger.room.MessengerAppRepository;

public class MessengerAppViewModel extends AndroidViewModel {
    private MessengerAppRepository repository;

    public MessengerAppViewModel(@NonNull Application application) {
        super(application);
        this.repository = new MessengerAppRepository(application);
    }

    public void insert(App app) {
        this.repository.insert(toMessengerAppEntity(app));
    }

    public void deleteAll(MessengerAppRepository.AsyncTaskListener listener) {
        this.repository.deleteAll(listener);
    }

    public LiveData<List<MessengerAppEntity>> getAllGreaterThan(Long lastSync) {
        return this.repository.getAllGreaterThan(lastSync);
    }

    public Integer getNumberOfUsage(final String packageName) {
        return this.repository.getNumberOfUsage(packageName);
    }

    /**
     * Only the id, package name, last used value and usage count go into the entity.
     */
    private MessengerAppEntity toMessengerAppEntity(App app) {
        return new MessengerAppEntity(
            app.getId(),
            app.getPackageName(),
            app.getLastUsed(),
            app.getNumberOfUsage()
        );
    }
}
