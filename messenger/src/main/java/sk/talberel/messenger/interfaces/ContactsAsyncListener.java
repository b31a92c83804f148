package sk.talberel.messenger.interfaces;

import java.util.ArrayList;

import sk.talberel.messenger.models.Contact;

/**
 * Gets the merged contact list once the loading task is done, on the main thread.
 */
public interface ContactsAsyncListener {
    void onTaskComplete(ArrayList<Contact> contacts);
}
