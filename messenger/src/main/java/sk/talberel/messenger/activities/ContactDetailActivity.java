/*
 * Shows one contact, named by the "address" extra, with actions to dial, send an SMS, send a free
 * message or invite, and mute notifications. The contact is observed through ContactViewModel,
 * with a phone-number lookup when nothing is stored, and every change re-renders the screen
 * through updateViews. The contact field is shared by all handlers: the mute toggle and the
 * onResume refresh from the system contacts provider write it back with contactViewModel.insert,
 * and onBackPressed hands its id, mute flag, name and number back to the caller. The free-message
 * button has three states, chosen from the "device_paired" preference and the contact's
 * registration.
 */
package sk.talberel.messenger.activities;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactViewModel;
import sk.talberel.messenger.room.ContactEntity;

public class ContactDetailActivity extends AppCompatActivity implements CustomDialog.CustomDialogInterface {

    /**
     * Marks the unlock screen's result in onActivityResult.
     */
    private static final int UNLOCK_REQUEST_CODE = 1;
    private Toolbar toolbar;
    private Contact contact;
    /**
     * Holds the invite dialog so onPrimaryClicked and onNotNowClicked can dismiss it. It is set
     * only when the invite button is clicked.
     */
    public CustomDialog dialog;
    private ContactViewModel contactViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        // From KitKat onward the layout extends behind the status bar; from Lollipop onward the
        // bar is made transparent, and the toolbar is transparent as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        AndroidApp.loadBannerAd((com.google.android.gms.ads.AdView) findViewById(R.id.adView), false);
        final String address = getIntent().getStringExtra("address");
        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);
        // Fires on each change of the stored entity for this address, which can include this
        // screen's own insert calls; that is how a mute toggle gets re-rendered.
        contactViewModel.getContactByAddress(address).observe(this, new Observer<ContactEntity>() {
            @Override
            public void onChanged(@Nullable ContactEntity contactEntity) {
                // The phone-number lookup may yield null, in which case updateViews returns
                // without touching the views.
                if (contactEntity == null) {
                    // contact not stored in database, look it up by phone number
                    contact = Helper.getContactByPhoneNumber(address);
                } else {
                    // The stored photo string is parsed into a Uri for the Contact model.
                    contact = new Contact(contactEntity.getId(), contactEntity.getName(), Uri.parse(contactEntity.getPhotoUri()), contactEntity.getPhoneNumber(),
                            contactEntity.getInviteSent(), contactEntity.getIsRegistered(), contactEntity.getIsMuted());
                }

                // The caller can force the registered state with this extra, overriding the stored
                // value.
                if (contact != null && getIntent().getBooleanExtra("contact_is_registered", false)) {
                    contact.setRegistered(1);
                }
                updateViews();
            }
        });
    }

    private void updateViews() {
        // The title falls back to the phone number when the name is empty.
        if (contact == null) {
            return;
        }

        if (contact.getName().isEmpty()) {
            toolbar.setTitle(contact.getPhoneNumber());
        } else {
            toolbar.setTitle(contact.getName());
        }

        TextView phoneNumber = findViewById(R.id.phone_number);
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // A number without a country code is read as belonging to the country of the device
            // locale and shown in international format. If parsing fails, the raw stored number is
            // shown instead.
            PhoneNumber parsedPhoneNumber = phoneNumberUtil.parse(contact.getPhoneNumber(), Locale.getDefault().getCountry());
            phoneNumber.setText(phoneNumberUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        } catch (NumberParseException e) {
            phoneNumber.setText(contact.getPhoneNumber());
        }

        phoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dial URI is built from the text on screen, so it carries the formatted
                // number, spaces included.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.getText())));
            }
        });

        ImageView photo = findViewById(R.id.photo);
        Bitmap photoBitmap = contact.getPhoto(true);
        // When the contact has no photo, a fixed header drawable is shown.
        if (photoBitmap != null) {
            photo.setImageBitmap(photoBitmap);
        } else {
            photo.setImageDrawable(getResources().getDrawable(R.drawable.bg_menu_header));
        }

        Button free = findViewById(R.id.free);
        Drawable freeBtnDrawable;
        // Unpaired devices get an unlock button; paired devices get a send-free button when the
        // contact is registered and an invite button when not.
        if (!AppPreferences.getInstance().getBoolean("device_paired")) {
            freeBtnDrawable = getResources().getDrawable(R.drawable.ic_lock_open);
            free.setText(getText(R.string.unlock_FREE_message));
            free.setBackground(getResources().getDrawable(R.drawable.rounded_btn_unlock));
            free.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(ContactDetailActivity.this, UnlockFeaturesActivity.class), UNLOCK_REQUEST_CODE);
                }
            });
        } else if (contact.isRegistered()) {
            freeBtnDrawable = getResources().getDrawable(R.drawable.ic_send);
            free.setText(getText(R.string.send_FREE_message));
            free.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primary));
            free.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    startChatActivity(false);
                }
            });
        } else {
            freeBtnDrawable = getResources().getDrawable(R.drawable.ic_share);
            free.setText(getText(R.string.invite_to_send_free));
            free.setBackground(getResources().getDrawable(R.drawable.rounded_btn_invite));
            free.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog = new CustomDialog(ContactDetailActivity.this, true, CustomDialog.TYPE_INVITE);
                    dialog.show();
                }
            });
        }
        // Whichever icon was chosen is tinted white and placed at the button's end.
        freeBtnDrawable.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        free.setCompoundDrawablesWithIntrinsicBounds(null, null, freeBtnDrawable, null);

        Button sendMessage = findViewById(R.id.send_sms);
        Drawable sendSmsDrawable = getResources().getDrawable(R.drawable.ic_send);
        sendSmsDrawable.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        sendMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, sendSmsDrawable, null);
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startChatActivity(true);
            }
        });

        Button mutePush = findViewById(R.id.mute);
        mutePush.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Muted becomes 0 and unmuted becomes 1, and the change is stored as a one-element
                // list. The button text is not changed here; it follows when updateViews runs
                // again. The muted_addresses preference, which notifications and the chat list
                // read, is kept in step by phone number, as ChatActivity's mute does.
                ArrayList<String> mutedAddresses = Helper.getMutedAddresses();
                if (contact.isMuted()) {
                    mutedAddresses.remove(contact.getPhoneNumber());
                } else {
                    mutedAddresses.add(contact.getPhoneNumber());
                }
                AppPreferences.getInstance().setJSONArray("muted_addresses", new JSONArray(mutedAddresses));
                contact.setIsMuted(!contact.isMuted() ? 1 : 0);
                contactViewModel.insert(new ArrayList<>(Collections.singletonList(contact)));
            }
        });
        Drawable mutePushDrawable;
        if (contact.isMuted()) {
            mutePush.setText(getText(R.string.unmute_notifications));
            // mutate() gives this drawable its own state, so the grey filter does not tint other
            // users of the same resource.
            mutePushDrawable = getResources().getDrawable(R.drawable.ic_volume_off).mutate();
        } else {
            mutePush.setText(getText(R.string.mute_notifications));
            mutePushDrawable = getResources().getDrawable(R.drawable.ic_volume).mutate();
        }
        mutePushDrawable.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
        mutePush.setCompoundDrawablesWithIntrinsicBounds(null, null, mutePushDrawable, null);
    }

    // sendSms: true when the send SMS button is clicked, false for a free message
    private void startChatActivity(boolean sendSms) {
        // The phone number, not the original "address" extra, is what ChatActivity receives.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("address", contact.getPhoneNumber());
        intent.putExtra("send_sms", sendSms);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Runs whenever the screen returns, for example after editing in the system contacts app.
        // It reads the first phone row for the contact id and prefers NORMALIZED_NUMBER, falling
        // back to NUMBER with all whitespace removed, so "0900 123 456" becomes "0900123456". It
        // then stores the contact and re-renders; if no row is found, nothing changes. The refresh
        // runs before super.onResume.
        if (contact != null) {
            //get updated contact
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER};
            String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(contact.getId())};

            Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    if (phoneNumber == null) {
                        phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s+", "");
                    }
                    contact.setName(name);
                    contact.setPhoneNumber(phoneNumber);
                    contactViewModel.insert(new ArrayList<>(Collections.singletonList(contact)));
                    updateViews();
                }

                cursor.close();
            }
        }

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit item is added in code under android.R.id.edit, which onOptionsItemSelected
        // matches, and its icon is tinted white.
        MenuItem edit = menu.add(Menu.NONE, android.R.id.edit, Menu.NONE, getString(R.string.edit));
        edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        edit.setIcon(R.drawable.ic_edit);
        edit.getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, unknown ones included.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case android.R.id.edit:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the system contacts viewer for this contact's id.
                intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.getId())));
                startActivity(intent);
                return true;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // When this is the task's only activity, back opens ContactsActivity instead of leaving
        // the app. Otherwise the possibly edited contact fields go back to the caller with
        // RESULT_OK; a number with no contact just closes the screen.
        if (isTaskRoot()) {
            startActivity(new Intent(this, ContactsActivity.class));
            finish();
        } else if (contact == null) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("id", contact.getId());
            intent.putExtra("is_muted", contact.getIsMuted());
            intent.putExtra("contact_name", contact.getName());
            intent.putExtra("phone_numbers", contact.getPhoneNumber());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // open sticker store after user unlocked all features
        if (requestCode == UNLOCK_REQUEST_CODE && resultCode == RESULT_OK) {
            // updateViews reads "device_paired" again, so the free button can switch out of its
            // unlock state.
            if (AppPreferences.getInstance().getBoolean("stickers_downloaded")) {
                updateViews();
            } else {
                startActivity(new Intent(this, StickersActivity.class));
            }
        }
    }

    @Override
    public void onPrimaryClicked() {
        // The share chooser opens with an empty title, and the invite dialog is then dismissed.
        startActivity(Intent.createChooser(Helper.createSharingIntent(this), ""));
        dialog.dismiss();
    }

    @Override
    public void onNotNowClicked() {
        dialog.dismiss();
    }
}
