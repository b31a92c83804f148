/*
 * Turns each incoming GCM push message into a system notification. onMessageReceived pulls a
 * numeric type, a message text and a JSON payload string from the bundle and passes them to
 * sendNotification, which builds the title, tap action and optional large icon from the payload.
 * When the payload names an icon URL, the notification is posted later by an AsyncTask after the
 * download; otherwise it is posted at once. Any exception while building it ends the method, and
 * no notification appears.
 */
package sk.talberel.recommendedapps.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

import sk.talberel.recommendedapps.R;
import sk.talberel.recommendedapps.activities.BaseActivity;
import sk.talberel.recommendedapps.helpers.AndroidApp;
import sk.talberel.recommendedapps.helpers.Helper;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Data: " + data);

        // A missing or non-numeric "type" makes parseInt throw, so type stays 0 and the default
        // tap action is used.
        int type = 0;
        try {
            type = Integer.parseInt(data.getString("type"));
        } catch (Throwable e) {
        }

        String message = data.getString("message");

        Log.d(TAG, "From: " + data.getString("type"));
        String payload = data.getString("data");
        Log.d(TAG, "Message: " + message);

        sendNotification(type, message, payload);

    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void sendNotification(final int type, String message, String payload) {
        try {
            // The payload must be a JSON object string; if it is absent or malformed this throws,
            // and the outer catch ends the method.
            JSONObject data = new JSONObject(payload);
            // The title falls back to the app name. Only type 1 replaces it with the payload's
            // "title", and it keeps the fallback if that key is missing.
            String title = AndroidApp.getAppContext().getString(R.string.app_name);
            switch (type) {
                case 1:
                    try {
                        title = data.getString("title");
                    } catch (Throwable e) {
                    }
                    break;
            }



            PendingIntent pendingIntent;
            switch (type) {
                case 1:
                    Intent resultIntent = new Intent(Intent.ACTION_VIEW);
                    // For type 1, a missing "url" key throws here, so no notification is shown.
                    resultIntent.setData(Uri.parse(data.getString("url")));
                    pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                default:
                    // Every other type, including 0, opens the activity class held in
                    // BaseActivity.PushActivity over a cleared stack. FLAG_ONE_SHOT lets this
                    // pending intent fire once.
                    Intent intent = new Intent(this, BaseActivity.PushActivity);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0,
                            intent, PendingIntent.FLAG_ONE_SHOT);
                    break;
            }


            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            try {
                // A base64 icon takes priority over a URL and is decoded inline. If decoding
                // throws, the inner catch drops only the icon, and the notification is still
                // posted below.
                if (data.has("large_icon_base64")) {
                    notificationBuilder.setLargeIcon(Helper.decodeImage(data.getString("large_icon_base64")));
                } else if (data.has("large_icon_url")) {
                    AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {


                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        /**
                         * Downloading file in background thread
                         */
                        @Override
                        protected Bitmap doInBackground(String... f_url) {
                            Bitmap largeIcon = null;
                            try {

                                // This runs off the main thread. If the body is not an image,
                                // decodeStream returns null and createScaledBitmap throws, so the
                                // method returns null and the notification goes out without a
                                // large icon.
                                InputStream is = (InputStream) new URL(f_url[0]).getContent();
                                Bitmap bmp = BitmapFactory.decodeStream(is);
                                is.close();
                                // The icon is scaled to a fixed 128 by 128 pixels without
                                // filtering, ignoring the source aspect ratio.
                                largeIcon = Bitmap.createScaledBitmap(bmp, 128, 128, false);

                            } catch (Exception e) {
                                try {
                                    // getMessage can return null, and Log.e rejects a null message
                                    // with a NullPointerException, hence the fallback to an empty
                                    // message.
                                    Log.e("Download image error", e.getMessage());
                                } catch (NullPointerException x) {
                                    Log.e("Download image error", "");
                                }
                            }

                            return largeIcon;
                        }

                        /**
                         * Shows the notification, with the downloaded icon if there is one.
                         **/
                        @Override
                        protected void onPostExecute(Bitmap largeIcon) {
                            if (largeIcon != null) {
                                notificationBuilder.setLargeIcon(largeIcon);
                            }
                            Random ran = new Random();
                            // This runs on the main thread. The id is random in 0 to 9999, so
                            // notifications usually stack rather than replace one another.
                            notificationManager.notify(ran.nextInt(10000), notificationBuilder.build());
                        }

                    };
                    task.execute(data.getString("large_icon_url"));
                    // Returning here skips the immediate notify below, so this notification is
                    // posted only once, from onPostExecute.
                    return;
                }
            } catch (Throwable e) {
            }
            Random ran = new Random();
            notificationManager.notify(ran.nextInt(10000), notificationBuilder.build());

        } catch (Throwable e) {
        }
    }
}
