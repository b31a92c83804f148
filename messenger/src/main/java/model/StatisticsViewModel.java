/*
 * Keeps a LiveData list of message counts per address. The list is recomputed on the serial
 * executor at start and whenever Room reports that the message table has changed. count reads the
 * counts from the dao, finds or creates each address's chat, and wraps that chat with a single
 * contact named from the chat's contact info. The observer is added when the view model is made
 * and removed in onCleared.
 */
package model;

import android.app.Application;
import android.arch.persistence.room.InvalidationTracker;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import data.ChatContact;
import data.ChatWithUsers;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.room.ChatDao;
import sk.talberel.messenger.room.MessengerDatabase;

/**
 * The stored messages counted per chat, most first; counted again whenever messages change.
 */
public class StatisticsViewModel extends AndroidViewModel {

    private final MessengerDatabase db;
    private final MutableLiveData<List<ChatStatistics>> statistics = new MutableLiveData<>();
    /**
     * The recount is queued on the serial executor, so it runs off the notifying thread and after
     * any earlier count.
     */
    private final InvalidationTracker.Observer observer = new InvalidationTracker.Observer("message") {
        @Override
        public void onInvalidated(@NonNull Set<String> tables) {
            AsyncTask.SERIAL_EXECUTOR.execute(StatisticsViewModel.this::count);
        }
    };

    public StatisticsViewModel(@NonNull Application application) {
        super(application);
        db = MessengerDatabase.getDatabase(application);
        // The observer is registered before the first count, so a change made during that count
        // queues another one.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            db.getInvalidationTracker().addObserver(observer);
            count();
        });
    }

    public LiveData<List<ChatStatistics>> getChatStatistics() {
        return statistics;
    }

    private void count() {
        ChatDao dao = db.chatDao();
        List<ChatStatistics> list = new ArrayList<>();
        for (ChatDao.AddressCount row : dao.countMessagesByAddress()) {
            // An address that has messages but no chat gets a chat stored here.
            Chat chat = dao.findOrCreate(row.address).toChat();
            ChatContact user = new ChatContact(chat.getId(), row.address, chat.getContactInfo().getName(), false);
            list.add(new ChatStatistics(new ChatWithUsers(chat, Collections.singletonList(user)), row.count));
        }
        // postValue is used because count runs on a background thread.
        statistics.postValue(list);
    }

    @Override
    protected void onCleared() {
        // Without this, changes to messages would keep queueing counts for a view model that is
        // gone.
        db.getInvalidationTracker().removeObserver(observer);
    }
}
