package sk.talberel.messenger.room;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One use of a messenger app opened from the app list: its package, the time and the number of
 * uses it counts. An id of 0 gets a new generated id on insert.
 */
@Entity(tableName = "messenger_app")
public class MessengerAppEntity {
    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name = "package_name")
    private String packageName;

    private Long date;

    private int count;

    public MessengerAppEntity(int id, String packageName, Long date, int count) {
        this.id = id;
        this.packageName = packageName;
        this.date = date;
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }
}
