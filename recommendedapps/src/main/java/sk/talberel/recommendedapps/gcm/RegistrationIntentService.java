package sk.talberel.recommendedapps.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import sk.talberel.recommendedapps.R;
import sk.talberel.recommendedapps.comunication.ApiClient;
import sk.talberel.recommendedapps.comunication.ApiResponseHandler;

/**
 * Registers this device for push messages: gets its GCM token and hands it to the server, which
 * sends the pushes that MyGcmListenerService shows.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_defaultSenderId));
            JSONObject data = new JSONObject();
            data.put("push_token", token);
            ApiClient.post("save-push-token", data, new ApiResponseHandler());
        } catch (Throwable e) {
            Log.e(TAG, "registration failed", e);
        }
    }
}
