/*
 * Declares the Room database: its six entity tables and the DAO for each. It keeps a single lazily
 * built instance that every repository reaches through getDatabase. attachmentDao is the one DAO
 * built by hand rather than generated from an abstract method.
 */
package sk.talberel.messenger.room;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import data.ChatContact;

/**
 * The app's Room database, one instance per process.
 */
@Database(entities = {MessageEntity.class, ContactEntity.class, MessengerAppEntity.class, ChatEntity.class, ChatContact.class, AttachmentEntity.class}, version = 1, exportSchema = false)
public abstract class MessengerDatabase extends RoomDatabase {

    // volatile lets a thread that sees a non-null INSTANCE also see the fully built database.
    private static volatile MessengerDatabase INSTANCE;

    public abstract MessageDao messageDao();

    public abstract ContactDao contactDao();

    public abstract MessengerAppDao messengerAppDao();

    public abstract ChatDao chatDao();

    /** AttachmentDao_Impl is the DAO's generated form already, so Room makes none for it. */
    public AttachmentDao attachmentDao() {
        // Builds a new DAO object on each call; all of them share this database.
        return new AttachmentDao_Impl(this);
    }

    // Alias of getDatabase.
    public static MessengerDatabase getInstance(Context context) {
        return getDatabase(context);
    }

    public static MessengerDatabase getDatabase(final Context context) {
        // The first check skips the lock once the database exists.
        if (INSTANCE == null) {
            synchronized (MessengerDatabase.class) {
                // The second check, inside the lock, stops two threads that both passed the first
                // check from building two databases.
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding on to an Activity.
                    // No migrations are added, so the schema stays at version 1.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), MessengerDatabase.class, "messenger_database").build();
                }
            }
        }
        return INSTANCE;
    }
}
