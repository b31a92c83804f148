package sk.talberel.messenger.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.App;
import sk.talberel.messenger.models.Region;

/**
 * The app's server: each call is a POST of a JSON body to Config.getApiUrl() + endpoint, with the
 * app's package name under "app" and the device's own number, when verified, under "my_phone_number".
 */
public class ApiClient {

    private static final String TAG = "API";
    private static final int TIMEOUT = 30000;

    public interface ApiClientListener {
        void onComplete(boolean isRegistered);
    }

    public static void post(String relativeUrl, JSONObject data, AsyncHttpResponseHandler responseHandler) {
        Context context = AndroidApp.getContext();
        try {
            data.put("app", context.getPackageName());
            data.put("my_phone_number", AppPreferences.getInstance().getString("my_phone_number"));
        } catch (JSONException e) {
            Log.e(TAG, "request data");
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(TIMEOUT);
        ByteArrayEntity entity = new ByteArrayEntity(data.toString().getBytes(StandardCharsets.UTF_8));
        client.post(context, Config.getApiUrl() + relativeUrl, entity, "application/json", responseHandler);
    }

    /**
     * True when any network is connected; this does not prove that the server can be reached.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) AndroidApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnected();
        } catch (Throwable e) {
            return false;
        }
    }

    // asks the server to make a verification code for the number
    public static void sendVerificationCode(String phoneNumber, ApiResponseHandler responseHandler) {
        JSONObject data = new JSONObject();
        try {
            data.put("phone_number", phoneNumber);
        } catch (JSONException ignored) {}
        post("send-verification-code", data, responseHandler);
    }

    // registers the verified number with this device's push token
    public static void savePhoneNumber(Region region) {
        JSONObject data = new JSONObject();
        try {
            data.put("phone_number", region.getPhoneNumber());
            data.put("push_token", AppPreferences.getInstance().getString("push_token"));
            data.put("phone_id", Helper.getPhoneID());
        } catch (JSONException ignored) {}
        post("save-phone-number", data, new ApiResponseHandler());
    }

    // whether the address belongs to a user of the app, who can get free messages
    public static void isUserRegistered(String address, final ApiClientListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("phone_number", address);
        } catch (JSONException ignored) {}
        post("is-user-registered", data, new ApiResponseHandler() {
            @Override
            public void requestSuccess(String status_code, String message, JSONObject data) {
                listener.onComplete(data.optBoolean("registered"));
            }

            @Override
            public void requestError(String status_code, String message, JSONObject data) {
                listener.onComplete(false);
            }

            @Override
            public void onFailure(int statusCode, String body) {
                listener.onComplete(false);
            }
        });
    }

    // tells the server that this user joined, so that friends who have the number are notified once
    public static void newFriendRegistered() {
        post("new-friend-registered", new JSONObject(), new ApiResponseHandler() {
            @Override
            public void requestSuccess(String status_code, String message, JSONObject data) {
                AppPreferences.getInstance().setBoolean("new_friend_registered_notified", true);
            }
        });
    }

    // deletes free messages, by their server ids
    public static void deleteMessages(ArrayList<Integer> messageIds) {
        JSONObject data = new JSONObject();
        try {
            data.put("ids", new JSONArray(messageIds));
        } catch (JSONException ignored) {}
        post("delete-messages", data, new ApiResponseHandler());
    }

    // reports a messenger app and its uses counted on this device, for the leaderboard
    public static void updateAppUsage(App app) {
        JSONObject data = new JSONObject();
        try {
            data.put("package_name", app.getPackageName());
            data.put("name", app.getName());
            data.put("count", app.getNumberOfUsage());
        } catch (JSONException ignored) {}
        post("update-app-usage", data, new ApiResponseHandler());
    }

    // sends the user's suggestion of a messenger app
    public static void sendSuggest(String suggestion, ApiResponseHandler responseHandler) {
        JSONObject data = new JSONObject();
        try {
            data.put("suggestion", suggestion);
        } catch (JSONException ignored) {}
        post("send-suggest", data, responseHandler);
    }
}
