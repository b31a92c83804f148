/*
 * Receives the status of a sent SMS and reports it to one listener, in the same pattern as the MMS
 * receiver but with a fallback for finding the message id. On success it reads the id from the
 * last segment of the message_uri extra. When that extra is missing, empty or not numeric, it
 * queries the sent-SMS provider and takes the _id of its first row instead. Other result codes may
 * show a toast and reach onError when a listener is set, and the receiver unregisters itself after
 * one status.
 */
package sk.talberel.messenger.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.klinker.android.send_message.SentReceiver;

public class SmsSentReceiver extends SentReceiver {

    public interface SmsSentListener {
        void onSuccess(int messageId);
        void onError(Exception e);
    }

    private SmsSentListener listener;


    public SmsSentReceiver(SmsSentListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        try {
            // Starts at -1; the cursor fallback returns 0 instead when it finds nothing, and both
            // values are rejected below.
            int id = -1;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Uri uri = getUri(intent);
                    if (uri == null) {
                        // No usable URI, so the id comes from the provider query instead.
                        id = getSmsIdFromCursor(context);
                    } else {
                        try {
                            // A null last segment leaves id at -1 without trying the cursor; only
                            // a parse exception, such as for a segment "abc", falls back to the
                            // provider.
                            String lastSegment = uri.getLastPathSegment();
                            if (lastSegment != null) {
                                id = Integer.valueOf(lastSegment);
                            }
                        } catch (Exception e) {
                            id = getSmsIdFromCursor(context);
                        }
                    }

                    if (listener != null) {
                        // Both -1 from a null segment and 0 from an empty cursor fail this test
                        // and produce onError.
                        if (id > 0) {
                            listener.onSuccess(id);
                        } else {
                            listener.onError(new Exception("Can not get sms id"));
                        }
                    }
                    break;

                // Failure codes show a toast, and the listener hears of them below.
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Toast.makeText(context, "Sms could not be sent: Radio off", Toast.LENGTH_SHORT).show();
                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Toast.makeText(context, "Sms could not be sent: Generic failure", Toast.LENGTH_SHORT).show();
                    break;

                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Toast.makeText(context, "Sms could not be sent: Null PDU", Toast.LENGTH_SHORT).show();
                    break;

                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Toast.makeText(context, "Sms could not be sent: No service", Toast.LENGTH_SHORT).show();
                    break;
            }
            // Covers every non-OK code, including codes with no toast above, and reports the raw
            // code number.
            if (resultCode != Activity.RESULT_OK && listener != null) {
                listener.onError(new Exception("Sms could not be sent: " + resultCode));
            }
            // Called only when nothing above threw, so a status handled normally ends this
            // receiver's registration.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Returns null both for an empty message_uri string and when reading or parsing the extra
     * throws, so the caller needs only a null check.
     */
    private Uri getUri(Intent intent) {
        try {
            Uri uri = Uri.parse(intent.getStringExtra("message_uri"));
            return (uri.toString().equals("") ? null : uri);
        } catch (Exception e) {
            return null;
        }
    }

    //get _id of the first row in the sent sms table
    private int getSmsIdFromCursor(Context context) {
        // Zero is returned when the cursor is null or has no rows, and onMessageStatusUpdated
        // treats zero as no id.
        int id = 0;
        // No projection, selection or sort order is given, so which row comes first follows the
        // provider's default order.
        Cursor cur = context.getContentResolver().query(
                Telephony.Sms.Sent.CONTENT_URI,
                null,
                null,
                null,
                null);

        // Each branch closes a non-null cursor, and the id is read before the close.
        if (cur != null && cur.moveToFirst()) {
            id = cur.getInt(cur.getColumnIndex("_id"));
            cur.close();
        } else if (cur != null) {
            cur.close();
        }
        return id;
    }
}
