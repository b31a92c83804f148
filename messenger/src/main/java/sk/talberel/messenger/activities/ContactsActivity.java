/*
 * Shows the phone's contacts in a searchable list and opens either a contact detail screen or a
 * sticker screen when a row is tapped. onCreate wires the search view, reads muted addresses from
 * preferences and sets up the RecyclerView. It then starts GetAllContactsAsyncTask at once if
 * contacts access is already granted, or after Dexter reports it granted. The task merges stored
 * ContactEntity records with contacts from Helper.getContacts in the background and hands the list
 * back through onTaskComplete. It then asks the server which numbers are registered and saves the
 * list through ContactViewModel. contactList holds the full merged list and filteredContacts the
 * rows the adapter shows, so taps and result updates index into filteredContacts.
 */
package sk.talberel.messenger.activities;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.adapters.ContactsAdapter;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.interfaces.ContactsAsyncListener;
import sk.talberel.messenger.interfaces.OnContactClickListener;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactViewModel;
import sk.talberel.messenger.room.ContactEntity;

public class ContactsActivity extends BaseActivity implements OnContactClickListener, ContactsAsyncListener {

    /**
     * Request code for the ContactDetailActivity launch in onClick; onActivityResult only reacts
     * to results carrying this code.
     */
    private static final int CONTACT_REQUEST_CODE = 1;

    private ContactsAdapter contactsAdapter;
    private ContactViewModel contactViewModel;

    /**
     * Full merged list as delivered by onTaskComplete; filteredContacts holds the same Contact
     * objects, so changing one also changes it here.
     */
    private ArrayList<Contact> contactList = new ArrayList<>();
    private ArrayList<String> mutedAddresses = new ArrayList<>();
    /**
     * Current adapter rows; onClick and onActivityResult use adapter positions as indexes into
     * this list, so it must always match what the adapter was last given.
     */
    ArrayList<Contact> filteredContacts = new ArrayList<>();

    /**
     * Non-null only when the activity was started with a "selected_sticker" extra; it switches a
     * tap from opening contact details to forwarding the sticker to StickersActivity.
     */
    private String selectedSticker;
    private RecyclerView mRecyclerView;
    private ActionBar actionBar;
    /**
     * Last search text, kept so onTaskComplete can reapply it when contacts finish loading after
     * typing has begun; the empty start value matches every name, because every string contains
     * "".
     */
    private String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        actionBar = getSupportActionBar();
        selectedSticker = getIntent().getStringExtra("selected_sticker");

        SearchView searchView = findViewById(R.id.search_view);
        // Hides the title while the search field is expanded so the field has room; onClose
        // restores it, and getSupportActionBar can return null, hence the checks.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContactsActivity.this.actionBar != null) {
                    ContactsActivity.this.actionBar.setDisplayShowTitleEnabled(false);
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (ContactsActivity.this.actionBar != null) {
                    ContactsActivity.this.actionBar.setDisplayShowTitleEnabled(true);
                }
                // Returning false keeps SearchView's default close behaviour of clearing and
                // collapsing the field.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra because the list is already filtered on every
                // keystroke in onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                // An empty query shows everything again; filteredContacts is refilled in place
                // with contactList's items in the same order, so positions passed to onClick still
                // point at the right contact.
                if (newText.isEmpty()) {
                    filteredContacts.clear();
                    filteredContacts.addAll(contactList);
                    contactsAdapter.setContactList(contactList);
                } else {
                    // filter also reassigns filteredContacts itself, so the adapter and the click
                    // handlers see the same new list.
                    filteredContacts = ContactsActivity.this.filter(contactList, newText);
                    contactsAdapter.setContactList(filteredContacts);
                }

                return true;
            }
        });

        // muted_addresses is stored as a JSON array of strings; a JSONException stops reading and
        // keeps whatever was added before it.
        try {
            JSONArray mutedArray = AppPreferences.getInstance().getJSONArray("muted_addresses");
            for (int i = 0; i < mutedArray.length(); i++) {
                mutedAddresses.add(mutedArray.getString(i));
            }
        } catch (JSONException e) {
            // no muted addresses
        }

        mRecyclerView = findViewById(R.id.recycler_contacts);
        // Tells the RecyclerView that adapter changes don't change its own size, so it can skip
        // full relayouts.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // specify an adapter
        contactsAdapter = new ContactsAdapter(this, contactList);
        mRecyclerView.setAdapter(contactsAdapter);

        // The view model is scoped to this activity and is handed to the task, which uses it both
        // to read stored contacts and to save the merged result.
        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);

        // With contacts access already granted the list loads straight away; otherwise contacts
        // and SMS access are requested together, and loading starts only from permissionListener
        // once READ_CONTACTS is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsAdapter.setHasContactPermissions(true);
            new GetAllContactsAsyncTask(this, contactViewModel).execute();
        } else {
            Dexter.withActivity(this)
                    .withPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS)
                    .withListener(permissionListener)
                    .check();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is reloaded on every resume, including when returning from
        // ContactDetailActivity.
        AndroidApp.loadBannerAd((AdView) findViewById(R.id.adView), true);
    }

    /**
     * Only a granted READ_CONTACTS starts loading; the SMS result is not used here, and if
     * contacts access is denied the list stays empty with the adapter left in its no-permission
     * state.
     */
    private MultiplePermissionsListener permissionListener = new MultiplePermissionsListener() {
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {

            for (PermissionGrantedResponse response : report.getGrantedPermissionResponses()) {
                if (response.getPermissionName().equals(Manifest.permission.READ_CONTACTS)) {
                    contactsAdapter.setHasContactPermissions(true);

                    new GetAllContactsAsyncTask(ContactsActivity.this, contactViewModel).execute();
                }
            }
        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
            // The dialog can't be cancelled, and OK calls continuePermissionRequest on the token,
            // which lets Dexter go on to show the system permission prompt.
            new AlertDialog.Builder(ContactsActivity.this).setTitle(R.string.permission_required).setMessage(R.string.sms_contact_permission).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    token.continuePermissionRequest();
                }
            }).show();
        }
    };

    /**
     * Lowercases the query and keeps contacts whose lowercased, de-accented name contains it as a
     * substring, so "ann" matches "Joanna". Only names go through Helper.deAccentString, while the
     * query is only lowercased. The result replaces the filteredContacts field as well as being
     * returned, and onTaskComplete relies on that.
     */
    private ArrayList<Contact> filter(ArrayList<Contact> contactList, String query) {
        query = query.toLowerCase();

        filteredContacts = new ArrayList<>();
        for (Contact item : contactList) {
            if (Helper.deAccentString(item.getName().toLowerCase()).contains(query)) {
                filteredContacts.add(item);
            }
        }

        return filteredContacts;
    }

    @Override
    public void onClick(int position, boolean isLeaderboard) {
        // position is an adapter row, which is always backed by filteredContacts or by contactList
        // with filteredContacts holding a copy in the same order.
        Contact contact = filteredContacts.get(position);
        // Without a sticker the detail screen is opened for a result, so edits come back through
        // onActivityResult; with a sticker this picker finishes, so Back does not return to it.
        if (selectedSticker == null) {
            Intent intent = new Intent(this, ContactDetailActivity.class);
            intent.putExtra("address", contact.getPhoneNumber());
            startActivityForResult(intent, CONTACT_REQUEST_CODE);
        } else {
            Intent intent = new Intent(this, StickersActivity.class);
            intent.putExtra("selected_sticker", selectedSticker);
            intent.putExtra("address", contact.getPhoneNumber());

            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onTaskComplete(ArrayList<Contact> contacts) {
        // Replaces the full list and reapplies the current query; filter sets filteredContacts, so
        // with an empty query the adapter receives every contact.
        contactList = contacts;
        filter(contactList, searchQuery);

        contactsAdapter.setContactList(filteredContacts);

        // The server is told about new friends each time the list loads until the
        // "new_friend_registered_notified" flag is set.
        if (!AppPreferences.getInstance().getBoolean("new_friend_registered_notified")) {
            ApiClient.newFriendRegistered();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // Only OK results that carry data are handled; a missing "id" or "is_muted" extra reads as
        // 0.
        if (requestCode == CONTACT_REQUEST_CODE && resultCode == RESULT_OK && intent != null) {
            int contactId = intent.getIntExtra("id", 0);
            int isMuted = intent.getIntExtra("is_muted", 0);
            String name = intent.getStringExtra("contact_name");
            String phoneNumbers = intent.getStringExtra("phone_numbers");

            // Only the visible rows are searched, so i is the adapter row to refresh; the matched
            // object is shared with contactList, so the full list picks up the edit too.
            for (int i = 0; i < filteredContacts.size(); i++) {
                Contact contact = filteredContacts.get(i);
                if (contact.getId().equals(contactId)) {
                    // contact has been updated, update adapter
                    contact.setIsMuted(isMuted);
                    contact.setName(name);
                    contact.setPhoneNumber(phoneNumbers);

                    // Saves just this contact; it is wrapped in a one-item list because insert
                    // takes a list.
                    contactViewModel.insert(new ArrayList<>(Collections.singletonList(contact)));

                    // unset photo
                    contact.unsetPhoto();
                    // Redraws only the changed row instead of the whole list.
                    contactsAdapter.notifyItemChanged(i);

                    break;
                }
            }
        }
    }

    /**
     * Static, so it holds no hidden reference to the activity; the Context passed in must
     * implement ContactsAsyncListener, or the cast in the constructor throws ClassCastException.
     */
    static class GetAllContactsAsyncTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<Contact> dbContacts = new ArrayList<>();
        private ArrayList<Contact> contacts = new ArrayList<>();
        private ContactViewModel contactViewModel;
        private ContactsAsyncListener listener;

        GetAllContactsAsyncTask(Context context, ContactViewModel contactViewModel) {
            this.contactViewModel = contactViewModel;
            this.listener = (ContactsAsyncListener) context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a background thread; every stored entity becomes a Contact, with its photo
            // string parsed into a Uri.
            List<ContactEntity> contactEntities = contactViewModel.getAllContacts();
            for (ContactEntity ce : contactEntities) {
                dbContacts.add(new Contact(ce.getId(), ce.getName(), Uri.parse(ce.getPhotoUri()), ce.getPhoneNumber(), ce.getInviteSent(), ce.getIsRegistered(), ce.getIsMuted()));
            }

            contacts.addAll(Helper.getContacts());
            ArrayList<Contact> updatedContacts = new ArrayList<>();

            // Merges by id: a device contact that has a stored record keeps that record, with its
            // invite, registered and muted values, but takes the device's current name and number.
            // A device contact with no stored record is added as is, and stored records missing
            // from the device are dropped. Example: device ids 1 and 2 with stored ids 2 and 5
            // give device 1, stored 2 with its name refreshed, and no 5.
            for (Contact contact : contacts) {
                boolean found = false;
                for (Contact c : this.dbContacts) {
                    if (contact.getId().equals(c.getId())) {
                        found = true;
                        c.setName(contact.getName());
                        c.setPhoneNumber(contact.getPhoneNumber());

                        updatedContacts.add(c);
                        break;
                    }
                }

                if (!found) {
                    updatedContacts.add(contact);
                }
            }

            // contacts is reused as the result, in the order returned by Helper.getContacts.
            contacts.clear();
            contacts.addAll(updatedContacts);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list is shown before the network call, so the screen fills without waiting for
            // the server.
            listener.onTaskComplete(contacts);
            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("phone_numbers", Contact.toJSONArray(contacts));
            } catch (JSONException e) {
                // no phone numbers
            }

            // The merged list is saved whatever the outcome; only on success are the returned
            // numbers first marked as registered.
            ApiClient.post("get-registered-users", requestBody, new ApiResponseHandler() {
                @Override
                public void requestSuccess(String endPoint, String url, JSONObject response) {
                    // A response without "phone_numbers" leaves this array empty, so nothing is
                    // marked but the list is still saved.
                    JSONArray registeredNumbers = new JSONArray();
                    try {
                        registeredNumbers = response.getJSONArray("phone_numbers");
                    } catch (JSONException e) {
                        // no phone numbers
                    }

                    // Numbers must match exactly as strings, and the break marks only the first
                    // contact with each returned number; unreadable entries are skipped.
                    for (int i = 0; i < registeredNumbers.length(); i++) {
                        for (Contact c : contacts) {
                            try {
                                if (c.getPhoneNumber().equals(registeredNumbers.getString(i))) {
                                    c.setRegistered(1);
                                    break;
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }

                    contactViewModel.insert(contacts);
                }

                @Override
                public void requestError(String url, String message, JSONObject response) {
                    contactViewModel.insert(contacts);
                }

                @Override
                public void onNetworkError() {
                    contactViewModel.insert(contacts);
                }
            });
        }
    }
}
