/*
 * Schedules and shows a one-time local notification. setOneTimeLocalPush reads a delay in minutes
 * from AppPreferences and sets a wake-up alarm that broadcasts back to this receiver with a type
 * extra. onReceive then reads a stored JSON payload holding a title and a message and posts it
 * through NotificationUtils, unless VerificationActivity is active.
 */
package sk.talberel.messenger.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.NotificationUtils;

public class LocalPushReceiver extends BroadcastReceiver {

    /**
     * Serves both as the "type" extra and as the PendingIntent request code.
     */
    private static final int UNLOCK_FEATURE_START_APP_PUSH = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getExtras() == null) {
            return;
        }

        // Bundle.getInt returns 0 when the key is absent, so an intent without "type" also matches
        // the unlock case.
        int type = intent.getExtras().getInt("type");

        if (type == UNLOCK_FEATURE_START_APP_PUSH) {

            if (VerificationActivity.isActive) {
                return;
            }

            String notificationPayload = AppPreferences.getInstance().getString("unlock_feature_data");

            if (TextUtils.isEmpty(notificationPayload)) {
                return;
            }

            // If the title or message field is missing, the JSONException is swallowed and no
            // notification is shown.
            try {
                JSONObject jsonObject = new JSONObject(notificationPayload);
                String title = jsonObject.getString("title");
                String message = jsonObject.getString("message");

                NotificationUtils.createLocalNotification(context, title, message);
            } catch (JSONException e) {
            }
        }
    }

    public static void setOneTimeLocalPush(Context context){

        // Defaults to one minute; zero or a negative value schedules nothing.
        int delayMinutes = AppPreferences.getInstance().getInt("unlock_feature_delay", 1);

        if (delayMinutes > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            Intent alarmIntent = new Intent(context, LocalPushReceiver.class);
            alarmIntent.putExtra("type", UNLOCK_FEATURE_START_APP_PUSH);
            // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling
            // again replaces the pending alarm instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, UNLOCK_FEATURE_START_APP_PUSH, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // For example, a delay of 5 fires 300000 ms after now on the wall clock, and
            // RTC_WAKEUP wakes the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000 * delayMinutes, pendingIntent);
        }
    }
}
