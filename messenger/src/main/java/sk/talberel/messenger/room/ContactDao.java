/*
 * Room DAO for the contact table. It offers a full synchronous read, a live lookup by phone
 * number, and inserts and deletes of entities.
 */
package sk.talberel.messenger.room;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ContactDao {

    @Query("SELECT * FROM contact")
    List<ContactEntity> getAllContacts();

    /**
     * The LiveData queries off the main thread and emits again whenever the contact table changes.
     * It holds null while no row matches.
     */
    @Query("SELECT * FROM contact WHERE phone_number = :address LIMIT 1")
    LiveData<ContactEntity> getContactByAddress(String address);

    // a contact stored again (mute, new name) replaces its row
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ContactEntity... contactEntities);

    /**
     * Rows are matched by primary key (id) only.
     */
    @Delete
    void delete(ContactEntity... contactEntities);
}
