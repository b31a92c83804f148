package sk.talberel.messenger.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

/**
 * Sends a text SMS and reports the radio's sent result through a one-shot receiver.
 */
public class SmsMmsManager {
    /** Numbers each send, so that every send has its own sent action. */
    private static int sendCount;

    public static void sendSMS(Context context, String number, String message, final SendSmsListener sendSmsListener) {
        // The action is prefixed with the package name so the sent-status broadcast is specific to
        // this app, and ends in the send's number so each send has its own PendingIntent and
        // receiver.
        String SENT = context.getPackageName() + ".SMS_SENT." + (++sendCount);

        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

        //---when the SMS has been sent
        BroadcastReceiver sentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Every result reaches the listener; the failure codes also show a toast.
                if (getResultCode() != Activity.RESULT_OK) {
                    sendSmsListener.onReceive(getResultCode());
                }
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // Sms sent
                        sendSmsListener.onReceive(Activity.RESULT_OK);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(receiverContext, "Sms could not be sent: Generic failure", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(receiverContext, "Sms could not be sent: No service", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(receiverContext, "Sms could not be sent: Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(receiverContext, "Sms could not be sent: Radio off", Toast.LENGTH_SHORT).show();
                        break;
                }

                // unregister this BroadcastReceiver
                receiverContext.unregisterReceiver(this);
            }
        };
        context.registerReceiver(sentReceiver, new IntentFilter(SENT));

        // send SMS message
        // No delivery intent is passed, so only the sent result is reported, never delivery. A
        // text longer than one SMS goes as parts, and the first part's result is reported.
        try {
            Helper.sendText(number, message, sentPI);
        } catch (RuntimeException e) {
            // nothing was sent, so no result will come
            context.unregisterReceiver(sentReceiver);
            throw e;
        }
    }

    public interface SendSmsListener {
        void onReceive(int resultCode);
    }
}
