/*
 * Room DAO for messenger_app usage rows. getAllGreaterThan folds the rows newer than lastSync into
 * one row per package: their counts are summed, and MAX(id) and MAX(date) give the grouped row its
 * id and date. getNumberOfUsage totals all uses of one package.
 */
package sk.talberel.messenger.room;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface MessengerAppDao {

    @Insert
    void insert(MessengerAppEntity... messengerAppEntities);

    @Query("DELETE FROM messenger_app")
    void deleteAll();

    // one row per package: the uses after lastSync added up, with the last use's date
    @Query("SELECT MAX(id) AS id, package_name, MAX(date) AS date, SUM(count) AS count FROM messenger_app WHERE date > :lastSync GROUP BY package_name")
    LiveData<List<MessengerAppEntity>> getAllGreaterThan(Long lastSync);

    /**
     * COALESCE turns the NULL that SUM gives for a package with no rows into 0.
     */
    @Query("SELECT COALESCE(SUM(count), 0) FROM messenger_app WHERE package_name = :packageName")
    Integer getNumberOfUsage(String packageName);
}
