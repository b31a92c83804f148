/*
 * Builds the list a chat's contact picker shows and keeps the picks. chatContacts re-runs load on
 * a background serial executor whenever the searchQuery LiveData changes and posts a fresh list;
 * load puts the chat's active participants first, flagged inChat, then the stored contacts that
 * are not members and match the query. Picks are matched by phone number and live in the view
 * model, so they outlast configuration changes.
 */
package viewmodels;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import data.ChatContact;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.room.ContactEntity;
import sk.talberel.messenger.room.MessengerDatabase;

/**
 * The chat's participants, then the stored contacts to choose from that the search query finds,
 * and the contacts chosen so far.
 */
public class ContactsViewModel extends AndroidViewModel {

    /** A contact of the list and whether they are in the chat already. */
    public static class Item {
        private final Contact contact;
        private final boolean inChat;

        Item(Contact contact, boolean inChat) {
            this.contact = contact;
            this.inChat = inChat;
        }

        public Contact getContact() {
            return contact;
        }

        public boolean isInChat() {
            return inChat;
        }
    }

    private final MessengerDatabase db;
    private final MutableLiveData<String> query = new MutableLiveData<>();
    private final List<Contact> selected = new ArrayList<>();

    public ContactsViewModel(@NonNull Application application) {
        super(application);
        db = MessengerDatabase.getDatabase(application);
    }

    public MutableLiveData<String> searchQuery() {
        return query;
    }

    public LiveData<List<Item>> chatContacts(long chatId) {
        // switchMap moves observers to the LiveData made for the newest query; a load still
        // running for an older query posts into one nobody observes.
        return Transformations.switchMap(query, text -> {
            MutableLiveData<List<Item>> items = new MutableLiveData<>();
            // A null query counts as empty, which lists every stored contact that has a number;
            // SERIAL_EXECUTOR runs loads one at a time in submission order.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> items.postValue(load(chatId, text == null ? "" : text)));
            return items;
        });
    }

    private List<Item> load(long chatId, String text) {
        List<Item> items = new ArrayList<>();
        // Addresses seen among participants: it keeps an address from showing twice and keeps
        // members out of the stored-contact section.
        Set<String> members = new HashSet<>();
        for (ChatContact participant : db.chatDao().getContacts(chatId)) {
            if (participant.isActive() && members.add(participant.getAddress()))
                items.add(new Item(new Contact(0, participant.getName() == null ? participant.getAddress() : participant.getName(),
                        null, participant.getAddress(), 0, 1, 0), true));
        }
        // The query and each name both go through Helper.deAccentString and Locale.ROOT
        // lowercasing, so the two sides are compared in one form.
        String search = Helper.deAccentString(text).toLowerCase(Locale.ROOT);
        for (ContactEntity entity : db.contactDao().getAllContacts()) {
            String number = entity.getPhoneNumber();
            String name = entity.getName() == null ? "" : entity.getName();
            // && binds tighter than ||: a contact is skipped if it has no number, is a member, or,
            // for a non-empty query, neither its normalized name nor its raw number contains the
            // query. For example, query 555 keeps a contact numbered +1555123 whatever its name.
            if (number == null || members.contains(number) || !search.isEmpty()
                    && !Helper.deAccentString(name).toLowerCase(Locale.ROOT).contains(search) && !number.contains(search))
                continue;
            items.add(new Item(new Contact(entity.getId(), name, entity.getPhotoUri() == null ? null : Uri.parse(entity.getPhotoUri()),
                    number, entity.getInviteSent(), entity.getIsRegistered(), entity.getIsMuted()), false));
        }
        return items;
    }

    public List<Contact> selectedContacts() {
        // A copy, so callers cannot change the selection by editing the returned list.
        return new ArrayList<>(selected);
    }

    public void toggleContact(Contact contact) {
        int index = indexOf(contact);
        if (index >= 0)
            selected.remove(index);
        else selected.add(contact);
    }

    private int indexOf(Contact contact) {
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).getPhoneNumber().equals(contact.getPhoneNumber()))
                return i;
        }
        return -1;
    }
}
