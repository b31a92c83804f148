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
 * Sends a single text SMS and reports the radio's sent result through a one-shot receiver.
 */
public class SmsMmsManager {
    public static void sendSMS(Context context, String number, String message, final SendSmsListener sendSmisListener) {
        // The action is prefixed with the package name so the sent-status broadcast is specific to
        // this app.
        String SENT = context.getPackageName() + ".SMS_SENT";

        // Request code 0 and no flags mean each call reuses the same PendingIntent for this
        // action.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

        //---when the SMS has been sent
        context.registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Only success reaches the listener; every failure code just shows a toast, and
                // unlisted codes do nothing beyond unregistering.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // Sms sent
                        sendSmisListener.onReceive(Activity.RESULT_OK);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(arg0, "Sms could not be sent: Generic failure", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(arg0, "Sms could not be sent: No service", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(arg0, "Sms could not be sent: Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(arg0, "Sms could not be sent: Radio off", Toast.LENGTH_SHORT).show();
                        break;
                }

                // unregister this BroadcastReceiver
                arg0.unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));

        // send SMS message
        SmsManager smsManager = SmsManager.getDefault();
        // No delivery intent is passed, so only the sent result is reported, never delivery.
        smsManager.sendTextMessage(number, null, message, sentPI, null);
    }

    public interface SendSmsListener {
        void onReceive(int resultCode);
    }
}
