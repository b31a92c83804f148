/*
 * Reads and edits a chat and its chat_user rows through the Room ChatDao. Every database step runs
 * on AsyncTask.SERIAL_EXECUTOR, so steps run one at a time, in the order they were queued.
 * loadChat publishes the chat with its contacts and registers an InvalidationTracker observer that
 * re-reads them whenever either table changes, and onCleared unregisters it. createGroup inserts
 * the chat, then the caller as admin, then queues the contacts through saveContacts, and it relies
 * on that serial order.
 */
package data;

import android.app.Application;
import android.arch.persistence.room.InvalidationTracker;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.room.ChatDao;
import sk.talberel.messenger.room.ChatEntity;
import sk.talberel.messenger.room.MessengerDatabase;

/**
 * A group chat and its participants: reads them (again whenever they change), renames the chat,
 * adds participants and makes new groups. The database work runs off the main thread, in order.
 */
public class ChatInfoViewModel extends AndroidViewModel {

    private final MessengerDatabase db;
    private final ChatDao dao;
    /**
     * Set by loadChat's task on the executor and read by onCleared to unregister it.
     */
    private InvalidationTracker.Observer observer;

    public ChatInfoViewModel(@NonNull Application application) {
        super(application);
        db = MessengerDatabase.getDatabase(application);
        dao = db.chatDao();
    }

    /** The chat with its participants, or null when there is no such chat. */
    public LiveData<ChatWithUsers> loadChat(long chatId) {
        MutableLiveData<ChatWithUsers> chat = new MutableLiveData<>();
        run(() -> {
            // Room watches the tables named here, so a write to chat or chat_user through this
            // database triggers onInvalidated.
            observer = new InvalidationTracker.Observer("chat", "chat_user") {
                @Override
                public void onInvalidated(@NonNull Set<String> tables) {
                    // The re-read is queued on the executor rather than run in the callback, so it
                    // stays in order with the writes.
                    run(() -> chat.postValue(find(chatId)));
                }
            };
            db.getInvalidationTracker().addObserver(observer);
            // postValue because this runs off the main thread; if several values are posted before
            // the main thread runs, observers see only the last.
            chat.postValue(find(chatId));
        });
        return chat;
    }

    private ChatWithUsers find(long chatId) {
        ChatEntity chat = dao.getChat(chatId);
        // Two queries: the chat row first, and its contacts only when that row exists, so a
        // missing chat reaches observers as null.
        return chat == null ? null : new ChatWithUsers(chat.toChat(), dao.getContacts(chatId));
    }

    /** Adds the participants to the chat, or brings them back when they had left. */
    public void addParticipants(ChatWithUsers chat) {
        run(() -> {
            for (ChatContact contact : chat.getContacts()) {
                // Changes the caller's ChatContact objects in place, on the executor thread: each
                // gets this chat's id and is marked active before the insert.
                contact.setChatId(chat.getChat().getId());
                contact.setActive(true);
            }
            dao.insertContacts(chat.getContacts());
        });
    }

    public void saveContacts(long chatId, List<Contact> contacts) {
        List<ChatContact> participants = new ArrayList<>();
        // Each contact becomes a non-admin participant keyed by phone number; the list is built on
        // the caller's thread and only the insert is queued.
        for (Contact contact : contacts)
            participants.add(new ChatContact(chatId, contact.phoneNumber(), contact.getName(), false));
        run(() -> dao.insertContacts(participants));
    }

    public void rename(long chatId, String name) {
        run(() -> {
            ChatEntity chat = dao.getChat(chatId);
            if (chat != null) {
                chat.setName(name);
                dao.update(chat);
            }
        });
    }

    /** A new group of the user, its administrator, and the contacts. */
    public void createGroup(String name, List<Contact> contacts) {
        Chat chat = new Chat();
        chat.setName(name);
        String myNumber = AppPreferences.getInstance().getString("my_phone_number");
        // Copied now, so later changes to the caller's list don't reach the queued task.
        List<Contact> members = new ArrayList<>(contacts);
        run(() -> {
            // The row id that insert returns becomes the chat id of every participant below.
            long chatId = dao.insert(new ChatEntity(chat));
            List<ChatContact> participants = new ArrayList<>();
            participants.add(new ChatContact(chatId, myNumber, null, true));
            dao.insertContacts(participants);
            // Called from inside a task, saveContacts queues a second task, and the serial
            // executor runs it after this one ends, so the admin row is written first.
            saveContacts(chatId, members);
        });
    }

    private static void run(Runnable work) {
        AsyncTask.SERIAL_EXECUTOR.execute(work);
    }

    @Override
    protected void onCleared() {
        // Null when loadChat was never called or its task has not run yet.
        if (observer != null)
            db.getInvalidationTracker().removeObserver(observer);
    }
}
