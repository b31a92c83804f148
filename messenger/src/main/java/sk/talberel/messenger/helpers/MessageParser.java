/*
 * Reads SMS rows from the system Telephony provider on AsyncTask background threads and turns them
 * into ChatMessage lists through the shared cursor converter. getSmsByAddress matches one sender
 * under several phone-number spellings, getAllSms reduces the inbox to one Chat per sender, and
 * saveSmsToDb hands every message to the activity's MessageViewModel. The two query tasks hand
 * their result to a listener in onPostExecute, so callers receive it on the main thread. Each call
 * builds and executes a new task, and the tasks share no state.
 */
package sk.talberel.messenger.helpers;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.support.v4.content.ContentResolverCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.MessageViewModel;

/**
 * Sms messages parser
 */
public class MessageParser {
    /**
     * Phone-number parsing runs in the task constructor on the caller's thread; only the provider
     * query runs in the background.
     */
    public static void getSmsByAddress(Context context, String address, SmsByAddressListener listener) {
        new GetSmsByAddressTask(context, address, listener).execute();
    }

    public static void getAllSms(Context context, AllSmsListener listener) {
        new GetAllSmsTask(context, listener).execute();
    }

    /**
     * The context must be an AppCompatActivity, because the task casts it to reach that activity's
     * view model.
     */
    public static void saveSmsToDb(Context context) {
        new SaveSmsToDbTask(context).execute();
    }

    /**
     * Turns every cursor row into a message and closes the cursor; a null or empty cursor gives an
     * empty list. Column indexes are looked up once, before the loop.
     */
    private static ArrayList<ChatMessage> createMessagesFromCursor(Cursor cursor) {
        ArrayList<ChatMessage> messages = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            int address_idx = cursor.getColumnIndex(Telephony.Sms.ADDRESS);
            int body_idx = cursor.getColumnIndex(Telephony.Sms.BODY);
            int date_idx = cursor.getColumnIndex(Telephony.Sms.DATE);
            int id_idx = cursor.getColumnIndex(Telephony.Sms._ID);
            int read_idx = cursor.getColumnIndex(Telephony.Sms.READ);
            int type_idx = cursor.getColumnIndex(Telephony.Sms.TYPE);

            do {
                ChatMessage message = new ChatMessage();
                message.setSmsId(cursor.getInt(id_idx));
                message.setType(cursor.getInt(type_idx));
                message.setAddress(cursor.getString(address_idx));
                message.setDate(cursor.getLong(date_idx));
                message.setBody(cursor.getString(body_idx));
                message.setIsRead(cursor.getInt(read_idx));
                messages.add(message);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return messages;
    }

    /**
     * Queries the messages whose stored address equals any spelling of one number, then hands them
     * to the listener.
     */
    private static class GetSmsByAddressTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver resolver;
        /**
         * Filled once in the constructor and later bound, one value per placeholder, into the
         * query's IN list.
         */
        private ArrayList<String> addresses = new ArrayList<>();
        private ArrayList<ChatMessage> messages;
        private SmsByAddressListener listener;

        GetSmsByAddressTask(Context context, String address, SmsByAddressListener listener) {
            resolver = context.getContentResolver();

            // format address
            // check for number
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // An empty country code lets only numbers written with a leading + parse, so local
            // spellings fall back to the raw address.
            String defaultRegion = Locale.getDefault().getCountry();

            // parse address to Phonenumber
            try {
                Phonenumber.PhoneNumber phone = phoneUtil.parse(address, defaultRegion);

                // add various formats
                addresses.add(phoneUtil.getNationalSignificantNumber(phone));
                // Example with region SK and input "0900 123 456": the five entries are
                // "900123456", "900123456", "+421900123456", "+421 900 123 456" and "0900 123
                // 456", so repeats can occur and only widen the IN list.
                addresses.add(String.valueOf(phone.getNationalNumber()));
                addresses.add(phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164));
                addresses.add(phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                addresses.add(phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            } catch (NumberParseException e) {
                // seems like this is invalid address
                // add it as is
                addresses.add(address);
            }

            // Removes any null entry, so no null value is bound as a selection argument.
            addresses.removeAll(Collections.singleton(null));

            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] columns = new String[]{
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.DATE,
                    Telephony.Sms.BODY,
                    Telephony.Sms.TYPE,
                    Telephony.Sms._ID,
                    Telephony.Sms.READ,
            };

            StringBuilder selection = new StringBuilder();
            selection.append(Telephony.Sms.ADDRESS).append(" IN(");

            // one placeholder per address, values are bound as selection args
            for (int i = 0; i < addresses.size(); i++) {
                selection.append("?");
                if (i < addresses.size() - 1) {
                    selection.append(", ");
                }
            }
            selection.append(")");

            Cursor cursor = ContentResolverCompat.query(
                    resolver,
                    Telephony.Sms.CONTENT_URI,
                    columns,
                    selection.toString(),
                    addresses.toArray(new String[0]),
                    null,
                    null);

            // No sort order is passed, so messages come back in the provider's default order.
            messages = createMessagesFromCursor(cursor);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread after doInBackground has set messages.
            listener.onComplete(messages);
        }
    }

    /**
     * Builds the chat list: one Chat per sender, holding that sender's first returned message.
     */
    private static class GetAllSmsTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver resolver;
        private AllSmsListener listener;
        private ArrayList<Chat> chats = new ArrayList<>();

        GetAllSmsTask(Context context, AllSmsListener listener) {
            this.resolver = context.getContentResolver();
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] columns = new String[]{
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.DATE,
                    Telephony.Sms.BODY,
                    Telephony.Sms.TYPE,
                    Telephony.Sms._ID,
                    Telephony.Sms.READ,
            };

            Cursor cursor = ContentResolverCompat.query(
                    this.resolver,
                    Telephony.Sms.CONTENT_URI,
                    columns,
                    null,
                    null,
                    null,
                    null);

            ArrayList<ChatMessage> allSmss = createMessagesFromCursor(cursor);
            // First pass: an exact-string set keeps only the first message seen for each raw
            // address.
            HashMap<String, Boolean> usedAddress = new HashMap<>();

            // filterable messages (last ones)
            ArrayList<ChatMessage> chatMessages = new ArrayList<>();

            // remove repeated entries and get last (first) message
            for (ChatMessage message : allSmss) {
                if (!usedAddress.containsKey(message.getAddress())) {
                    usedAddress.put(message.getAddress(), true);
                    chatMessages.add(message);
                }
            }

            // group messages by phone number
            // we need some formatter to parse address and return normalized phone number
            usedAddress = new HashMap<>();
            // Second pass: the map is reused with normalized keys, so spellings of one number such
            // as "+421900123456" and "0900123456" (region SK) both reduce to 900123456 and merge
            // into one chat.
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber;
            String defaultRegion = Locale.getDefault().getCountry();

            // remove repeated entries and get last (first) message
            for (ChatMessage message : chatMessages) {
                String address = message.getAddress();

                try {
                    phoneNumber = phoneUtil.parse(message.getAddress(), defaultRegion);
                    // On any parse failure, including a sender name that is not a number, the raw
                    // address stays as the key.
                    address = String.valueOf(phoneNumber.getNationalNumber());
                } catch (Throwable e) {
                    // not a real phone number
                }

                if (!usedAddress.containsKey(address)) {
                    usedAddress.put(address, true);

                    Chat chat = new Chat();
                    chat.setLastMessage(message);
                    // The chat keeps the raw address of its first message, not the normalized key.
                    chat.setAddress(message.getAddress());

                    chats.add(chat);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            this.listener.onComplete(chats);
        }
    }

    /**
     * Reads every SMS and passes the full list to MessageViewModel.insert, with no listener or
     * result.
     */
    private static class SaveSmsToDbTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver resolver;
        private MessageViewModel messageViewModel;

        SaveSmsToDbTask(Context context) {
            this.resolver = context.getContentResolver();
            // Looked up in the constructor, on the thread that creates the task, before
            // doInBackground starts.
            this.messageViewModel = ViewModelProviders.of(((AppCompatActivity) context)).get(MessageViewModel.class);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] columns = new String[]{
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.DATE,
                    Telephony.Sms.BODY,
                    Telephony.Sms.TYPE,
                    Telephony.Sms._ID,
                    Telephony.Sms.READ,
            };

            Cursor cursor = ContentResolverCompat.query(
                    this.resolver,
                    Telephony.Sms.CONTENT_URI,
                    columns,
                    null,
                    null,
                    null,
                    null);

            // Each row's provider _ID is kept as the message's sms id for the inserted entries.
            ArrayList<ChatMessage> allSmss = createMessagesFromCursor(cursor);

            // insert data to database
            this.messageViewModel.insert(allSmss);

            return null;
        }
    }

    /**
     * Receives the messages for one sender's spellings, or an empty list when none match or the
     * query returns no cursor.
     */
    public interface SmsByAddressListener {
        void onComplete(ArrayList<ChatMessage> messages);
    }

    /**
     * Receives one Chat per normalized sender, in the order of their first returned message.
     */
    public interface AllSmsListener {
        void onComplete(ArrayList<Chat> chats);
    }
}
