/*
 * Static helpers built on Android system services, all using the application context from
 * AndroidApp.getContext(). They look up phone contacts, mark, delete and insert rows in the SMS
 * provider, and send SMS through SmsManager. Other helpers shape bitmaps for avatars and
 * notifications and read or write JSON lists in AppPreferences. Many of them catch failures and
 * return an empty or default result instead of throwing.
 */
package sk.talberel.messenger.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactInfo;
import sk.talberel.messenger.models.Sticker;

public class Helper {

    /**
     * Returns the device's Settings.Secure ANDROID_ID. Any Throwable is caught, so callers get an
     * empty string rather than an exception.
     */
    public static String getPhoneID() {
        try {
            return Settings.Secure.getString(AndroidApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ex) {
            return "";
        }
    }

    /**
     * Always returns a non-null ContactInfo whose address is set. When READ_CONTACTS is not
     * granted, the provider is not queried and only the address is filled.
     */
    public static ContactInfo getContactInfoByAddress(String address) {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setAddress(address);

        if (ContextCompat.checkSelfPermission(AndroidApp.getContext(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return contactInfo;
        }

        ContentResolver contentResolver = AndroidApp.getContext().getContentResolver();

        // Uri.encode keeps characters such as '+' or '#' in the number from breaking the lookup
        // path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_URI};
        String selection = null;
        String selectionArgs[] = null;

        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        try {
            if (cursor != null) {
                // Only the first matching row is read, even when the number belongs to several
                // contacts.
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();

                    contactInfo.setId(cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)));
                    contactInfo.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));

                    // PhoneLookup and Phone share the same photo_uri column name, so this index
                    // resolves within the PhoneLookup projection.
                    String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    if (!TextUtils.isEmpty(photoUri)) {
                        Uri photoUriObject = Uri.parse(photoUri);
                        contactInfo.setPhotoUri(photoUriObject);
                        // On IOException the photo URI stays set and only the decoded bitmap is
                        // left empty.
                        try {
                            Bitmap photo = MediaStore.Images.Media.getBitmap(contentResolver, photoUriObject);
                            contactInfo.setPhoto(photo);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactInfo;
    }

    /**
     * Produces a circular crop. An opaque circle is drawn as a mask, and SRC_IN then keeps input
     * pixels only where the circle covers. The radius is half the width, so a 200x100 input gets a
     * radius-100 circle centred at (100,50), clipped at the top and bottom. The paint colour only
     * shapes the mask and never shows.
     */
    public static Bitmap getCircularPhoto(Context context, Bitmap inputBitmap) {
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

        paint.setAntiAlias(true);
        // Clearing to fully transparent keeps the corners outside the circle transparent in the
        // result.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(context.getResources().getColor(R.color.colorLight));
        canvas.drawCircle(inputBitmap.getWidth() / 2, inputBitmap.getHeight() / 2, inputBitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inputBitmap, rect, rect, paint);

        return outputBitmap;
    }

    /**
     * Sets read=1 on every SMS row whose address equals the argument exactly. The same number
     * stored in a different format is not matched.
     */
    public static void markAsRead(String address) {
        String[] selectionArgs = new String[]{address};
        ContentValues contentValues = new ContentValues();
        contentValues.put("read", 1);

        AndroidApp.getContext().getContentResolver().update(Telephony.Sms.CONTENT_URI, contentValues, "address = ?", selectionArgs);
    }

    public static void removeSms(ArrayList<String> ids) {
        // Builds one placeholder per id, so three ids give "_id IN (?, ?, ?)", with each id bound
        // as an argument.
        StringBuilder idsBuilder = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            idsBuilder.append("?");
            // No separator after the last placeholder
            if (i != ids.size() - 1) {
                idsBuilder.append(", ");
            }
        }
        String where = "_id IN (" + idsBuilder.toString() + ")";

        AndroidApp.getContext().getContentResolver().delete(Telephony.Sms.CONTENT_URI, where, ids.toArray(new String[0]));
    }

    /**
     * Wraps the message's JSON under "message" and posts it to the save-message endpoint. If
     * serialization throws, the object is posted without that key.
     */
    public static void sendFreeMessage(ChatMessage message, ApiResponseHandler responseHandler) {
        JSONObject data = new JSONObject();
        try {
            data.put("message", message.toJSON());
        } catch (org.json.JSONException e) {
        }

        ApiClient.post("save-message", data, responseHandler);
    }

    /**
     * The SMS is sent first, as parts when it is longer than one, and then stored in the Sent box;
     * the stored row's id is returned.
     */
    public static int sendSmsFromMessage(ChatMessage message) {
        // The send call passes no sent intent, so the send result is not reported. The Sent row is
        // inserted regardless of delivery.
        sendText(message.getAddress(), message.getBody(), null);

        Uri uri = Telephony.Sms.Sent.CONTENT_URI;
        return saveMessage(message, uri);
    }

    /**
     * Sends a text as one SMS, or as parts when it is longer than one; the sent intent, when
     * given, reports each part's result.
     */
    public static void sendText(String address, String text, PendingIntent sentIntent) {
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits the text by the SMS size limit for its encoding. The multipart path
        // is taken only when that split yields more than one part.
        ArrayList<String> parts = smsManager.divideMessage(text);
        if (parts.size() > 1) {
            // The multipart API expects one sent intent per part, so the same intent, or null, is
            // repeated parts.size() times.
            smsManager.sendMultipartTextMessage(address, null, parts, new ArrayList<>(Collections.nCopies(parts.size(), sentIntent)), null);
        } else {
            smsManager.sendTextMessage(address, null, text, sentIntent, null);
        }
    }

    public static int saveMessage(ChatMessage message, Uri uri) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, message.getAddress());
        values.put(Telephony.Sms.BODY, message.getBody());
        values.put(Telephony.Sms.DATE, message.getDate());
        values.put(Telephony.Sms.READ, message.isRead());

        values.put(Telephony.Sms.TYPE, message.getType());

        Uri resultUri = AndroidApp.getContext().getContentResolver().insert(uri, values);
        if (resultUri != null) {
            return Integer.valueOf(String.valueOf(resultUri).replaceAll("[^0-9]", ""));
        }
        return 0;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * drops the marks. For example, "é" becomes "e" and "č" becomes "c".
     */
    public static String deAccentString(String text) {
        String nfdNormalizedString = Normalizer.normalize(text, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    /**
     * Reads the stored muted_addresses array into a list. A JSONException ends the loop, returning
     * whatever was collected up to that point, possibly an empty list.
     */
    public static ArrayList<String> getMutedAddresses() {
        ArrayList<String> mutedAddresses = new ArrayList<>();
        try {
            JSONArray mutedArray = AppPreferences.getInstance().getJSONArray("muted_addresses");
            for (int i = 0; i < mutedArray.length(); i++) {
                mutedAddresses.add(mutedArray.getString(i));
            }
        } catch (JSONException e) {
        }
        return mutedAddresses;
    }

    /**
     * Linear search over the stored sticker entries. Returns null when the key is absent or the
     * stored array fails to parse.
     */
    public static String getStickerMessage(String stickerKey) {
        try {
            JSONArray arr = AppPreferences.getInstance().getJSONArray("sticker_messages");
            ArrayList<Sticker> stickers = Sticker.parseLastMessageArray(arr);
            for (Sticker sticker : stickers) {
                if (sticker.getKey().equals(stickerKey)) {
                    return sticker.getLastMessage();
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Replace-or-append: an existing entry with the key is removed and a new one is appended, so
     * an updated sticker moves to the end. The whole list is then written back.
     */
    public static void setStickerMessage(String stickerKey, String message) {
        try {
            JSONArray arr = AppPreferences.getInstance().getJSONArray("sticker_messages");
            ArrayList<Sticker> stickers = Sticker.parseLastMessageArray(arr);
            for (Sticker sticker : stickers) {
                if (sticker.getKey().equals(stickerKey)) {
                    stickers.remove(sticker);
                    // Breaking right after the removal stops the for-each from advancing over a
                    // modified list, which would throw ConcurrentModificationException.
                    break;
                }
            }
            stickers.add(new Sticker(stickerKey, message));
            AppPreferences.getInstance().setJSONArray("sticker_messages", Sticker.toJSONArray(stickers));
        } catch (JSONException e) {
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent holding the invite text, with the invite chooser
     * title attached.
     */
    public static Intent createSharingIntent(Activity activity) {
        return ShareCompat.IntentBuilder.from(activity)
                .setChooserTitle(activity.getText(R.string.invite_to_send_free))
                .setType("text/plain")
                .setText(activity.getText(R.string.invite_friends_text)).getIntent();
    }

    public static void showSoftKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // toggleSoftInput flips the current state, so calling this while the keyboard is
            // already shown can hide it.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the focused view's window token, so nothing happens when no view has focus.
        if (inputManager != null && inputManager.isActive() && activity.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Cycles the counter stored under pref through 1..frequency. The boot counter reads its own
     * frequency key; every other counter uses the shared one. With frequency 3, the stored value
     * goes 1, 2, 3, then wraps to 1 because 4 > 3. When the frequency is zero or unset, the
     * counter is left unchanged.
     */
    public static void incrementInterstitialAdCounter(String pref) {
        String interstitialAdFrequencyName = pref.equals("boot_interstitial_ad_counter") ? "boot_interstitial_ad_frequency" : "interstitial_ad_frequency";

        AppPreferences appPreferences = AppPreferences.getInstance();
        int adsFrequency = appPreferences.getInt(interstitialAdFrequencyName);
        if (adsFrequency > 0) {
            int adsCount = appPreferences.getInt(pref) + 1;
            appPreferences.setInt(pref, adsCount > adsFrequency ? 1 : adsCount);
        }
    }

    /**
     * Pads the photo onto a square of its longer side, anchored top-left. A 100x60 photo gives a
     * 100x100 icon with a transparent strip below row 60.
     */
    public static Bitmap createNotificationLargeIcon(Bitmap senderPhoto) {
        int iconSize = Math.max(senderPhoto.getWidth(), senderPhoto.getHeight());
        Bitmap largeIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(largeIcon);
        canvas.drawBitmap(senderPhoto, 0.0f, 0.0f, null);
        return largeIcon;
    }

    /**
     * Places the photo centred on a canvas twice as wide. For a 100-pixel-wide photo the canvas is
     * 200 wide and the photo starts at x = 100 - 50 = 50, leaving transparent margins of 50 on
     * each side.
     */
    public static Bitmap createNotificationBigPicture(Bitmap photo) {
        Bitmap bigPicture = Bitmap.createBitmap(photo.getWidth() * 2, photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bigPicture);
        canvas.drawBitmap(photo, bigPicture.getWidth() / 2 - photo.getWidth() / 2, 0.0f, null);
        return bigPicture;
    }

    /**
     * Matches either the normalized or the raw number; only the first row by display name is used,
     * and null is returned when none match.
     */
    public static Contact getContactByPhoneNumber(String address) {
        Contact newContact = null;
        Cursor phones = null;

        ContentResolver cr = AndroidApp.getContext().getContentResolver();
        String selection = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " = ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        String[] selectionArgs = new String[]{address, address};

        phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        HashSet contactAddresses = new HashSet();

        // moveToFirst is false for an empty result, which leaves newContact null.
        if (phones != null && phones.moveToFirst()) {
            int phoneId = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            String phoneName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneAddress = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
            // When NORMALIZED_NUMBER is null, the raw number is used with all whitespace removed,
            // so "+1 555 0100" becomes "+15550100".
            if (phoneAddress == null) {
                phoneAddress = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                phoneAddress = phoneAddress.replaceAll("\\s+", "");
            }
            newContact = new Contact(phoneId, phoneName, phoneAddress);
        }
        if (phones != null) {
            phones.close();
        }
        return newContact;
    }

    /**
     * Returns every phone entry as a Contact, sorted by display name. The address is the
     * normalized number, or the raw number with whitespace stripped.
     */
    public static ArrayList<Contact> getContacts() {
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor phones = null;

        ContentResolver cr = AndroidApp.getContext().getContentResolver();

        phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        HashSet contactAddresses = new HashSet();
        if (phones != null) {
            while (phones.moveToNext()) {
                int phoneId = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String phoneName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneAddress = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                if (phoneAddress == null) {
                    phoneAddress = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneAddress = phoneAddress.replaceAll("\\s+", "");
                }

                // HashSet.add returns false for an address already seen. Only the first row for
                // each address is kept, which is the alphabetically earliest name because of the
                // sort order.
                if (contactAddresses.add(phoneAddress)) {
                    contacts.add(new Contact(phoneId, phoneName, phoneAddress));
                }
            }
            phones.close();
        }
        return contacts;
    }
}
