/*
 * Gives the UI access to stored contacts through ContactRepository. Contact lists are converted
 * into ContactEntity arrays before insert or delete. Reads return entities: the full list as a
 * plain List, and one contact by address as LiveData.
 */
package sk.talberel.messenger.models;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.room.ContactEntity;
import sk.talberel.messenger.room.ContactRepository;

public class ContactViewModel extends AndroidViewModel {
    private ContactRepository repository;

    public ContactViewModel(@NonNull Application application) {
        super(application);

        this.repository = new ContactRepository(application);
    }

    public List<ContactEntity> getAllContacts() {
        return this.repository.getAllContacts();
    }

    public LiveData<ContactEntity> getContactByAddress(final String address) {
        return this.repository.getContactByAddress(address);
    }

    public void insert(ArrayList<Contact> contacts) {
        this.repository.insert(toContactEntities(contacts));
    }

    public void delete(ArrayList<Contact> contacts) {
        this.repository.delete(toContactEntities(contacts));
    }

    /**
     * Builds one entity per contact, in list order; an empty list gives an empty array.
     * getPhotoUri fills in a missing URI from the contact id, so a photo URI string is stored for
     * every contact that has an id.
     */
    private ContactEntity[] toContactEntities(ArrayList<Contact> contacts) {
        ContactEntity[] contactEntities = new ContactEntity[contacts.size()];

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            ContactEntity contactEntity = new ContactEntity(
                contact.getId(),
                contact.getName(),
                contact.getPhotoUri().toString(),
                contact.getPhoneNumber(),
                contact.getInviteSent(),
                contact.getIsRegistered(),
                contact.getIsMuted()
            );

            contactEntities[i] = contactEntity;
        }

        return contactEntities;
    }
}
