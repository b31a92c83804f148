/*
 * Loads the stored messages whose ids are listed under a preferences key and pairs them with a
 * plural title in a FavoriteState. Each call of getMessagesLiveData makes a new LiveData and
 * queues one load on AsyncTask's serial executor. Loads therefore run one at a time off the main
 * thread, and each posts its value once without following later changes to the list or the
 * messages.
 */
package hd;

import android.app.Application;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.room.MessageEntity;
import sk.talberel.messenger.room.MessengerDatabase;

/**
 * A list of stored messages kept under a key of the preferences (a JSON array of message ids),
 * newest first.
 */
public class MessagesViewModel extends AndroidViewModel {

    public MessagesViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<FavoriteState> getMessagesLiveData(String key) {
        MutableLiveData<FavoriteState> state = new MutableLiveData<>();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> state.postValue(load(key)));
        return state;
    }

    private FavoriteState load(String key) {
        List<Integer> ids = new ArrayList<>();
        try {
            JSONArray array = AppPreferences.getInstance().getJSONArray(key);
            // An element that is not a number stops the reading there, and the ids read so far are
            // still used.
            for (int i = 0; i < array.length(); i++)
                ids.add(array.getInt(i));
        } catch (JSONException e) {
            // an unreadable list holds no messages
        }
        List<ChatMessage> messages = new ArrayList<>();
        for (MessageEntity entity : MessengerDatabase.getDatabase(getApplication()).chatDao().getMessages(ids)) {
            messages.add(new ChatMessage(entity.getId(), entity.getMessageId(), entity.getSmsId(), entity.getAddress(), entity.getBody(), entity.getDate(), entity.getType(), entity.getIsRead()));
        }
        // The count is of the messages returned, not of the ids. With 3 messages the plural form
        // for 3 is chosen and 3 fills its placeholder.
        String title = getApplication().getResources().getQuantityString(R.plurals.n_favorite_messages, messages.size(), messages.size());
        return new FavoriteState(messages, title);
    }
}
