package sk.talberel.messenger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import sk.talberel.messenger.room.MessageEntity;
import sk.talberel.messenger.room.MessengerDatabase;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's SMS store for the chats tests: one table of Telephony.Sms columns, newest first,
 * under every sms URI (inbox, sent), with the phone's SMS service; and the tests' waits and reads of the app's database.
 */
public class SmsStore extends ContentProvider {
    private SQLiteDatabase db;

    static SmsStore install() {
        // the phone's SMS service, which the platform asks for the subscription when it divides a
        // long text: subscription 1, and no to every question
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
        return Robolectric.setupContentProvider(SmsStore.class, "sms");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER, read INTEGER, type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("sms", projection, selection, args, null, null, order == null ? "date DESC" : order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("sms", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("sms", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Puts an SMS into the store (type 1 received, 2 sent); gives its id. */
    long add(String address, String body, long date, int read, int type) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", read);
        v.put("type", type);
        return ContentUris.parseId(insert(Telephony.Sms.CONTENT_URI, v));
    }

    /** "address|body|read|type" of each SMS, newest first. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT address, body, read, type FROM sms ORDER BY date DESC, _id DESC", null)) {
            while (c.moveToNext())
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3));
        }
        return rows;
    }

    /** A device without contacts: every query of the contacts provider (profile, lookups) finds nothing. */
    public static class NoContacts extends ContentProvider {
        static void install() {
            Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Runs the main looper until the condition holds (server replies and database work come on other threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** "address|body|message_id|sms_id|type|is_read" of each row of the app's message table, newest first. */
    static List<String> messages() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> {
            List<String> rows = new ArrayList<>();
            try (Cursor c = MessengerDatabase.getDatabase(RuntimeEnvironment.getApplication())
                    .query("SELECT address, body, message_id, sms_id, type, is_read FROM message ORDER BY date DESC", null)) {
                while (c.moveToNext())
                    rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|" + c.getInt(4) + "|" + c.getInt(5));
            }
            return rows;
        }).get();
    }

    static void store(MessageEntity... entities) throws Exception {
        Executors.newSingleThreadExecutor().submit(() ->
                MessengerDatabase.getDatabase(RuntimeEnvironment.getApplication()).messageDao().insert(entities)).get();
    }
}
