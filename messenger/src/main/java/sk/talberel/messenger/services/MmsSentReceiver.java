/*
 * Receives the status of a sent MMS and reports it to one listener. On success it takes a numeric
 * id from the last path segment of the intent's content_uri extra and passes it to onSuccess. Any
 * other result code may show a toast and then goes to onError. The receiver unregisters itself
 * from the context after handling a status, so each instance serves one send.
 */
package sk.talberel.messenger.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

public class MmsSentReceiver extends com.klinker.android.send_message.MmsSentReceiver {

    /**
     * Callback set at construction; a null listener silences both success and error reports.
     */
    public interface MmsSentListener {
        void onSuccess(int messageId);
        void onError(Exception e);
    }

    private MmsSentListener listener;


    public MmsSentReceiver(MmsSentListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        // Stays -1 unless parsing succeeds, so any failure to read the id ends in the onError
        // branch below.
        int id = -1;
        try {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Uri uri = Uri.parse(intent.getStringExtra("content_uri"));
                    // For a content_uri ending in /42, the last segment "42" gives id 42 and
                    // onSuccess(42); a non-numeric segment throws, the exception is swallowed
                    // here, and id stays -1.
                    try {
                        String lastSegment = uri.getLastPathSegment();
                        if (lastSegment != null) {
                            id = Integer.valueOf(lastSegment);
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                    if (listener != null) {
                        // Zero and negative ids count as failure, not only the -1 default.
                        if (id > 0) {
                            listener.onSuccess(id);
                        } else {
                            listener.onError(new Exception("Can not get mms id"));
                        }
                    }
                    break;

                // Failure codes show a toast, and the listener hears of them below.
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Toast.makeText(context, "Mms could not be sent: Radio off", Toast.LENGTH_SHORT).show();
                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Toast.makeText(context, "Mms could not be sent: Generic failure", Toast.LENGTH_SHORT).show();
                    break;

                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Toast.makeText(context, "Mms could not be sent: Null PDU", Toast.LENGTH_SHORT).show();
                    break;

                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Toast.makeText(context, "Mms could not be sent: No service", Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs for every non-OK code, including codes with no toast above, and puts the raw
            // code number in the message.
            if (resultCode != Activity.RESULT_OK && listener != null) {
                listener.onError(new Exception("Mms could not be sent: " + resultCode));
            }
            // Reached only when nothing above threw; if something did, the catch reports it and
            // skips this call.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            // An exception from parsing, a toast or the unregister call is reported here; in the
            // OK path this can follow an onSuccess call already made.
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

}
